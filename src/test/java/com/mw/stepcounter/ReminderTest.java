/*
 * Checks the daily reminder. registerAlarm schedules a repeating alarm, and when the check runs,
 * notification id 1 is posted unless today is marked done. The before-method registers the test
 * activity as the app's launcher, so tapping the reminder has an activity to open. remind drives
 * one round: it writes the day-done marker, triggers the check, then reads and clears the
 * notification, and reports the small icon, which depends on the manufacturer.
 */
package com.mw.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReminderTest extends DeviceTest {
    /**
     * The marker's date part is today in yyyyMMdd, computed once when the class loads.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /** What the daily alarm posts: the reminder's small icon, or null when nothing is posted. */
    private Integer remind(UnityStepCounterPlugin plugin, String dayDone) {
        plugin.writeDayDone(dayDone);
        // A broadcast straight to StepCounterReceiver with content "checkWorks" triggers the
        // reminder check without waiting for the alarm.
        app.sendBroadcast(new Intent(app, StepCounterReceiver.class).putExtra("content", "checkWorks"));
        idle();
        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // Cancelling clears id 1, so the next round sees only what it posts itself.
        app.getSystemService(NotificationManager.class).cancelAll();
        return reminder == null ? null : reminder.getSmallIcon().getResId();
    }

    /** Unity's activity is the app's launcher activity. */
    @Before
    public void installLauncher() {
        installLauncher(app.getPackageName(), Activity.class.getName());
    }

    @Test
    public void dailyAlarmPostsTheMissionReminder() throws Exception {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        UnityStepCounterPlugin plugin = new UnityStepCounterPlugin(unityActivity());
        plugin.registerAlarm("09:30:00");

        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm is expected to be an RTC alarm at 09:30 today, repeating every 24 × 60 × 60 ×
        // 1000 = 86,400,000 ms.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(todayAt(9, 30), alarm.getTriggerAtMs());
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        alarm.operation.send();
        idle();

        Notification reminder = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("미션 알림", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ic_stat_name", app.getResources().getResourceEntryName(reminder.getSmallIcon().getResId()));
        reminder.contentIntent.send();
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dayDoneSilencesOnlyTodayMarkedOne() {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        UnityStepCounterPlugin plugin = new UnityStepCounterPlugin(unityActivity());
        // Only a marker of today's date with ":1" silences the reminder; another date, ":0" or no
        // suffix still posts it.
        assertNull(remind(plugin, TODAY + ":1"));
        assertEquals((Integer) R.drawable.ic_stat_name, remind(plugin, "20200101:1"));
        assertEquals((Integer) R.drawable.ic_stat_name, remind(plugin, TODAY + ":0"));
        assertEquals((Integer) R.drawable.ic_stat_name, remind(plugin, TODAY));
    }

    @Test
    public void samsungGetsItsIconAndNoPermissionGetsNothing() {
        UnityStepCounterPlugin plugin = new UnityStepCounterPlugin(unityActivity());
        // Without notification permission nothing is posted, even on a day that is not marked
        // done.
        assertNull(remind(plugin, "20200101:1"));

        grant(Manifest.permission.POST_NOTIFICATIONS);
        // With the manufacturer reported as the string set here, the second small icon is used.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        assertEquals((Integer) R.drawable.ic_stat_name2, remind(plugin, "20200101:1"));
    }

    @Test
    public void malformedTimeSetsNoAlarm() {
        UnityStepCounterPlugin plugin = new UnityStepCounterPlugin(unityActivity());
        // An unparseable time makes registerAlarm throw NullPointerException, and no alarm is left
        // scheduled.
        assertThrows(NullPointerException.class, () -> plugin.registerAlarm("9 h"));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
