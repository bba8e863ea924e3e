/*
 * Checks plug-in calls that act on the screen and on system settings. Each is judged by what
 * Android records under Robolectric: a file written, a permission request, or the next activity
 * started. Calls that start activities go through the test activity, except openAppSettings, which
 * StepChecker starts from the application, so its intent needs a new task.
 */
package com.mw.stepcounter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.garvovia.stepcounterpro.StepChecker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;

public class ScreenAndSettingsTest extends DeviceTest {
    @Test
    public void takeScreenshotSavesTheFocusedViewAsJpegAndRemoveOldFileDeletesIt() throws Exception {
        UnityStepCounterPlugin plugin = new UnityStepCounterPlugin(unityActivity());
        // The folder passed in is not used: the file lands in the app's files folder and its path
        // is returned.
        String path = plugin.takeScreenshot("/not/writable");

        File screenshot = new File(path);
        assertEquals(app.getFilesDir(), screenshot.getParentFile());
        try (FileInputStream jpeg = new FileInputStream(screenshot)) {
            // JPEG data always starts with 0xFF 0xD8.
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, jpeg.readNBytes(2));
        }
        plugin.removeOldFile(path);
        assertFalse(screenshot.exists());

        Activity unfocused = Robolectric.setupActivity(Activity.class);
        // With nothing focused there is no view to draw, and an empty path comes back.
        assertEquals("", new UnityStepCounterPlugin(unfocused).takeScreenshot("/not/writable"));
    }

    @Test
    public void permissionAndSettingsCallsStartWhatTheCodeAsks() {
        Activity activity = unityActivity();
        UnityStepCounterPlugin plugin = new UnityStepCounterPlugin(activity);
        plugin.RequestPermissionCall();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Android hands request code 10 back to onRequestPermissionsResult. READ_MEDIA_IMAGES is
        // expected fourth among the requested permissions.
        assertEquals(10, request.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[3]);

        // The result is 0 while the app is under battery optimization, and 1 once the power
        // manager reports the app's package as ignored.
        assertEquals(0, plugin.checkPowerSaveMode());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.mw.memoryfriend", true);
        assertEquals(1, plugin.checkPowerSaveMode());

        plugin.goPowerSaveMode();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        installLauncher("com.other.app", "com.other.app.Main");
        // The extras reach the other app under keys such as myKey and myDate.
        plugin.startOtherAppActivity("com.other.app", "k", "id7", "name", "org", "2026-12-15");
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.other.app.Main", other.getComponent().getClassName());
        assertEquals("k", other.getStringExtra("myKey"));
        assertEquals("2026-12-15", other.getStringExtra("myDate"));
        shadowOf(activity).clearNextStartedActivities();
        // For a package with no launcher, nothing is started and no exception escapes.
        plugin.startOtherAppActivity("com.not.installed", "k", "id7", "name", "org", "2026-12-15");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The auto-start screen is chosen by manufacturer, and its component is made resolvable
        // before the call.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "xiaomi");
        ComponentName autoStart = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent().setComponent(autoStart),
                resolveInfo(autoStart.getPackageName(), autoStart.getClassName()));
        plugin.goBackgroundAutoStartSystem();
        assertEquals(autoStart, shadowOf(activity).getNextStartedActivity().getComponent());

        // 35 is the SDK level this test environment reports.
        assertEquals(35, plugin.GetSDKVersions());

        StepChecker.setActivity(activity);
        StepChecker.getInstance().openAppSettings();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.mw.memoryfriend", settings.getDataString());
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
