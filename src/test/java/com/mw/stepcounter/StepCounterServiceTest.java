/*
 * Follows the foreground step counter service. StartStepCounterService asks for it, and the test
 * builds the service from the started intent. Each step counter reading it hears becomes the
 * plug-in's current count and is saved to shared preferences. Stopping asks Android to stop it,
 * and destroying it removes its sensor listener.
 */
package com.mw.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

public class StepCounterServiceTest extends DeviceTest {
    @Test
    public void savesEachReadingInTheForegroundUntilStopped() throws Exception {
        Sensor sensor = stepCounter();
        UnityStepCounterPlugin plugin = new UnityStepCounterPlugin(unityActivity());
        // The count is zero before any reading.
        assertEquals(0, plugin.GetCurrentStepCount());

        plugin.CheckWorkers();
        plugin.StartStepCounterService();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<StepCounterService> service =
                Robolectric.buildService(StepCounterService.class, started).create().startCommand(0, 1);
        assertEquals("com.mw.memoryfriend", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // The service's thread replaces the work that CheckWorkers left.
        List<WorkInfo> work;
        // The replacement happens on the service's own thread, so this waits up to 50 × 100 ms = 5
        // seconds for a second work entry under the tag.
        for (int wait = 0; (work = WorkManager.getInstance(app).getWorkInfosByTag("StepCounterPeriodicWork").get()).size() < 2
                && wait < 50; wait++) {
            Thread.sleep(100);
        }
        assertEquals(2, work.size());
        // One entry, the one CheckWorkers left, has finished, and one is still live.
        assertEquals(1, work.stream().filter(info -> !info.getState().isFinished()).count());

        read(sensor, 1200, System.currentTimeMillis());
        read(sensor, 1234, System.currentTimeMillis());
        assertEquals(1234, plugin.GetCurrentStepCount());
        // The last reading wins: 1234, not 1200 and not their sum.
        assertEquals(1234, app.getSharedPreferences("StepCounterPrefs", 0).getInt("StepCount", 0));

        plugin.StopStepCounterService();
        assertEquals(StepCounterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(shadowOf(app.getSystemService(SensorManager.class)).hasListener(service.get()));
    }
}
