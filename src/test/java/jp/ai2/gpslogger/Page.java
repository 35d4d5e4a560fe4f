/*
 * Drives the app as its web page would. Each call is a JSON message posted to Capacitor's
 * MessageHandler with a fresh callbackId, and the reply is read back from the last script the web
 * view evaluated. Every read first drains all loopers with idle. Only the last evaluated script is
 * seen, so each reply or event must be read before anything else is sent.
 */
package jp.ai2.gpslogger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays the web page: starts MainActivity, posts calls to Capacitor's bridge as its JS bridge
 * does, and reads the answers and events that come back as window.Capacitor.fromNative(...).
 */
final class Page {

    /**
     * setup runs the activity through create, start and resume, so the bridge and its plugins
     * exist before the first post.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = activity.getBridge().getWebView();
    /**
     * The object the bridge registered on the web view as its JS interface; posting to it is what
     * the page's JS would do.
     */
    private final MessageHandler handler =
            (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    /**
     * next numbers calls from 1; read holds the last script already handed out.
     */
    private int next = 0;
    private String read = null;

    /** Posts {callbackId, pluginId, methodName, options}; options is lenient JSON. Returns the callbackId. */
    String post(String pluginId, String methodName, String options) throws JSONException {
        String id = String.valueOf(++next);
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Posts a call that must resolve, and returns its data. */
    JSONObject resolve(String pluginId, String methodName, String options) throws JSONException {
        JSONObject m = answer(post(pluginId, methodName, options));
        assertEquals(m.toString(), true, m.getBoolean("success"));
        // A resolved call with no data gives an empty object, not null.
        return m.optJSONObject("data") == null ? new JSONObject() : m.getJSONObject("data");
    }

    /** Posts a call that must be rejected, and returns its error {message, code}. */
    JSONObject reject(String pluginId, String methodName, String options) throws JSONException {
        JSONObject m = answer(post(pluginId, methodName, options));
        assertEquals(m.toString(), false, m.getBoolean("success"));
        return m.getJSONObject("error");
    }

    /** Adds a listener as the page does; events come back under the returned callbackId. */
    String listen(String pluginId, String eventName) throws JSONException {
        String id = post(pluginId, "addListener", "{eventName:'" + eventName + "'}");
        idle();
        return id;
    }

    /** The data of the event that came under callbackId since the last read, or null. */
    JSONObject event(String callbackId) throws JSONException {
        JSONObject m = next();
        // The message is consumed even when it belongs to another callbackId, so it cannot be read
        // twice.
        return m != null && callbackId.equals(m.getString("callbackId")) ? m.getJSONObject("data") : null;
    }

    JSONObject answer(String callbackId) throws JSONException {
        JSONObject m = next();
        // When nothing new came back, this fails with the expected id against null.
        assertEquals(callbackId, m == null ? null : m.getString("callbackId"));
        return m;
    }

    /** The message evaluated last in the web view, when it is new since the last read. */
    private JSONObject next() throws JSONException {
        idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Compared by reference: the same string object seen again counts as nothing new.
        if (js == null || js == read) return null;
        read = js;
        // The JSON lies between the first '(' and the last ')' of the evaluated call.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Gives the device a sensor of this type. */
    Sensor sensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sensors()).addSensor(s);
        return s;
    }

    /** The sensor reports a reading to the listeners registered on it. */
    void sense(Sensor s, float... values) {
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(s, values).setTimestamp(System.nanoTime()).build(), s);
    }

    SensorManager sensors() {
        return (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Plugin methods run on Capacitor's own thread, and answers come back through the main one. */
    static void idle() {
        // Each round drains every looper once, and a task on one can post to another. Three rounds
        // let a call reach the plugin's thread and its answer return through the main looper.
        for (int i = 0; i < 3; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }
}
