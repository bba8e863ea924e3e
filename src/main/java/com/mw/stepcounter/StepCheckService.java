/*
 * Keeps step counts flowing on devices below Android 12 by running as a foreground service that
 * asks a shared StepCountReader, once a minute, to recompute and upload steps. On Android 12 and
 * later it only checks, on a background thread, whether work tagged StepCounterPeriodicWork
 * exists, and then stops itself. A static flag set in onCreate and cleared in onDestroy controls
 * the loop and answers isRunning. While the service is registered, a local "ping" broadcast is
 * answered with a synchronous "pong".
 */
package com.mw.stepcounter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

    public class StepCheckService extends Service {
        private static final String TAG = "StepCheckService";
        private static final int NOTIFICATION_ID = 1;
        private final static String ANDROID_CHANNEL_ID = "com.mw.memoryfriend";
        /**
         * Static, so the application context and the reader survive a recreation of the service in
         * the same process and are created only once.
         */
        private static Context context = null;
        private static boolean serviceRunning = false;
        private static StepCountReader stepReader = null;
        private final ServiceEchoReceiver echoReceiver = new ServiceEchoReceiver();

        @Override
        public void onCreate() {
            super.onCreate();
            // Decides the second half of onCreate: true starts the foreground step loop, and false
            // leads to stopSelf.
            boolean isService = false;

            Log.d(TAG, "Service Created");
            if (context == null) {
                context = getApplicationContext();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                isService = false;
                Log.d(TAG, "Service not use - Worker is running check..");
                // checkWorkers blocks on a future, so it runs on its own thread rather than on the
                // thread that calls onCreate.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            checkWorkers(context);
                        } catch (ExecutionException e) {
                            Log.d(TAG, "Worker ExecutionException - " + e);
                            throw new RuntimeException(e);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Worker InterruptedException - " + e);
                            throw new RuntimeException(e);
                        }
                    }
                }.start();
            } else {
                isService = true;
                Log.d(TAG, "Service Create channel(notification)");
                createNotificationChannel();

                Log.d(TAG, "sending notification 01");
                Notification.Builder builder = new Notification.Builder(this)
                        .setContentTitle("MWStepCounter")
                        .setContentText("SmartTracker Running")
                        .setChannelId(ANDROID_CHANNEL_ID)
                        .setAutoCancel(true);

                Log.d(TAG, "sending notification 02");
                Notification notification = builder.build();
                Log.d(TAG, "sending notification 03 - start foreground");
                // The notification is posted on ANDROID_CHANNEL_ID, so the channel must be created
                // first, as it is just above.
                startForeground(NOTIFICATION_ID, notification);
            }

            if (stepReader == null) {
                stepReader = new StepCountReader(context);
            }

            // isService is true only on the branch for releases below Android 12. On newer
            // releases the else path stops the service right after the worker check thread starts.
            if (stepReader != null && isService == true) {
                Log.d(TAG, "Service created finish.");
                serviceRunning = true;
                LocalBroadcastManager.getInstance(this).registerReceiver(echoReceiver, new IntentFilter("ping"));

                // The Handler belongs to the thread running onCreate, so the posted step checks
                // run there, while the sleeping loop runs on stepThread.
                Handler handler = new Handler();
                Runnable stepRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Each pass posts one check and then sleeps 60 seconds. After onDestroy
                        // clears serviceRunning, the loop still posts one more check before it
                        // reads the flag and exits.
                        while(true) {
                            // Schedules the step check on the handler's thread one second later
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Service running - handler - check step counter...");
                                    stepReader.calculateTodaySteps();
                                }
                            }, 1000);

                            if (serviceRunning == false) {
                                break;
                            }
                            SystemClock.sleep(60000);
                        }
                    }
                };
                Thread stepThread = new Thread(stepRunnable);
                stepThread.start();
            }
            else {
                Log.e(TAG, "service stop...");
                stopSelf();
            }
        }

        @Override
        public void onDestroy() {
            Log.d(TAG, "Service Destroyed");
            // Clearing the flag ends the step loop within one sleep period and makes isRunning
            // report false.
            serviceRunning = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(echoReceiver);

            super.onDestroy();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Lets other parts of the app test whether the service is alive: a "ping" broadcast gets a
         * "pong" broadcast, sent synchronously, for as long as the receiver is registered between
         * onCreate and onDestroy.
         */
        private class ServiceEchoReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                Intent pong = new Intent("pong");
                LocalBroadcastManager.getInstance(StepCheckService.this.getBaseContext()).sendBroadcastSync(pong);
            }
        }


        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.d(TAG, "Service Started");

            // START_STICKY asks the system to recreate the service after it is killed. That runs
            // onCreate again, which reuses the static reader.
            return START_STICKY;
        }

        public static boolean isRunning() {
            return serviceRunning;
        }

        /**
         * Creates the channel that the foreground notification is posted on, with high importance
         * and with lights and vibration turned off.
         */
        void createNotificationChannel(){
            NotificationChannel serviceChannel = null;
            String name = "MWStepCounter";
            String description = "Step Counter service";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            serviceChannel = new NotificationChannel(ANDROID_CHANNEL_ID, name, importance);
            serviceChannel.enableLights(false);
            serviceChannel.setLightColor(Color.WHITE);
            serviceChannel.enableVibration(false);
            serviceChannel.setDescription(description);

            Log.d(TAG, "Service Create channel(notification) - 1");

            NotificationManager notificationManager = (NotificationManager)getApplication().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        /**
         * Blocks until WorkManager answers for work tagged StepCounterPeriodicWork, and only logs
         * whether any exists; it neither enqueues nor cancels work. It throws if the query fails
         * or the wait is interrupted.
         */
        public void checkWorkers(Context context) throws ExecutionException, InterruptedException {
            Log.d(TAG, "Worker check start - ");
            WorkManager workManager = WorkManager.getInstance(context);

            Log.d(TAG, "get Workers - by tag ");
            ListenableFuture<List<WorkInfo>> statuses = workManager.getWorkInfosByTag("StepCounterPeriodicWork");
            List<WorkInfo> workInfoList = statuses.get();

            if (workInfoList != null && workInfoList.size() != 0) {
                Log.d(TAG, "worker already running");
            }
            else {
                Log.d(TAG, "worker not found");
            }
        }
    }
