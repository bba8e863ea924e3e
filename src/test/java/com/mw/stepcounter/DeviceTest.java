/*
 * Builds the device the plug-in's tests run on under Robolectric: the application, a test
 * WorkManager and a loopback MockWebServer in the place of the walks API. It also holds helpers
 * that play the user and the hardware. startDevice runs before each test and clears the static
 * state the plug-in keeps, so one test cannot leak into the next. Subclasses then grant
 * permissions, install Play services, add a step counter, build a focused activity and feed
 * readings. Tasks the code posts to the main thread run only when a test calls idle().
 */
package com.mw.stepcounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.garvovia.stepcounterpro.StepChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.mockwebserver.MockWebServer;

/** The host's part for the tests: the device, its user, WorkManager and the walks API server on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    protected Application app;
    protected MockWebServer server;

    @Before
    public void startDevice() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The test WorkManager is set up before any plug-in code calls WorkManager.getInstance, so
        // those calls get the test instance, whose work the test driver can run.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Each test is a new app process: the plug-in's static state starts empty.
        ReflectionHelpers.setStaticField(StepCheckWorker.class, "stepReader", null);
        ReflectionHelpers.setStaticField(StepCheckWorker.class, "myContext", null);
        ReflectionHelpers.setStaticField(StepCheckService.class, "stepReader", null);
        ReflectionHelpers.setStaticField(StepCheckService.class, "context", null);
        // The singleton keeps its recording client across tests, and setting it to null undoes any
        // earlier subscription.
        StepChecker.getInstance().setLocalRecordingClient(null);
        // Each test gets a new server on a free loopback port, shut down in stopServer, and
        // saveSession points the plug-in at it.
        server = new MockWebServer();
        server.start();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * The package name is Play services' own, and the version code decides whether StepChecker
     * accepts it.
     */
    protected void installPlayServices(long versionCode) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    /** Unity's activity, its player view holding the focus. */
    protected Activity unityActivity() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        EditText player = new EditText(activity);
        activity.setContentView(player);
        player.requestFocus();
        shadowOf(activity).setCurrentFocus(player);
        // Idling lets the work the activity posted during setup finish before the activity is
        // handed to the plug-in.
        idle();
        return activity;
    }

    protected Sensor stepCounter() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /** A reading of the step counter, stamped as the sensor does (since boot) at the given wall-clock time. */
    protected void read(Sensor sensor, int steps, long wallClockMillis) {
        // Converts a wall-clock time to uptime. For example, with the clock at 1,000,000 ms and
        // uptime at 100,000 ms, a reading 3,000 ms ago gets 97,000 ms since boot. That value is
        // then multiplied by 1,000,000 to give the nanoseconds a sensor event carries.
        long sinceBoot = wallClockMillis - System.currentTimeMillis() + SystemClock.elapsedRealtime();
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{steps}).setTimestamp(sinceBoot * 1_000_000).build());
    }

    /**
     * Today's date at the given hour and minute, in the default time zone, with seconds and
     * milliseconds zeroed, so todayAt(9, 30) equals the trigger the alarm test expects for
     * "09:30:00".
     */
    protected static long todayAt(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    /** The session files of SaveSessionKeys and SaveSessionKeys2, pointing the code at the loopback server. */
    protected void saveSession(UnityStepCounterPlugin plugin, String key) throws IOException {
        // server.url("") ends in a slash. Dropping it leaves a base the plug-in extends, so
        // requests arrive with the path /api/walks/bulk/create.
        plugin.SaveSessionKeys(server.url("").toString().replaceAll("/$", ""));
        plugin.SaveSessionKeys2(key);
    }

    /** An app whose launcher activity is the given class. */
    protected void installLauncher(String packageName, String className) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        // The intent must carry ACTION_MAIN, CATEGORY_LAUNCHER and that package, so that a package
        // manager lookup for the package's launcher finds className.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo(packageName, className));
    }

    protected static ResolveInfo resolveInfo(String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        return info;
    }

    /**
     * Runs only the main looper tasks that are due now; it does not move the clock forward, which
     * WorkTest's posted() does with idleFor.
     */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
