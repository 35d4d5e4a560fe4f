/*
 * Tests the SensorLogger plugin. It writes CSV rows from acceleration, gravity and gyroscope
 * readings, at most once per interval and only while not paused, into a file under a temporary
 * folder. The first test traces the counters and rows across two sessions on the same file.
 */
package jp.ai2.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorLoggerPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Page page;
    private String dir;

    @Before
    public void start() {
        page = new Page();
        // A subfolder not yet created, inside a folder the rule deletes after each test.
        dir = new File(folder.getRoot(), "logs").getPath();
    }

    @Test
    public void writesARowPerIntervalWhileNotPaused() throws Exception {
        Sensor acc = page.sensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor grav = page.sensor(Sensor.TYPE_GRAVITY);
        Sensor gyro = page.sensor(Sensor.TYPE_GYROSCOPE);
        String start = "{dir:'" + dir + "', name:'run.csv', intervalMs:50}";
        // Without a paused option the logger starts paused, so the acceleration read next is
        // counted but writes no row.
        assertTrue(page.resolve("SensorLogger", "start", start).getBoolean("paused"));
        page.sense(acc, 1.23456f, 0f, -0.5f);
        assertFalse(page.resolve("SensorLogger", "setPaused", "{paused:false}").getBoolean("paused"));
        page.sense(grav, 0f, 9.80665f, 0f);
        page.sense(gyro, (float) (Math.PI / 2), 0f, 0.1f);
        Thread.sleep(60);
        page.sense(acc, 1.23456f, 0f, -0.5f);
        JSONObject status = page.resolve("SensorLogger", "status", "{}");
        assertEquals(4, status.getLong("received"));
        // Four readings came in. Rows were taken on the gravity reading and on the acceleration 60
        // ms later; the gyroscope reading in between fell inside the 50 ms interval.
        assertEquals(2, status.getLong("written"));
        assertFalse(page.resolve("SensorLogger", "stop", "{}").getBoolean("running"));

        page.resolve("SensorLogger", "start", "{dir:'" + dir + "', name:'run.csv', intervalMs:50, paused:false}");
        Thread.sleep(60);
        page.sense(gyro, 0f, 0f, 0f);
        page.resolve("SensorLogger", "stop", "{}");

        // Reopening the same name appends: one header, then two rows from the first session and
        // one from the second, which still carries the last acceleration and gravity.
        List<String> lines = Files.readAllLines(new File(dir, "run.csv").toPath());
        assertEquals(4, lines.size());
        assertEquals("epoch_ms,ax,ay,az,gx,gy,gz,rx_deg_s,ry_deg_s,rz_deg_s", lines.get(0));
        assertTrue(lines.get(1).matches("\\d+,1.235,0.0,-0.5,0.0,9.807,0.0,0.0,0.0,0.0"));
        // Gyroscope rates become degrees per second: π/2 rad/s gives 90.0 and 0.1 rad/s gives
        // 5.73, with values rounded to three decimals.
        assertTrue(lines.get(2).matches("\\d+,1.235,0.0,-0.5,0.0,9.807,0.0,90.0,0.0,5.73"));
        assertTrue(lines.get(3).matches("\\d+,1.235,0.0,-0.5,0.0,9.807,0.0,0.0,0.0,0.0"));
    }

    @Test
    public void needsAFileAndAGyroscope() throws Exception {
        page.reject("SensorLogger", "start", "{name:'run.csv'}");
        page.reject("SensorLogger", "start", "{dir:'" + dir + "'}");
        page.sensor(Sensor.TYPE_GRAVITY);
        // Gravity alone is not enough without a gyroscope.
        page.reject("SensorLogger", "start", "{dir:'" + dir + "', name:'run.csv'}");
        assertFalse(page.resolve("SensorLogger", "status", "{}").getBoolean("running"));
    }
}
