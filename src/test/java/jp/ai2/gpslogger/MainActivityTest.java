package jp.ai2.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsPluginsAndAnswersThePage() throws Exception {
        Page page = new Page();
        for (String id : new String[] {"SensorLogger", "PlaceName", "Sys", "Heading"}) {
            assertNotNull(id, page.activity.getBridge().getPlugin(id));
        }
        BatteryManager bm = (BatteryManager) page.activity.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        shadowOf(bm).setIsCharging(true);
        JSONObject battery = page.resolve("Sys", "battery", "{}");
        assertEquals(64, battery.getInt("level"));
        assertEquals(true, battery.getBoolean("charging"));

        page.controller.pause().stop().destroy();
        new Page();
    }
}
