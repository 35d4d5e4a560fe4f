/*
 * Tests MainActivity through Page. It checks that the activity registers its four plugins and
 * answers a Sys call, and that it enters picture-in-picture on leaving only when the page has
 * enabled it and reported moving. It also checks that destroying it while recording posts a
 * notification which the next start clears, and that picture-in-picture changes reach the page as
 * events.
 */
package jp.ai2.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void resetFlags() {
        // The page sets these flags through Sys calls, and they are statics that outlive any one
        // activity, so without this reset one test's moving or recording state could change
        // another's outcome.
        MainActivity.pipEnabled = false;
        MainActivity.pipMoving = false;
        MainActivity.recording = false;
    }

    @Test
    public void startsWithItsPluginsAndAnswersThePage() throws Exception {
        Page page = new Page();
        for (String id : new String[] {"SensorLogger", "PlaceName", "Sys", "Heading"}) {
            assertNotNull(id, page.activity.getBridge().getPlugin(id));
        }
        BatteryManager bm = (BatteryManager) page.activity.getSystemService(Context.BATTERY_SERVICE);
        // The battery values come from the shadowed BatteryManager: 64 percent and charging.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        shadowOf(bm).setIsCharging(true);
        JSONObject battery = page.resolve("Sys", "battery", "{}");
        assertEquals(64, battery.getInt("level"));
        assertEquals(true, battery.getBoolean("charging"));

        // A fresh activity must still start after the first has been destroyed.
        page.controller.pause().stop().destroy();
        new Page();
    }

    @Test
    public void entersPictureInPictureOnLeavingOnlyWhenEnabledAndMoving() throws Exception {
        Page page = new Page();
        page.resolve("Sys", "setPip", "{on:true}");
        page.resolve("Sys", "setRunState", "{moving:false, recording:false}");
        // Enabled but not moving: leaving must not enter picture-in-picture.
        page.controller.userLeaving();
        assertFalse(page.activity.isInPictureInPictureMode());

        page.resolve("Sys", "setRunState", "{moving:true, recording:false}");
        page.controller.userLeaving();
        assertTrue(page.activity.isInPictureInPictureMode());
    }

    @Test
    public void notifiesRecordingStoppedWhenDestroyedWhileRecording() throws Exception {
        ShadowNotificationManager notes = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        Page page = new Page();
        page.controller.pause().stop().destroy();
        // Destroyed while not recording: no notification is posted.
        assertEquals(0, notes.size());

        page = new Page();
        page.resolve("Sys", "setRunState", "{moving:false, recording:true}");
        page.controller.pause().stop().destroy();
        // Recording when destroyed: the notification is expected under this id, on the channel and
        // with the title, text and icon checked below.
        Notification n = notes.getNotification(7301);
        assertEquals("rec_stopped", n.getChannelId());
        assertEquals("記録が止まっています", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("タップすると、同じ記録の続きから再開します", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_rec, n.getSmallIcon().getResId());

        // Starting the activity again must cancel that notification.
        new Page();
        assertNull(notes.getNotification(7301));
    }

    @Test
    public void tellsThePageOfPictureInPictureChanges() throws Exception {
        Page page = new Page();
        String pip = page.listen("Sys", "pip");
        Configuration config = page.activity.getResources().getConfiguration();
        page.activity.onPictureInPictureModeChanged(true, config);
        assertEquals(true, page.event(pip).getBoolean("inPip"));
        page.activity.onPictureInPictureModeChanged(false, config);
        assertEquals(false, page.event(pip).getBoolean("inPip"));
    }
}
