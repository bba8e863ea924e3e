// Does Unity's part (Unity is not rebuilt) and the device's and Android's parts under Robolectric, then
// prints what the plug-in gives back. Run: mvn -q -Pexample test
package com.mw.stepcounter.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.startup.InitializationProvider;
import androidx.work.testing.TestWorkerBuilder;

import com.garvovia.stepcounterpro.StepChecker;
import com.mw.stepcounter.StepCheckWorker;
import com.mw.stepcounter.StepCounterService;
import com.mw.stepcounter.UnityStepCounterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Date;
import java.util.concurrent.Executors;

import walksapi.WalksApiServer;

@RunWith(RobolectricTestRunner.class)
public class StepCounterExample {
    @Test
    public void run() throws Exception {
        // The device and its user: the app starts, the user grants its permissions, Play services and a
        // step counter that has been counting since boot, a minute ago.
        Application app = RuntimeEnvironment.getApplication();
        // Creating the androidx startup provider does what an app start would do on a device,
        // running the initializers registered with it, so no test helper sets WorkManager up here.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.mw.memoryfriend.androidx-startup");
        // Both permissions are granted up front, because the tests show that without activity
        // recognition nothing is recorded or uploaded, and without notification permission no
        // reminder is posted.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // The tests accept this version code for subscribing, and a lower one leaves StepChecker
        // unsubscribed.
        playServices.setLongVersionCode(241500000);
        shadowOf(app.getPackageManager()).installPackage(playServices);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        // A minute of uptime lets each reading below be stamped 30 seconds in the past without its
        // since-boot timestamp going below zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // The local walks API server receives the upload, and its address goes to SaveSessionKeys
        // below.
        WalksApiServer server = new WalksApiServer(0);

        // Unity's activity, the app's launcher activity, its player view holding the focus.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = Activity.class.getName();
        // Registering the app's own package with Activity as its launcher gives the reminder's tap
        // an activity to open, which is printed further down.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
        Activity activity = Robolectric.setupActivity(Activity.class);
        EditText player = new EditText(activity);
        activity.setContentView(player);
        player.requestFocus();
        // The screenshot is taken of the focused view; an activity with nothing focused gives an
        // empty path instead.
        shadowOf(activity).setCurrentFocus(player);

        // Unity: the Recording API subscription, then the plug-in's step counter service.
        StepChecker.setActivity(activity);
        // Subscribing comes before the readings, because only readings taken after the
        // subscription are recorded and later returned by getStepsSince.
        StepChecker.getInstance().subscribe();
        UnityStepCounterPlugin plugin = new UnityStepCounterPlugin(activity);
        // StartStepCounterService only asks Android to start the service, which Robolectric does
        // not run. The started intent is picked up and the service is created and given a start
        // command by hand, with flags 0 and start id 1.
        plugin.StartStepCounterService();
        Robolectric.buildService(StepCounterService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Idling the main looper runs whatever the service and the subscription posted to it.
        idle();

        // The device: the user walks.
        for (int steps : new int[]{4000, 4120, 4321}) {
            // Sensor timestamps count nanoseconds since boot, so each reading is stamped 30
            // seconds before the current uptime.
            long stamp = SystemClock.elapsedRealtimeNanos() - Duration.ofSeconds(30).toNanos();
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepCounter).setValues(new float[]{steps}).setTimestamp(stamp).build());
            // Ten seconds pass between readings, so 4000, 4120 and 4321 arrive in that order with
            // increasing stamps.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            System.out.println("sensor reading: " + steps);
        }

        // Times are ISO local date-times. The count arrives through the callback, which runs only
        // once the main looper is idled on the next line.
        StepChecker.getInstance().getStepsSince(LocalDate.now() + "T00:00:00",
                steps -> System.out.println("getStepsSince(start of today): " + steps));
        idle();
        // The current count is the last raw sensor value the service saved, so this prints 4321
        // rather than a day's total.
        System.out.println("GetCurrentStepCount: " + plugin.GetCurrentStepCount());

        // The host and the key must be saved before GetValueFit, which posts today's and
        // yesterday's steps to that host with the key as its cookie.
        plugin.SaveSessionKeys(server.url());
        plugin.SaveSessionKeys2("example-key");
        plugin.GetValueFit();
        idle();

        // CheckWorkers schedules the periodic worker; WorkManager's part, running it, is done here.
        plugin.CheckWorkers();
        System.out.println("StepCheckWorker: " + TestWorkerBuilder.from(app, StepCheckWorker.class,
                Executors.newSingleThreadExecutor()).build().doWork());
        idle();

        // The reminder, one minute from now; Android's part, firing the alarm, is done here.
        plugin.registerAlarm(new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000)));
        // Sending the scheduled alarm's pending intent delivers what the alarm would deliver at
        // its time, without waiting the minute.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        idle();
        // The reminder is posted under notification id 1.
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // Newlines in the text become spaces so the reminder prints on one line.
        System.out.println("reminder: " + reminder.extras.getString(Notification.EXTRA_TITLE) + " / "
                + reminder.extras.getString(Notification.EXTRA_TEXT).replace('\n', ' '));
        reminder.contentIntent.send();
        System.out.println("tapping it opens: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The file does not necessarily go to the folder passed in; the tests find it under the
        // app's files folder.
        String screenshot = plugin.takeScreenshot(app.getFilesDir().getPath());
        try (FileInputStream jpeg = new FileInputStream(screenshot)) {
            byte[] start = jpeg.readNBytes(2);
            // JPEG data always begins with the bytes 0xFF 0xD8, so the first two bytes tell
            // whether a JPEG was written.
            System.out.println("takeScreenshot: " + screenshot + " (JPEG: " + (start[0] == (byte) 0xFF && start[1] == (byte) 0xD8) + ")");
        }

        // The upload arrives off the main thread, so this polls for up to 50 × 100 ms = 5 seconds
        // until the server holds steps for the key.
        for (int wait = 0; wait < 50 && server.steps("example-key").isEmpty(); wait++) {
            Thread.sleep(100);
        }
        System.out.println("walks API server holds for example-key: " + server.steps("example-key"));
        server.stop();
    }

    /**
     * Runs the tasks queued on the main looper that are due at the current device time. Callbacks
     * posted there are not seen until this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
