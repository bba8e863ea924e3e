/*
 * Checks StepChecker's Play services recording subscription and its step queries against simulated
 * step counter readings on DeviceTest's device. Each test first sets the conditions, namely the
 * permissions, the Play services version and whether a step counter exists, and then subscribes
 * through subscribeWith. It then reads isSubscribed or the values handed to the callback, which
 * arrive only after the main looper is idled. Readings carry wall-clock times, so each one falls
 * into yesterday's or today's day bucket.
 */
package com.garvovia.stepcounterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Sensor;

import com.mw.stepcounter.DeviceTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

public class StepCheckerTest extends DeviceTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final StepChecker checker = StepChecker.getInstance();
    private final List<Integer> callbacks = new ArrayList<>();

    /**
     * A version of zero or less installs no Play services at all. The activity is set before
     * subscribe, and idle() lets the subscription's result arrive before isSubscribed is read.
     */
    private void subscribeWith(long playServicesVersion, String... permissions) {
        grant(permissions);
        if (playServicesVersion > 0) {
            installPlayServices(playServicesVersion);
        }
        StepChecker.setActivity(unityActivity());
        checker.subscribe();
        idle();
    }

    @Test
    public void subscribedStepsComeBackOncePerDayBucket() {
        Sensor sensor = stepCounter();
        subscribeWith(241500000, Manifest.permission.ACTIVITY_RECOGNITION);
        assertTrue(checker.isSubscribed());

        String today = LocalDate.now() + "T00:00:00";
        checker.getStepsSince(today, callbacks::add);
        idle();
        // Before any reading, a subscribed query still answers once, with 0.
        assertEquals(List.of(0), callbacks);

        // Traced: yesterday gets 540 − 500 = 40, and today gets 625 − 540 = 85, which the 600
        // reading splits into 60 + 25.
        read(sensor, 500, todayAt(20, 0) - DAY);
        read(sensor, 540, todayAt(21, 0) - DAY);
        read(sensor, 600, System.currentTimeMillis() - 3000);
        read(sensor, 625, System.currentTimeMillis() - 2000);
        callbacks.clear();
        checker.getStepsSince(today, callbacks::add);
        // A range over two days answers once per day, yesterday first, so the callbacks read 85
        // from getStepsSince and then 40 and 85.
        checker.getStepsFrom(LocalDate.now().minusDays(1) + "T00:00:00", LocalDate.now() + "T23:59:59", callbacks::add);
        idle();
        assertEquals(List.of(85, 40, 85), callbacks);
    }

    @Test
    public void noSubscriptionWithoutPlayServicesPermissionOrSensor() {
        stepCounter();
        subscribeWith(0, Manifest.permission.ACTIVITY_RECOGNITION);
        assertFalse(checker.isSubscribed());
        // The lower version code is refused just as missing Play services is, and an unsubscribed
        // query never calls back.
        subscribeWith(241400000, Manifest.permission.ACTIVITY_RECOGNITION);
        assertFalse(checker.isSubscribed());
        checker.getStepsSince(LocalDate.now() + "T00:00:00", callbacks::add);
        idle();
        assertEquals(List.of(), callbacks);

        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // With the permission denied, the subscription fails even though Play services and the
        // sensor are present.
        subscribeWith(241500000);
        assertFalse(checker.isSubscribed());
    }

    @Test
    public void subscriptionFailsWithoutStepCounterSensor() {
        subscribeWith(241500000, Manifest.permission.ACTIVITY_RECOGNITION);
        // No step counter sensor is added in this case.
        assertFalse(checker.isSubscribed());
    }

    @Test
    public void checkGooglePlayServicesShowsTheErrorDialogUnlessAvailable() {
        StepChecker.setActivity(unityActivity());
        // Without Play services the check returns false and shows an error dialog.
        assertFalse(checker.checkGooglePlayServices());
        assertNotNull(ShadowDialog.getLatestDialog());

        installPlayServices(241500000);
        assertTrue(checker.checkGooglePlayServices());
    }

    @Test
    public void malformedTimeThrows() {
        // A word in place of a date-time fails to parse and throws before any query is made.
        assertThrows(DateTimeParseException.class, () -> checker.getStepsFrom("today", "2026-12-15T10:00:00", callbacks::add));
    }
}
