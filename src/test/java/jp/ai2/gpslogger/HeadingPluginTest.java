/*
 * Tests the Heading plugin through Page. Each test adds a rotation sensor, listens for heading
 * events, starts the plugin and feeds readings of a device lying flat. It then checks the smoothed
 * and raw heading, the declination correction, and that stopping or destroying the activity ends
 * the events.
 */
package jp.ai2.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadingPluginTest {

    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    /** The rotation vector of a device lying flat with its top towards the azimuth (degrees). */
    private void lieFlat(Sensor rotation, double azimuth) throws InterruptedException {
        // Spaces the readings at least 50 ms apart in wall-clock time before each one is sent.
        Thread.sleep(50);
        // A turn of minus the azimuth about z as a quaternion: for 10°, half is 0.0873 rad and the
        // reading is (0, 0, -0.0872, 0.9962).
        double half = Math.toRadians(azimuth) / 2;
        page.sense(rotation, 0f, 0f, (float) -Math.sin(half), (float) Math.cos(half));
    }

    @Test
    public void reportsTheSmoothedHeading() throws Exception {
        Sensor rotation = page.sensor(Sensor.TYPE_ROTATION_VECTOR);
        String heading = page.listen("Heading", "heading");
        page.resolve("Heading", "start", "{}");
        lieFlat(rotation, 10);
        JSONObject h = page.event(heading);
        assertEquals(10, h.getDouble("deg"), 0.01);
        assertEquals(10, h.getDouble("raw"), 0.01);
        assertEquals(0, h.getDouble("pitch"), 0.01);
        // No location has been set yet, so no declination is added and raw equals the sensor's
        // azimuth.
        assertEquals(-1, h.getInt("acc"));
        assertEquals(0, h.getDouble("declination"), 0);

        lieFlat(rotation, 350);
        h = page.event(heading);
        assertEquals(350, h.getDouble("raw"), 0.01);
        // Smoothing takes the short way through north: 358.557 is 10 moved 11.443° of the 20°
        // towards 350, instead of moving through 180.
        assertEquals(358.557, h.getDouble("deg"), 0.01);

        page.resolve("Heading", "stop", "{}");
        lieFlat(rotation, 20);
        // After stop, a new reading must bring no event.
        assertNull(page.event(heading));
    }

    @Test
    public void needsARotationSensor() throws Exception {
        // With no rotation sensor at all, start is rejected; the geomagnetic rotation vector added
        // next is enough for it to start.
        assertEquals("NO_ROTATION", page.reject("Heading", "start", "{}").getString("code"));
        Sensor geomagnetic = page.sensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        String heading = page.listen("Heading", "heading");
        page.resolve("Heading", "start", "{}");
        lieFlat(geomagnetic, 45);
        assertNotNull(page.event(heading));
        page.controller.pause().stop().destroy();
        // Destroying the activity must leave no sensor listener registered.
        assertTrue(shadowOf(page.sensors()).getListeners().isEmpty());
    }

    @Test
    public void correctsHeadingsByTheDeclinationOfThePlace() throws Exception {
        Sensor rotation = page.sensor(Sensor.TYPE_ROTATION_VECTOR);
        // The expected value is computed the same way for the current time, since declination
        // drifts over the years.
        float expected = new GeomagneticField(35.68f, 139.76f, 40f, System.currentTimeMillis()).getDeclination();
        double declination = page.resolve("Heading", "setLocation", "{lat:35.68, lon:139.76, alt:40}").getDouble("declination");
        assertEquals(expected, declination, 0.01);

        String heading = page.listen("Heading", "heading");
        page.resolve("Heading", "start", "{}");
        lieFlat(rotation, 100);
        JSONObject h = page.event(heading);
        // The declination is added to the raw heading, so this reading is 100° plus the
        // declination of that place.
        assertEquals(100 + declination, h.getDouble("raw"), 0.01);
        assertEquals(declination, h.getDouble("declination"), 1e-6);

        // A location without lon is rejected.
        page.reject("Heading", "setLocation", "{lat:35.68}");
    }
}
