/*
 * Foreground service that listens to the hardware step counter and stores each reading in private
 * SharedPreferences under StepCount. onCreate registers a notification channel and enters the
 * foreground before it registers the sensor, and it stops the service when no step counter exists.
 * onCreate then starts a thread that schedules the periodic StepCheckWorker in the same way as the
 * receiver. onDestroy unregisters the listener again.
 */
package com.mw.stepcounter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own sensor listener, so registration and unregistration both pass this.
 */
public class StepCounterService extends Service implements SensorEventListener {

    private static final String TAG = "StepCounterService";
    private static final int NOTIFICATION_ID = 1;
    private static final String ANDROID_CHANNEL_ID = "com.mw.memoryfriend";
    private SensorManager sensorManager;
    private Sensor stepCounterSensor;
    private SharedPreferences sharedPreferences;
    /**
     * Last raw reading, also written to SharedPreferences.
     */
    private int stepCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Service Created");

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Null on devices without a step counter sensor, which onCreate handles below.
        stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        sharedPreferences = getSharedPreferences("StepCounterPrefs", MODE_PRIVATE);

        Log.d(TAG, "Service Create channel(notification)");

        createNotificationChannel();

        Log.d(TAG, "sending notification 01");

        // The channel id must match the channel created just above, or the notification cannot be
        // shown on Android 8 and later.
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("MWStepCounter")
                .setContentText("SmartTracker Running")
                .setChannelId(ANDROID_CHANNEL_ID)
                .setAutoCancel(true);

        Log.d(TAG, "sending notification 02");

        Notification notification = builder.build();

        Log.d(TAG, "sending notification 03 - start foreground");

        // A service started with startForegroundService must call startForeground soon after
        // starting, so this comes before any other work.
        startForeground(NOTIFICATION_ID, notification);

        // Without a sensor the service stops itself right after entering the foreground.
        if (stepCounterSensor != null) {
            sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Log.e(TAG, "Step Counter sensor not available!");
            stopSelf();
        }

        // The job check runs on its own thread because checkWorkers blocks on get(). An exception
        // there ends only this thread, by rethrowing unchecked.
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "Worker get context");

                    checkWorkers(getBaseContext());
                } catch (ExecutionException e) {
                    Log.d(TAG, "Worker ExecutionException - " + e);
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    Log.d(TAG, "Worker InterruptedException - " + e);
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    /**
     * Recreating a channel whose id already exists only updates its name and description; it does
     * not raise the importance of a channel that the receiver created first.
     */
    void createNotificationChannel() {

        String description = "InfoFlex Updater Execute";

        NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID, "MWStepCounter",
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(false);
        channel.setLightColor(Color.WHITE);
        channel.enableVibration(false);
        channel.setDescription(description);

        Log.d(TAG, "Service Create channel(notification) - 1");

        NotificationManager nm = (NotificationManager) getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Not a bound service
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "Service Started");

        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // call can pass a null intent, which is not read here.
        return START_STICKY; // Restart the service if it's killed
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // TYPE_STEP_COUNTER reports a float total of steps since the last reboot, not per
            // session; the cast drops the fraction, and each event overwrites the stored value.
            stepCount = (int) event.values[0];

            Log.d(TAG, "Step Count: " + stepCount);

            // Save stepCount to SharedPreferences
            sharedPreferences.edit().putInt("StepCount", stepCount).apply();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not used
    }

    @Override
    public void onDestroy() {
        // Stops sensor callbacks, so no SharedPreferences write happens after the service is gone.
        sensorManager.unregisterListener(this);

        Log.d(TAG, "Service Destroyed");

        super.onDestroy();
    }

    /**
     * Same logic as StepCounterReceiver.checkWorkers. Its blocking get() runs on the caller's
     * thread, which here is the thread that onCreate starts, off the main thread.
     */
    public void checkWorkers(Context baseContext) throws ExecutionException, InterruptedException {
        Log.d(TAG, "Worker check start - ");

        WorkManager manager = WorkManager.getInstance(baseContext);

        Log.d(TAG, "get Workers - by tag ");

        List<WorkInfo> workInfos = null;

        // Waits for the tag query result; null or an empty list leads to a first enqueue.
        workInfos = manager.getWorkInfosByTag("StepCounterPeriodicWork").get();

        if(workInfos == null || workInfos.size() == 0)
        {
            Log.d(TAG, "worker not found - create start -");

            PeriodicWorkRequest workRequest =
                    new PeriodicWorkRequest.Builder(StepCheckWorker.class, 15, TimeUnit.MINUTES)
                            .addTag("StepCounterPeriodicWork")
                            .build();
            Log.d(TAG, "worker not found - create start - enqueue");

            manager.enqueue(workRequest);
        }
        else
        {
            Log.d(TAG, "worker already running - cancel old work");

            // Cancelling by tag removes every earlier StepCounterPeriodicWork request before the
            // new one is added.
            manager.cancelAllWorkByTag("StepCounterPeriodicWork");

            Log.d(TAG, "worker already running - create start -");

            PeriodicWorkRequest workRequest =
                    new PeriodicWorkRequest.Builder(StepCheckWorker.class, 15, TimeUnit.MINUTES)
                            .addTag("StepCounterPeriodicWork")
                            .build();
            Log.d(TAG, "worker already running - create start - enqueue");

            manager.enqueue(workRequest);
        }
    }
}
