/*
 * Tests the Sys plugin through Page: screen orientation, screen pinning, the env, tilt and step
 * sensor streams, step permission handling, release of sensors on destroy, display metrics and
 * opening links. Sensor tests add shadow sensors, listen for the event and then start the stream.
 * They sleep past 200 ms wherever a new env event is expected. Each event is read right after the
 * reading that should cause it, since Page only sees the last message.
 */
package jp.ai2.gpslogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.net.Uri;
import android.util.DisplayMetrics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class SysPluginTest {

    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    @Test
    public void setsTheRequestedOrientation() throws Exception {
        String[] modes = {"portrait", "free", "landscape", "upside-down"};
        // Both free and upside-down map to full-user rotation.
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_FULL_USER,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_FULL_USER};
        for (int i = 0; i < modes.length; i++) {
            page.resolve("Sys", "setOrientation", "{mode:'" + modes[i] + "'}");
            assertEquals(modes[i], expected[i], page.activity.getRequestedOrientation());
        }
    }

    @Test
    public void pinsAndUnpinsTheScreen() throws Exception {
        ActivityManager am = (ActivityManager) page.activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Stopping before any start is accepted.
        page.resolve("Sys", "pinStop", "{}");
        assertTrue(page.resolve("Sys", "pinStart", "{}").getBoolean("ok"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        page.resolve("Sys", "pinStop", "{}");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
    }

    @Test
    public void reportsLightAndAttitudeAtMostEvery200ms() throws Exception {
        Sensor gravity = page.sensor(Sensor.TYPE_GRAVITY);
        Sensor light = page.sensor(Sensor.TYPE_LIGHT);
        String env = page.listen("Sys", "env");
        assertTrue(page.resolve("Sys", "envStart", "{}").getBoolean("hasLight"));
        page.sense(light, 120f);
        JSONObject e = page.event(env);
        assertEquals(120, e.getDouble("lux"), 1e-3);
        // The first event comes from light alone; ok stays false until a gravity reading has
        // arrived.
        assertFalse(e.getBoolean("ok"));

        page.sense(gravity, -4.9f, 8.487f, 0f);
        // Within 200 ms of the last event, the gravity reading brings no event of its own.
        assertNull(page.event(env));
        Thread.sleep(210);
        page.sense(light, 80f);
        e = page.event(env);
        assertEquals(80, e.getDouble("lux"), 1e-3);
        assertTrue(e.getBoolean("ok"));
        // Gravity (-4.9, 8.487, 0) has magnitude 9.8, and 4.9/8.487 ≈ tan 30°, so roll is 30; with
        // no z part, pitch is 0.
        assertEquals(0, e.getDouble("pitch"), 0.1);
        assertEquals(30, e.getDouble("roll"), 0.1);

        Thread.sleep(210);
        page.sense(gravity, 0f, 0f, 9.8f);
        // Gravity all along z gives a pitch of 90.
        assertEquals(90, page.event(env).getDouble("pitch"), 0.1);

        page.resolve("Sys", "envStop", "{}");
        Thread.sleep(210);
        page.sense(gravity, 0f, 9.8f, 0f);
        // After envStop, even past 200 ms, a reading brings no event.
        assertNull(page.event(env));
    }

    @Test
    public void reportsGravityWithoutALightSensor() throws Exception {
        Sensor gravity = page.sensor(Sensor.TYPE_GRAVITY);
        String env = page.listen("Sys", "env");
        assertFalse(page.resolve("Sys", "envStart", "{}").getBoolean("hasLight"));
        page.sense(gravity, 0f, 9.8f, 0f);
        JSONObject e = page.event(env);
        // Without a light sensor, envStart reports hasLight false and events carry lux -1.
        assertEquals(-1, e.getDouble("lux"), 1e-3);
        assertTrue(e.getBoolean("ok"));
    }

    @Test
    public void reportsTiltOnlyPastTheRatio() throws Exception {
        Sensor gravity = page.sensor(Sensor.TYPE_GRAVITY);
        String tilt = page.listen("Sys", "tilt");
        assertEquals("", page.resolve("Sys", "tiltStart", "{}").getString("dir"));
        page.sense(gravity, 1f, 9.7f, 1f);
        // y far beyond x and z reads as portrait; x far beyond the others reads as landscape.
        assertEquals("port", page.event(tilt).getString("dir"));
        page.sense(gravity, 9.8f, 1f, 0f);
        assertEquals("land", page.event(tilt).getString("dir"));
        page.sense(gravity, 5f, 6f, 5.5f);   // dead band
        page.sense(gravity, 1f, 1.5f, 9.6f); // near flat
        page.sense(gravity, 9.8f, 0.5f, 0f); // unchanged
        // The dead band, where no axis clearly leads, gives no event; neither does near-flat
        // gravity along z, nor the same direction again.
        assertNull(page.event(tilt));

        page.resolve("Sys", "tiltStop", "{}");
        page.sense(gravity, 1f, 9.7f, 1f);
        // After tiltStop nothing more comes.
        assertNull(page.event(tilt));
    }

    @Test
    public void countsStepsWithThePermission() throws Exception {
        JSONObject none = page.resolve("Sys", "stepStart", "{}");
        // With no step counter the call still resolves, reporting has and ok as false.
        assertFalse(none.getBoolean("ok"));
        assertFalse(none.getBoolean("has"));

        Sensor counter = page.sensor(Sensor.TYPE_STEP_COUNTER);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        String step = page.listen("Sys", "step");
        JSONObject started = page.resolve("Sys", "stepStart", "{}");
        assertTrue(started.getBoolean("ok"));
        // total is -1 until the counter's first reading.
        assertEquals(-1, started.getLong("total"));
        page.sense(counter, 1234f);
        assertEquals(1234, page.event(step).getLong("total"));
        JSONObject got = page.resolve("Sys", "stepGet", "{}");
        assertTrue(got.getBoolean("has"));
        assertTrue(got.getBoolean("on"));
        assertEquals(1234, got.getLong("total"));

        page.resolve("Sys", "stepStop", "{}");
        assertFalse(page.resolve("Sys", "stepGet", "{}").getBoolean("on"));
    }

    @Test
    public void refusedPermissionLeavesStepsOff() throws Exception {
        page.sensor(Sensor.TYPE_STEP_COUNTER);
        // Posted without waiting for the answer: the call stays open while the permission request
        // is pending.
        String id = page.post("Sys", "stepStart", "{}");
        Page.idle();
        PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACTIVITY_RECOGNITION}, asked.requestedPermissions);
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The refusal resolves, rather than rejects, the call held open since stepStart.
        JSONObject r = page.answer(id).getJSONObject("data");
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getBoolean("has"));
        assertTrue(r.getBoolean("denied"));
        assertFalse(page.resolve("Sys", "stepGet", "{}").getBoolean("on"));
    }

    @Test
    public void releasesItsSensorsWhenDestroyed() throws Exception {
        page.sensor(Sensor.TYPE_GRAVITY);
        page.sensor(Sensor.TYPE_STEP_COUNTER);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        page.resolve("Sys", "envStart", "{}");
        page.resolve("Sys", "tiltStart", "{}");
        page.resolve("Sys", "stepStart", "{}");
        page.controller.pause().stop().destroy();
        // With env, tilt and steps all running, destroying the activity must leave no listener
        // registered.
        assertTrue(shadowOf(page.sensors()).getListeners().isEmpty());
    }

    @Test
    public void scalesDpiToTheStableDensity() throws Exception {
        DisplayMetrics dm = page.activity.getResources().getDisplayMetrics();
        dm.xdpi = 400f;
        dm.ydpi = 390f;
        dm.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE * 2;
        JSONObject m = page.resolve("Sys", "metrics", "{}");
        // densityDpi is twice the stable density, so dpi values are scaled by stable over
        // densityDpi: 400 becomes 200 and 390 becomes 195, while rawXdpi keeps 400.
        assertEquals(200, m.getDouble("xdpi"), 1e-3);
        assertEquals(195, m.getDouble("ydpi"), 1e-3);
        assertEquals(400, m.getDouble("rawXdpi"), 1e-3);
        assertEquals(DisplayMetrics.DENSITY_DEVICE_STABLE, m.getInt("stableDpi"));

        dm.densityDpi = 0;
        // A densityDpi of 0 leaves xdpi unscaled instead of dividing by it.
        assertEquals(400, page.resolve("Sys", "metrics", "{}").getDouble("xdpi"), 1e-3);
    }

    @Test
    public void opensUrlsInANewTask() throws Exception {
        page.resolve("Sys", "openUrl", "{url:'https://example.com/map?z=3'}");
        Intent i = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://example.com/map?z=3"), i.getData());
        // The view intent carries the NEW_TASK flag.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // An empty or missing url is rejected with NO_URL as the message, not the code.
        assertEquals("NO_URL", page.reject("Sys", "openUrl", "{url:''}").getString("message"));
        assertEquals("NO_URL", page.reject("Sys", "openUrl", "{}").getString("message"));
    }
}
