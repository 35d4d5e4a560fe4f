/*
 * Turns rotation-vector sensor events into a true-north heading and streams it to JavaScript as
 * "heading" events. start registers this object as the sensor listener, and stop or
 * handleOnDestroy unregister it. setLocation only changes the declination that every later event
 * adds. onSensorChanged derives the azimuth, remapping axes when the device stands upright, and
 * smooths it with a sine/cosine exponential filter held in sx and sy. It sends at most one event
 * per 40 ms.
 */
package jp.ai2.gpslogger;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 電子羅針盤プラグイン。
 *
 * 端末の回転姿勢（Rotation Vector センサ）から画面が指す方位 0〜360° を出す。
 * - 端末を寝かせる／立てるに依らず方位を出す
 *
 * - start()/stop() : センサ購読の開始／停止
 * - setLocation({lat, lon, alt}) : 偏角を計算して補正に使う（任意）
 * - イベント "heading" : {deg, raw, acc, declination, pitch}。約 25 件/秒に間引き。
 *   deg は地理北基準の指す方位（低域フィルタ済み）。raw はフィルタ前の瞬間値。
 */
@CapacitorPlugin(name = "Heading")
public class HeadingPlugin extends Plugin implements SensorEventListener {

    private SensorManager sm;
    private Sensor rot;
    /**
     * These are reused buffers, so no arrays are allocated per event: rm holds the rotation
     * matrix, rm2 its remapped form for upright use, and ori holds azimuth, pitch and roll in
     * radians.
     */
    private final float[] rm = new float[9];
    private final float[] rm2 = new float[9];
    private final float[] ori = new float[3];
    /**
     * Declination in degrees added to the magnetic azimuth; it stays 0 until setLocation succeeds,
     * so headings are magnetic until then.
     */
    private float decl = 0f;
    /**
     * Last accuracy reported by onAccuracyChanged and sent as acc; -1 means none has been reported
     * yet.
     */
    private int magAcc = -1;
    /**
     * Starting at 0 lets the first event through the 40 ms throttle.
     */
    private long lastSend = 0;
    // 円平均（ベクトル）の低域フィルタ。角度を直接平均すると 359→1 で跳ねるので
    // sin/cos を別々に EMA で滑らかにしてから atan2 で角度に戻す
    private double sx = 0, sy = 0;
    private boolean started = false;

    @PluginMethod
    public void start(PluginCall call) {
        // A repeated start resolves without registering the listener a second time.
        if (started) { call.resolve(); return; }
        sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) { call.reject("センサーを使えません", "NO_SENSOR"); return; }
        rot = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rot == null) {
            // 回転ベクトルが無い端末では地磁気回転ベクトルで代用する
            rot = sm.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        }
        if (rot == null) { call.reject("この端末には方位を出す仕組みがありません", "NO_ROTATION"); return; }
        sm.registerListener(this, rot, SensorManager.SENSOR_DELAY_GAME);
        started = true;
        // Zeroing the filter makes the first sample set the output exactly: sx = 0.25·cos a and sy
        // = 0.25·sin a, and atan2 returns a whatever the 0.25 scale is.
        sx = sy = 0;
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Unregisters only after a successful start; stop before start just resolves.
        if (sm != null && started) sm.unregisterListener(this);
        started = false;
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() { if (sm != null) sm.unregisterListener(this); started = false; super.handleOnDestroy(); }

    @PluginMethod
    public void setLocation(PluginCall call) {
        Double lat = call.getDouble("lat"), lon = call.getDouble("lon"), alt = call.getDouble("alt");
        if (lat == null || lon == null) { call.reject("lat と lon が要ります"); return; }
        // Declination depends on place and time, so the current clock is used; altitude defaults
        // to 0 when alt is missing.
        GeomagneticField gmf = new GeomagneticField(lat.floatValue(), lon.floatValue(),
                alt == null ? 0f : alt.floatValue(), System.currentTimeMillis());
        decl = gmf.getDeclination();
        JSObject r = new JSObject(); r.put("declination", decl);
        call.resolve(r);
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        SensorManager.getRotationMatrixFromVector(rm, e.values);
        SensorManager.getOrientation(rm, ori);            // [0]=方位(地磁基準), [1]=ピッチ(俯仰)
        // Pitch is read before any remap, so the emitted pitch always describes the unremapped
        // pose.
        float pitch = (float) Math.toDegrees(ori[1]);
        // ほぼ床置き（|pitch|≦45°）: 方位はそのまま使う
        // 立てたとき: Y と Z を入れ替えて「画面が指す水平方向」の方位を取り出す
        if (Math.abs(pitch) > 45f) {
            // Near ±90° pitch the flat azimuth becomes unstable, so the axes are remapped to make
            // the azimuth follow the device Z axis, which is perpendicular to the screen, instead
            // of the Y axis that points almost vertically when the device stands.
            SensorManager.remapCoordinateSystem(rm, SensorManager.AXIS_X, SensorManager.AXIS_Z, rm2);
            SensorManager.getOrientation(rm2, ori);
        }
        double azMag = Math.toDegrees(ori[0]);            // 地磁北基準（−180〜180）
        // Adding decl can push geo outside −180..180, e.g. −178 + (−7) = −185, which is why raw is
        // wrapped below.
        double geo = azMag + decl;                        // 地理北（真北）基準
        // 円のベクトル平均で滑らかに（0°/360°境界でも滑らか）
        double a = Math.toRadians(geo);
        final double k = 0.25;                            // 大きいほど追従が速くカクつく
        // Each sample moves the filter a quarter of the way, so after 4 samples an old value keeps
        // 0.75^4 ≈ 32% weight; the filter runs on every event, including ones that are not sent.
        sx = sx * (1 - k) + Math.cos(a) * k;
        sy = sy * (1 - k) + Math.sin(a) * k;
        // atan2 returns −180..180, and adding 360 then taking % 360 maps that to 0..360, e.g. −90
        // → 270.
        double smoothed = (Math.toDegrees(Math.atan2(sy, sx)) + 360) % 360;

        long now = System.currentTimeMillis();
        // Dropped events have already updated the filter, so throttling does not change the
        // smoothing.
        if (now - lastSend < 40) return;                  // 約 25 件/秒に間引き
        lastSend = now;
        JSObject r = new JSObject();
        r.put("deg", smoothed);
        // The double modulo handles negatives: −10 % 360 = −10, then +360 = 350, then % 360 = 350.
        r.put("raw", (geo % 360 + 360) % 360);            // フィルタ前・瞬間値（0-360）
        r.put("acc", magAcc);
        r.put("declination", decl);
        r.put("pitch", pitch);
        notifyListeners("heading", r);
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) { magAcc = accuracy; }
}
