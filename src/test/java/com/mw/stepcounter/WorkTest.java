/*
 * Checks how step uploads run in the background. CheckWorkers and the boot broadcast keep a single
 * periodic worker under the tag StepCounterPeriodicWork, or, when SDK_INT is below 31, start
 * StepCheckService instead. stepsToUpload leaves 15 steps recorded today and a session pointing at
 * the loopback server. posted then lets device time pass until the upload reaches the server.
 */
package com.mw.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.garvovia.stepcounterpro.StepChecker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class WorkTest extends DeviceTest {
    private List<WorkInfo> scheduled() throws Exception {
        List<WorkInfo> scheduled = new ArrayList<>();
        // Replaced or cancelled work stays listed under the tag in a finished state, so only
        // unfinished entries count as scheduled.
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag("StepCounterPeriodicWork").get()) {
            if (!work.getState().isFinished()) {
                scheduled.add(work);
            }
        }
        return scheduled;
    }

    /** Steps recorded today and a session saved, so that a step upload posts them. */
    private UnityStepCounterPlugin stepsToUpload() throws Exception {
        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        installPlayServices(241500000);
        Sensor sensor = stepCounter();
        StepChecker.setActivity(unityActivity());
        StepChecker.getInstance().subscribe();
        idle();
        read(sensor, 10, System.currentTimeMillis() - 2000);
        // The two readings today give 25 − 10 = 15 steps, the value the posted form ends with.
        read(sensor, 25, System.currentTimeMillis() - 1000);
        // StepChecker.getActivity returns the activity set just above.
        UnityStepCounterPlugin plugin = new UnityStepCounterPlugin(StepChecker.getActivity());
        saveSession(plugin, "key3");
        server.enqueue(new MockResponse().setBody("{}"));
        return plugin;
    }

    /** The form that the step upload posts, while the main looper runs for up to a minute of the device's time. */
    private String posted() throws Exception {
        for (int second = 0; second < 60; second++) {
            // Each round moves the main looper's clock one second and gives the server 100 ms of
            // real time, for up to a minute of device time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            RecordedRequest request = server.takeRequest(100, TimeUnit.MILLISECONDS);
            if (request != null) {
                // The body is read raw, so the brackets stay encoded as %5B%5D.
                return request.getBody().readUtf8();
            }
        }
        return null;
    }

    @Test
    public void checkWorkersLeavesOnePeriodicWorkerThatUploadsSteps() throws Exception {
        UnityStepCounterPlugin plugin = stepsToUpload();
        plugin.CheckWorkers();
        // Calling CheckWorkers twice still leaves one unfinished periodic work, with a 15-minute
        // interval.
        plugin.CheckWorkers();

        List<WorkInfo> scheduled = scheduled();
        assertEquals(1, scheduled.size());
        assertEquals(TimeUnit.MINUTES.toMillis(15), scheduled.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        // The test driver marks the period as elapsed, which runs the worker.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(scheduled.get(0).getId());
        idle();
        assertTrue(posted().endsWith("steps_raw%5B%5D=15"));
    }

    @Test
    public void belowAndroid12StepCheckServiceUploadsInTheForeground() throws Exception {
        // SDK_INT 30 takes the path that schedules no periodic worker.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        UnityStepCounterPlugin plugin = stepsToUpload();
        plugin.CheckWorkers();
        assertEquals(0, scheduled().size());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StepCheckService.class.getName(), started.getComponent().getClassName());
        // Android creates the service; its thread's SystemClock.sleep passes at once under Robolectric, so the
        // main looper is not idled until the service is destroyed.
        ServiceController<StepCheckService> service = Robolectric.buildService(StepCheckService.class, started);
        service.get().onCreate();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        // While the service is alive, a second CheckWorkers starts nothing; after destroy, the
        // next call starts the service again.
        plugin.CheckWorkers();
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
        plugin.CheckWorkers();
        assertEquals(StepCheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("com.mw.memoryfriend", foreground.getChannelId());
        assertTrue(posted().endsWith("steps_raw%5B%5D=15"));
    }

    @Test
    public void bootSchedulesTheWorkerOrBelowAndroid12StartsTheService() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Two boot broadcasts still leave only one scheduled worker.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, scheduled().size());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        // Below SDK 31, the boot broadcast starts StepCheckService instead of scheduling work.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(StepCheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
