/*
 * Checks the step upload. GetValueFit reads yesterday's and today's steps from the recording and
 * posts them as a form to /api/walks/bulk/create on the saved host, with the saved key in an
 * mftoken cookie. recording sets up three readings, two yesterday evening and one just now. upload
 * runs GetValueFit and returns what the server received, or null. Days with zero steps are left
 * out, and nothing is posted without a key, steps or permission.
 */
package com.mw.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Sensor;

import com.garvovia.stepcounterpro.StepChecker;

import org.junit.Test;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class UploadTest extends DeviceTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static String day(long millis) {
        // Dates in the form are local yyyy-MM-dd.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    /** Play services records the readings once StepChecker subscribes. */
    private UnityStepCounterPlugin recording(int... yesterdayThenToday) {
        grant(Manifest.permission.ACTIVITY_RECOGNITION);
        installPlayServices(241500000);
        Sensor sensor = stepCounter();
        Activity activity = unityActivity();
        StepChecker.setActivity(activity);
        StepChecker.getInstance().subscribe();
        idle();
        long now = System.currentTimeMillis();
        // With readings a, b and c, yesterday counts b − a and today counts c − b; for (100, 130,
        // 175) that is 30 and 45.
        read(sensor, yesterdayThenToday[0], todayAt(20, 0) - DAY);
        read(sensor, yesterdayThenToday[1], todayAt(22, 0) - DAY);
        read(sensor, yesterdayThenToday[2], now - 1000);
        return new UnityStepCounterPlugin(activity);
    }

    private String upload(UnityStepCounterPlugin plugin, long waitSeconds) throws Exception {
        // The server answers the post with an empty JSON object.
        server.enqueue(new MockResponse().setBody("{}"));
        plugin.GetValueFit();
        idle();
        // The result is null when no request arrives within waitSeconds. The body is URL-decoded
        // so the brackets read as [].
        RecordedRequest request = server.takeRequest(waitSeconds, TimeUnit.SECONDS);
        return request == null ? null : request.getPath() + " " + request.getHeader("Cookie") + " "
                + URLDecoder.decode(request.getBody().readUtf8(), StandardCharsets.UTF_8);
    }

    @Test
    public void postsTodaysAndYesterdaysSteps() throws Exception {
        UnityStepCounterPlugin plugin = recording(100, 130, 175);
        saveSession(plugin, "key1");

        long now = System.currentTimeMillis();
        // Today's pair comes before yesterday's: 175 − 130 = 45, then 130 − 100 = 30.
        assertEquals("/api/walks/bulk/create mftoken=key1 date[]=" + day(now) + "&steps_raw[]=45&date[]="
                + day(now - DAY) + "&steps_raw[]=30", upload(plugin, 5));
    }

    @Test
    public void sendsYesterdayAloneWhenTodayHasNoSteps() throws Exception {
        // Yesterday has 120 − 100 = 20 and today has 0, so only yesterday is sent.
        UnityStepCounterPlugin plugin = recording(100, 120, 120);
        saveSession(plugin, "key1");
        assertEquals("/api/walks/bulk/create mftoken=key1 date[]=" + day(System.currentTimeMillis() - DAY)
                + "&steps_raw[]=20", upload(plugin, 5));
    }

    @Test
    public void sendsTodayAloneWhenYesterdayHasNoSteps() throws Exception {
        // Yesterday has 0 and today has 110 − 100 = 10, so only today is sent.
        UnityStepCounterPlugin plugin = recording(100, 100, 110);
        saveSession(plugin, "key1");
        assertEquals("/api/walks/bulk/create mftoken=key1 date[]=" + day(System.currentTimeMillis())
                + "&steps_raw[]=10", upload(plugin, 5));
    }

    @Test
    public void sendsNothingWithoutKeyStepsOrPermission() throws Exception {
        UnityStepCounterPlugin plugin = recording(100, 100, 100);
        saveSession(plugin, "key1");
        // Each negative case waits only one second, since no request is expected.
        assertNull(upload(plugin, 1));

        plugin = recording(100, 120, 150);
        // An empty key also sends nothing.
        saveSession(plugin, "");
        assertNull(upload(plugin, 1));

        saveSession(plugin, "key1");
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        assertNull(upload(plugin, 1));
    }

    @Test
    public void sendApiTestPostsItsRowsToTheSavedHostWithTheSavedKey() throws Exception {
        UnityStepCounterPlugin plugin = new UnityStepCounterPlugin(unityActivity());
        saveSession(plugin, "key2");
        server.enqueue(new MockResponse().setBody("{}"));
        // SendApiTest posts fixed rows rather than recorded steps, and lists every date before
        // every step count.
        plugin.SendApiTest();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        long now = System.currentTimeMillis();
        assertEquals("mftoken=key2", request.getHeader("Cookie"));
        assertEquals("date[]=" + day(now) + "&date[]=" + day(now - DAY) + "&steps_raw[]=3850&steps_raw[]=521",
                URLDecoder.decode(request.getBody().readUtf8(), StandardCharsets.UTF_8));
    }

    @Test
    public void writeSessionKeyLeavesActDatInTheExternalFilesFolder() throws Exception {
        new UnityStepCounterPlugin(unityActivity()).writeSessionKey("abc");
        // The key is written as plain text to act.dat in the external files folder.
        assertEquals("abc", Files.readString(new File(app.getExternalFilesDir(null), "act.dat").toPath()));
    }
}
