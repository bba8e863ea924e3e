/*
 * Reacts to broadcasts in two ways. After device boot it schedules a periodic background
 * step-check job on Android 12 and later, or starts the step-check service in the foreground on
 * older versions. Any other broadcast leads to a mission reminder notification, unless a small
 * marker file says today's mission is done. The reminder path picks a writable directory, reads
 * the first line of dayDone.dat there, and builds a notification that opens the app's launch
 * activity, posted with id 1. checkWorkers is public and static, so other code can reschedule the
 * job in the same way.
 */
package com.mw.stepcounter;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telecom.ConnectionService;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.internal.ManufacturerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Receiver whose notification manager and builder are kept in instance fields; the channel
 * constants are static.
 */
public class StepCounterReceiver extends BroadcastReceiver {

    private static final String TAG = "StepCounterReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "StepCounterReceiver - call");

        // Only an exact boot-completed action takes this branch; every other action, including
        // none, goes to the reminder branch.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "Device booted, starting StepCheckService...");

            Intent serviceIntent = new Intent(context, StepCheckService.class);

            Log.d(TAG, "Device booted, starting StepCheckService... maked intent");

            // On Android 12 and later, boot scheduling goes through WorkManager. checkWorkers
            // waits for its query here, and either checked exception is rethrown unchecked, so the
            // receiver fails instead of carrying on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    Log.d(TAG, "Worker get context");

                    checkWorkers(context);
                } catch (ExecutionException e) {
                    Log.d(TAG, "Worker ExecutionException - " + e);
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    Log.d(TAG, "Worker InterruptedException - " + e);
                    throw new RuntimeException(e);
                }
            }
            else
            {
                Log.d(TAG, "Device booted, starting StepCheckService... (startForegoundService)");

                // Below Android 12 the step-check service is started directly as a foreground
                // service.
                context.startForegroundService(serviceIntent);
            }

            Log.d(TAG, "Device booted, starting StepCheckService... finish");
        }
        else
        {
            Log.d(TAG, "Unity - Device get notification?");

            //Intent를 전달받음
            String nContent = intent.getStringExtra("content");

            Log.d(TAG, "Unity - onReceive - contentValue값 확인 : " + nContent);

            // A content extra of checkWorks is logged but then takes the same path as any other
            // value, null included.
            if(nContent != null && nContent.compareTo("checkWorks") == 0)
            {
                Log.d(TAG, "Unity - onReceive - checkWorks");
            }

            // Before Android 13 no runtime permission is needed to post notifications; from 13 on,
            // the whole reminder is skipped unless POST_NOTIFICATIONS has been granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {

                // The manager is looked up once per receiver instance and reused on later calls to
                // that instance.
                if (manager == null) {
                    manager = (NotificationManager)context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
                }

                // Creating a channel whose id already exists does not add a second channel, so
                // repeating this on every broadcast leaves a single channel.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));

                builder = new NotificationCompat.Builder(context, CHANNEL_ID);

                // The directory is chosen in three steps: start with the app files dir, switch to
                // Download if it is writable, then switch back to the files dir if that is
                // writable. The files dir therefore wins whenever it is writable, and it is also
                // kept when neither is writable.
                String strPath = context.getFilesDir().getAbsolutePath();

                String strDownloadPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                Log.d(TAG, "onReceive) check path(2) : " + strDownloadPath);

                if (checkWritePath(strDownloadPath) == true) {
                    Log.d(TAG, "onReceive) set path(2) : " + strDownloadPath);
                    strPath = strDownloadPath;
                }

                String strFilesPath = context.getFilesDir().getAbsolutePath();

                Log.d(TAG, "onReceive) check path(3) : " + strFilesPath);
                if (checkWritePath(strFilesPath) == true) {
                    Log.d(TAG, "onReceive) set path(3) : " + strFilesPath);
                    strPath = strFilesPath;
                }

                strPath += "/dayDone.dat";
                File fDayDone = new File(strPath);

                // The reminder is shown by default; only a matching line for today marked done
                // turns it off.
                boolean bNotify = true;
                if (fDayDone.exists() == true) {
                    FileReader fr = null;
                    BufferedReader br = null;

                    String contentLines = "";
                    try {
                        fr = new FileReader(fDayDone);
                        br = new BufferedReader(fr);
                        // Only the first line is read. For an empty file readLine returns null,
                        // and the concatenation turns that into the text null, which has no colon,
                        // so the reminder still shows.
                        contentLines = "" + br.readLine();

                        br.close();
                        fr.close();
                    }catch(Exception e){
                        // On any read error contentLines stays empty, the parsing below is skipped
                        // and the reminder is shown.
                        e.printStackTrace();
                    }

                    if(contentLines.compareTo("") != 0)
                    {
                        // Format: "yyyyMMdd:doneFlag"
                        String strDatas[] = contentLines.split(":");
                        // Exactly two fields are needed: a line of today's date, a colon and 1
                        // gives two fields and suppresses the reminder, while a line with a second
                        // colon gives three fields and is ignored.
                        if(strDatas.length == 2)
                        {
                            Date nowDate = Calendar.getInstance().getTime();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                            String strToday = dateFormat.format(nowDate);

                            // Today is formatted as yyyyMMdd in the device's default time zone and
                            // locale, so the file must use the same form.
                            if(strDatas[0].compareTo(strToday) == 0)
                            {
                                Log.d(TAG, "onReceive) Unity - read data - 1 - today data");

                                if(strDatas[1].compareTo("1") == 0)
                                {
                                    bNotify = false;
                                    Log.d(TAG, "onReceive) Unity - read data - 1 - finish");
                                }
                            }
                        }

                        Log.d(TAG, "onReceive) Unity - read data(3) : " + contentLines);
                    }
                }

                // The tap target is this app's own launcher activity.
                Intent nActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                PendingIntent contentIntent;
                // Android 12 and later require an explicit mutability flag on a PendingIntent.
                // Request code 101 with the same intent maps to the same PendingIntent on each
                // broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    contentIntent = PendingIntent.getActivity(context, 101,
                            nActivity, PendingIntent.FLAG_MUTABLE);
                }
                else
                {
                    contentIntent = PendingIntent.getActivity(context, 101,
                            nActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                builder.setSmallIcon(getIcon());

                // Opaque ARGB accent color for the small icon.
                builder.setColor(0xFF007A9F);
                builder.setContentTitle("미션 알림");
                builder.setContentText("아직 하지 않은 미션이 있습니다.\n미션을 완료해 볼까요?");
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                // Tapping the notification opens the app and also dismisses the notification.
                builder.setAutoCancel(true);
                builder.setContentIntent(contentIntent);
                builder.build();

                Notification notification = builder.build();

                // Posting with the fixed id 1 replaces any earlier reminder instead of stacking a
                // new one.
                if(bNotify == true)
                {
                    manager.notify(1, notification);
                }
            }
        }

        // The no-argument Handler binds to the calling thread's looper; the runnable only writes a
        // log line after 5000 ms.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                Log.d(TAG, "service running wait finish...");
            }
        },5000 );
    }

    /**
     * Chooses one of two status-bar icons, depending on whether the device maker is detected as
     * Samsung.
     */
    private int getIcon() {
        int resource;
        if (ManufacturerUtils.isSamsungDevice()) {
            resource = R.drawable.ic_stat_name2;
        } else {
            resource = R.drawable.ic_stat_name;
        }
        return resource;
    }

    /**
     * Returns File.canWrite for the path, which is false when the path does not exist.
     */
    public boolean checkWritePath(String strPath)
    {
        File writePath = new File(strPath);

        if(writePath.canWrite()) return true;
        else return false;
    }

    /**
     * Schedules StepCheckWorker every 15 minutes, the smallest interval WorkManager allows for
     * periodic work, under the tag StepCounterPeriodicWork. Both branches end with a freshly
     * enqueued request.
     */
    public static void checkWorkers(Context baseContext) throws ExecutionException, InterruptedException {
        Log.d(TAG, "Worker check start - ");

        WorkManager manager = WorkManager.getInstance(baseContext);

        Log.d(TAG, "get Workers - by tag ");

        List<WorkInfo> workInfos = null;

        // get() blocks the calling thread until WorkManager answers the tag query.
        workInfos = manager.getWorkInfosByTag("StepCounterPeriodicWork").get();

        // No work found under the tag, so a new periodic request is enqueued without cancelling
        // anything.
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

            // Existing tagged work is cancelled before the replacement is enqueued, so the old
            // request and the new one do not both stay scheduled.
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

    /**
     * Starts ConnectionService in the foreground when no running service reported by
     * ActivityManager has that class name.
     */
    public static void checkSocketService(Context baseContext)
    {
        ActivityManager manager = (ActivityManager) baseContext.getSystemService(Context.ACTIVITY_SERVICE);

        Log.d(TAG, "checkSocketService - call");

        boolean bFindSocketService = false;

        // On recent Android versions getRunningServices reports only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ConnectionService.class.getName().equals(service.service.getClassName())) {
                bFindSocketService = true;
            }
        }

        if(bFindSocketService == false)
        {
            Intent serviceIntent = new Intent(baseContext, ConnectionService.class);
            baseContext.startForegroundService(serviceIntent);
        }
    }


    /**
     * Builder is recreated on every reminder broadcast; the manager is cached as described in
     * onReceive.
     */
    NotificationCompat.Builder builder;
    NotificationManager manager;

    /**
     * Same channel id that StepCounterService uses, so reminders and the service notification
     * share one channel.
     */
    private static String CHANNEL_ID = "com.mw.memoryfriend";
    private static String CHANNEL_NAME = "Memory Friend";

    private static int recvTypes = -1;
}
