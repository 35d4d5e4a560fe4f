/*
 * Exposes device features to the web layer as a Capacitor plugin: screen orientation, lock-task
 * pinning, battery, display density, URL opening, and three sensor streams pushed as "env", "tilt"
 * and "step" events. The sensor methods lazily share one SensorManager, and each stream keeps an
 * on-flag so repeated start calls do not register twice. PiP and run-state flags are written into
 * static fields on MainActivity, while PiP changes reach the web layer as "pip" events through the
 * static instance saved in load. handleOnDestroy unregisters all three sensor listeners.
 */
package jp.ai2.gpslogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** 端末系能力: 画面向き強制/ロックタスク(端末ピン留め)/充電残量 を Web 側へ公開。 */
@CapacitorPlugin(
        name = "Sys",
        permissions = {
                @Permission(alias = "steps", strings = {android.Manifest.permission.ACTIVITY_RECOGNITION}),
        }
)
public class SysPlugin extends Plugin implements SensorEventListener {

    // PiP 状態を Web 側へ通知するための、読み込み済みインスタンス。
    private static SysPlugin live = null;
    // Reaches the plugin through the static live field, so a notification sent before load has run
    // is dropped without error.
    static void notifyPip(boolean inPip) {
        if (live == null) return;
        JSObject o = new JSObject();
        o.put("inPip", inPip);
        live.notifyListeners("pip", o);
    }

    @Override
    public void load() {
        super.load();
        // The most recently loaded instance replaces any earlier one as the target of notifyPip.
        live = this;
    }

    // Web 側の PiP 可否フラグを MainActivity へ渡す。
    @PluginMethod
    public void setPip(PluginCall call) {
        // Boolean.TRUE.equals maps a null Boolean to false, so the static flag is never unboxed
        // from null.
        MainActivity.pipEnabled = Boolean.TRUE.equals(call.getBoolean("on", false));
        call.resolve();
    }

    // 移動/録画の状態を MainActivity へ反映する。
    @PluginMethod
    public void setRunState(PluginCall call) {
        // Both flags are overwritten on every call, and a key left out of the call resets its flag
        // to false.
        MainActivity.pipMoving = Boolean.TRUE.equals(call.getBoolean("moving", false));
        MainActivity.recording = Boolean.TRUE.equals(call.getBoolean("recording", false));
        call.resolve();
    }

    // mode: "portrait" | "landscape" | "free"(端末の自動回転に従う)
    @PluginMethod
    public void setOrientation(final PluginCall call) {
        final String mode = call.getString("mode", "free");
        final Activity a = getActivity();
        // Without an activity the call still resolves, so the caller sees success although the
        // orientation did not change.
        if (a == null) { call.resolve(); return; }
        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Any mode other than "portrait" or "landscape", including unknown strings,
                    // falls back to FULL_USER.
                    int o = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
                    if ("portrait".equals(mode)) o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    else if ("landscape".equals(mode)) o = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    a.setRequestedOrientation(o);
                } catch (Exception ignored) {}
            }
        });
        // The call resolves before the runnable has run on the UI thread, and exceptions inside
        // the runnable are swallowed, so success does not confirm the change.
        call.resolve();
    }

    // 端末ピン留め(ロックタスク)。
    @PluginMethod
    public void pinStart(PluginCall call) {
        JSObject out = new JSObject();
        // On failure ok is false, and String.valueOf turns a null exception message into the text
        // "null".
        try { getActivity().startLockTask(); out.put("ok", true); }
        catch (Exception e) { out.put("ok", false); out.put("error", String.valueOf(e.getMessage())); }
        call.resolve(out);
    }

    @PluginMethod
    public void pinStop(PluginCall call) {
        // Errors are ignored and the call always resolves.
        try { getActivity().stopLockTask(); } catch (Exception e) { /* not pinned */ }
        call.resolve();
    }

    // 充電残量と充電状態を公開。
    @PluginMethod
    public void battery(PluginCall call) {
        JSObject out = new JSObject();
        try {
            BatteryManager bm = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
            // Any exception, such as a null manager, yields level -1 and charging false, so -1
            // means the value is unknown.
            int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            out.put("level", level);             // 0-100
            out.put("charging", bm.isCharging());
        } catch (Exception e) {
            out.put("level", -1);
            out.put("charging", false);
        }
        call.resolve(out);
    }

    // ── 環境センサ(重力 + 環境照度) ──────────────────────────
    // pitch/roll と lux を 200ms 間引きで env イベント配信する。端末が
    // 対応しているセンサだけ登録するので、未対応端末では該当値が出ない。
    private SensorManager sm;
    // Holds the last gravity x, y and z; gravSeen records whether these values are real readings
    // yet.
    private final float[] grav = new float[3];
    private boolean gravSeen = false;
    // Stays -1 until the first light reading and is not reset by envStop, so a restarted stream
    // reports the old lux until a new reading arrives.
    private float lux = -1f;
    private boolean envOn = false;
    // Gravity and light events share this timestamp, and at 0 the first event is always sent.
    private long lastSend = 0;

    /** 端末の向き。GRAVITY から縦/横の snap 方向を求め、変化時に配信。 */
    private boolean tiltOn = false;
    // Empty until the first snap, and tiltStop does not clear it.
    private String tiltDir = "";
    private final SensorEventListener tiltLis = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            if (e.sensor.getType() != Sensor.TYPE_GRAVITY) return;
            // Example: values (2.0, 9.5, 1.0) give ay 9.5 > 2.0×1.4 = 2.8, so "port". Values (6,
            // 6) fall inside the 1.4 band, s is null and the old direction is kept.
            float ax = Math.abs(e.values[0]), ay = Math.abs(e.values[1]);
            if (ax < 3 && ay < 3) return; // 平置きは判定不能→維持
            String s = ay > ax * 1.4f ? "port" : (ax > ay * 1.4f ? "land" : null);
            // An event fires only when the snapped direction changes.
            if (s == null || s.equals(tiltDir)) return;
            tiltDir = s; // "port"=縦持ち / "land"=横持ち
            JSObject o = new JSObject(); o.put("dir", s);
            notifyListeners("tilt", o);
        }
        @Override public void onAccuracyChanged(Sensor s, int a) {}
    };

    // 歩数(Step Counter)。累計値を step イベントで配信する。
    private boolean stepOn = false;
    private long stepTotal = -1;
    private final SensorEventListener stepLis = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            if (e.sensor.getType() != Sensor.TYPE_STEP_COUNTER) return;
            // Stays -1 until the first sensor event; each event replaces it with the counter's
            // cumulative value.
            stepTotal = (long) e.values[0];
            JSObject o = new JSObject();
            o.put("total", stepTotal);
            notifyListeners("step", o);
        }
        @Override public void onAccuracyChanged(Sensor s, int a) {}
    };

    // 配信は ~200ms 間引き。pitch/roll は生値(degree)で返す。
    @PluginMethod
    public void envStart(PluginCall call) {
        // Fetched on first use and reused by the tilt and step methods.
        if (sm == null) sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (!envOn && sm != null) {
            Sensor a = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
            Sensor l = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (a != null) sm.registerListener(this, a, SensorManager.SENSOR_DELAY_UI);
            if (l != null) sm.registerListener(this, l, SensorManager.SENSOR_DELAY_UI);
            // envOn becomes true even when neither sensor exists, so later calls do not try to
            // register again.
            envOn = true;
        }
        JSObject out = new JSObject();
        // Reported on every call, independent of whether this call registered anything.
        out.put("hasLight", sm != null && sm.getDefaultSensor(Sensor.TYPE_LIGHT) != null);
        call.resolve(out);
    }

    @PluginMethod
    public void envStop(PluginCall call) {
        if (envOn && sm != null) {
            Sensor a = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
            Sensor l = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (a != null) sm.unregisterListener(this, a);
            if (l != null) sm.unregisterListener(this, l);
            envOn = false;
        }
        // After a restart, env events carry ok false until a new gravity reading arrives.
        gravSeen = false; // 重力未受信の状態へ戻す
        call.resolve();
    }

    /** 向き監視の開始/停止。`tilt` イベントで縦/横 snap の変化を配信。 */
    @PluginMethod
    public void tiltStart(PluginCall call) {
        if (sm == null) sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (!tiltOn && sm != null) {
            Sensor a = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (a != null) sm.registerListener(tiltLis, a, SensorManager.SENSOR_DELAY_NORMAL);
            // tiltOn becomes true even without a gravity sensor; in that case no tilt events ever
            // fire.
            tiltOn = true;
        }
        // Returns the current direction, which may be "" or left over from an earlier session.
        JSObject o = new JSObject(); o.put("dir", tiltDir); call.resolve(o);
    }

    @PluginMethod
    public void tiltStop(PluginCall call) {
        // Passing only the listener removes it from every sensor it was registered on.
        if (tiltOn && sm != null) { sm.unregisterListener(tiltLis); tiltOn = false; }
        call.resolve();
    }

    // ── 歩数センサ ───────────────────────────────────────────────
    private boolean hasStep() {
        // Besides checking for the sensor, this also initialises sm, which stepGo relies on.
        if (sm == null) sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    /** 歩数の監視開始(累計を step イベントで配信開始)。ANDROID 10+ は許可要求→承認後に開始。 */
    @PluginMethod
    public void stepStart(PluginCall call) {
        if (!hasStep()) {
            JSObject o = new JSObject(); o.put("ok", false); o.put("has", false);
            call.resolve(o); return;
        }
        // Only API 29 and above check the ACTIVITY_RECOGNITION runtime permission; older versions
        // start directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && getPermissionState("steps") != PermissionState.GRANTED) {
            // The call is held and finished in stepPerm once the user has answered.
            requestPermissionForAlias("steps", call, "stepPerm");
            return;
        }
        stepGo(call);
    }

    @PermissionCallback
    private void stepPerm(PluginCall call) {
        // A refusal resolves rather than rejects, with has true and denied true.
        if (getPermissionState("steps") != PermissionState.GRANTED) {
            JSObject o = new JSObject(); o.put("ok", false); o.put("has", true); o.put("denied", true);
            call.resolve(o); return;
        }
        stepGo(call);
    }

    private void stepGo(PluginCall call) {
        if (!stepOn && sm != null) {
            Sensor s = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (s != null) sm.registerListener(stepLis, s, SensorManager.SENSOR_DELAY_NORMAL);
            // stepOn becomes true even if registration did not happen, so later starts are
            // skipped.
            stepOn = true;
        }
        // total is -1 when no step event has arrived yet.
        JSObject o = new JSObject(); o.put("ok", true); o.put("has", true); o.put("total", stepTotal);
        call.resolve(o);
    }

    @PluginMethod
    public void stepStop(PluginCall call) {
        if (stepOn && sm != null) { sm.unregisterListener(stepLis); stepOn = false; }
        call.resolve();
    }

    /** 歩数センサの有無、監視状態、現在の累計歩数を返す。 */
    @PluginMethod
    public void stepGet(PluginCall call) {
        JSObject o = new JSObject();
        o.put("has", hasStep());
        o.put("on", stepOn);
        o.put("total", stepTotal);
        call.resolve(o);
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // Copies the first three values into grav for later pitch and roll computation.
            System.arraycopy(e.values, 0, grav, 0, 3);
            gravSeen = true;
        } else if (e.sensor.getType() == Sensor.TYPE_LIGHT) {
            lux = e.values[0];
        }
        long now = System.currentTimeMillis();
        // The limit covers both sensors together: a light reading within 200 ms of the last send
        // is stored and goes out with the next event that passes.
        if (now - lastSend < 200) return; // 200ms 間引き(イベント洪水回避)
        lastSend = now;
        JSObject o = new JSObject();
        o.put("lux", lux);
        if (gravSeen) {
            double gx = grav[0], gy = grav[1], gz = grav[2];
            // Example: gravity (0, 9.8, 0) gives pitch 0 and roll 0; lying face up (0, 0, 9.8)
            // gives pitch 90; x = 9.8 gives roll atan2(−9.8, 0) = −90.
            o.put("pitch", Math.toDegrees(Math.atan2(gz, gy)));                       // 前後
            o.put("roll", Math.toDegrees(Math.atan2(-gx, Math.sqrt(gy * gy + gz * gz)))); // 左右
            o.put("ok", true);
        } else {
            o.put("ok", false);
        }
        notifyListeners("env", o);
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {}

    @Override
    protected void handleOnDestroy() {
        // sm itself is kept; only the listeners are removed and the three flags cleared.
        if (sm != null) { sm.unregisterListener(this); sm.unregisterListener(tiltLis); sm.unregisterListener(stepLis); }
        envOn = tiltOn = stepOn = false;
        super.handleOnDestroy();
    }

    // 画素密度の報告。xdpi/ydpi を densityDpi→stableDpi の比で補正して返す。
    @PluginMethod
    public void metrics(PluginCall call) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float xdpi = dm.xdpi, ydpi = dm.ydpi;
        int stable = DisplayMetrics.DENSITY_DEVICE_STABLE;
        // If either density is 0 or less, the raw xdpi and ydpi are returned unchanged.
        if (stable > 0 && dm.densityDpi > 0) {
            // Example: stable 440 and densityDpi 480 give s ≈ 0.917, so an xdpi of 400 becomes
            // about 366.7.
            float s = stable / (float) dm.densityDpi;
            xdpi *= s; ydpi *= s;
        }
        JSObject out = new JSObject();
        out.put("xdpi", xdpi);            // 補正後(mm/px 算出用)
        out.put("ydpi", ydpi);
        out.put("rawXdpi", dm.xdpi);      // デバッグ用(補正前)
        out.put("density", dm.density);
        out.put("densityDpi", dm.densityDpi);
        out.put("stableDpi", stable);
        call.resolve(out);
    }

    /** 指定URLを既定のアプリで開く(開けるアプリが無ければ失敗を返す)。 */
    @PluginMethod
    public void openUrl(PluginCall call) {
        final String url = call.getString("url");
        // A missing or empty url is rejected with NO_URL before any intent is built.
        if (url == null || url.isEmpty()) { call.reject("NO_URL"); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // An ActivityNotFoundException when no app can handle the URL lands here, as does any
            // other exception, and both reject with NO_APP.
            call.reject("NO_APP", e);
        }
    }
}
