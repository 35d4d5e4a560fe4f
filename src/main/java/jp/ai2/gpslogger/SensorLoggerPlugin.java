/*
 * Records linear acceleration, gravity and gyroscope readings to an appended CSV file and emits no
 * events. start stores the target path and settings, registers the sensors, takes a partial wake
 * lock, and opens the file through fileFor to write the header. Each sensor event updates the
 * latest three-axis snapshot. When the logger is running, not paused and the interval has passed,
 * it appends one row. The writer is flushed every 32 rows and on shutdown. onSensorChanged,
 * shutdown and fileFor synchronize on the plugin instance, so closing the file cannot interleave
 * with a row being written.
 */
package jp.ai2.gpslogger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * センサー連続記録プラグイン（フォアグラウンド・サービスなし）。
 * 加速度・重力・ジャイロを受け取り、記録周期ごとに 1 行を CSV に追記する。
 * 32 行ごとにフラッシュする。
 *
 *  - start({dir, name, intervalMs, paused}) : 記録開始。dir/name がファイルパス。
 *      画面を閉じてもセンサ値が送られてくるよう、
 *      PowerManager パーシャル・ウェイクロックを保持する。
 *  - setPaused({paused}) / stop() / status()
 *  - イベントは無し（記録は黙ってやる）
 */
@CapacitorPlugin(name = "SensorLogger")
public class SensorLoggerPlugin extends Plugin implements SensorEventListener {

    private SensorManager sm;
    private PowerManager.WakeLock wake;
    private BufferedWriter out;
    /**
     * Set by start before any file access; fileFor reads them only when no writer is open.
     */
    private String dir = null, fileName = null;
    /**
     * Minimum spacing between rows in ms, replaced on each start call.
     */
    private long intervalMs = 100;
    private long lastWrite = 0;
    /**
     * paused starts true, so rows are written only after start or setPaused passes paused=false.
     */
    private boolean running = false, paused = true;
    /**
     * received counts every accepted sensor event and written counts every appended row; both
     * reset only on a fresh start.
     */
    private long received = 0, written = 0;

    // 最新値（センサ周期はバラつくのでバッファに覚えておき、記録タイミングで書く）
    private final float[] acc = new float[3];
    /**
     * The arrays start at zero and an absent sensor never overwrites its slot, so a missing
     * accelerometer or gravity sensor leaves zero columns.
     */
    private final float[] grav = new float[3];
    private final float[] gyro = new float[3];

    @PluginMethod
    public void start(PluginCall call) {
        String d = call.getString("dir"), n = call.getString("name");
        if (d == null || d.isEmpty()) { call.reject("dir が指定されていません"); return; }
        if (n == null || n.isEmpty()) { call.reject("name が指定されていません"); return; }
        // Parameters are stored before the running check, so start while already running updates
        // the interval and pause state and returns status without touching the open writer.
        dir = d; fileName = n;
        intervalMs = call.getInt("intervalMs", 100);
        paused = call.getBoolean("paused", true);
        if (running) { call.resolve(status()); return; }

        sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) { call.reject("センサーが使えません"); return; }
        Sensor sAcc = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor sGrav = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        Sensor sGyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Only the gyroscope is required; acceleration and gravity are registered when present.
        if (sGyro == null) { call.reject("この端末にはジャイロがありません"); return; }
        int rate = SensorManager.SENSOR_DELAY_GAME; // おおよそ 20ms 周期
        if (sAcc != null) sm.registerListener(this, sAcc, rate);
        if (sGrav != null) sm.registerListener(this, sGrav, rate);
        sm.registerListener(this, sGyro, rate);

        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gpslogger:SensorLogger");
            // The lock is not reference-counted and acquire has no timeout, so it is held until
            // the single release in shutdown; any failure here is ignored and recording continues
            // without the lock.
            wake.setReferenceCounted(false); wake.acquire();
        } catch (Exception ignore) {}

        // running is set before the file is opened; on failure shutdown resets it and removes the
        // listeners and wake lock just taken.
        running = true;
        received = 0; written = 0;
        // 起動直後にファイルを開いてヘッダを書いておく（権限問題を早く出す）
        BufferedWriter w = fileFor(System.currentTimeMillis());
        if (w == null) {
            Log.e("SensorLogger", "ファイルを開けませんでした: " + d);
            call.reject("ファイルを開けませんでした: " + d);
            shutdown();
            return;
        }
        // Flushing writes the header out at once instead of waiting for the 32-row flush.
        try { w.flush(); } catch (Exception ignore) {}
        Log.i("SensorLogger", "開始しました dir=" + d);
        call.resolve(status());
    }

    @PluginMethod
    public void setPaused(PluginCall call) {
        // Only the flag changes; a paused logger keeps receiving and counting events but writes
        // nothing.
        paused = call.getBoolean("paused", true);
        call.resolve(status());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        shutdown();
        call.resolve(status());
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status());
    }

    private JSObject status() {
        JSObject r = new JSObject();
        r.put("running", running);
        r.put("paused", paused);
        r.put("received", received);
        r.put("written", written);
        return r;
    }

    private synchronized void shutdown() {
        // running goes false first, and because shutdown holds the same lock as onSensorChanged,
        // no row is in progress while the file closes.
        running = false;
        if (sm != null) { try { sm.unregisterListener(this); } catch (Exception ignore) {} }
        closeFile();
        if (wake != null && wake.isHeld()) { try { wake.release(); } catch (Exception ignore) {} }
        // Cleared so a later start creates a new wake lock.
        wake = null;
    }

    @Override
    protected void handleOnDestroy() { shutdown(); super.handleOnDestroy(); }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Converts rad/s to deg/s, e.g. 1 rad/s ≈ 57.296 deg/s.
     */
    private static final double TO_DEG = 180.0 / Math.PI;

    // センサ周期はデバイス・電池状態でばらつくので、受け取ったら最新値を覚え、
    // 記録周期になったときに 1 行だけ書く（最新スナップショット方式）。
    // ジャイロは rad/s なので、ここで deg/s に変換する
    @Override
    public synchronized void onSensorChanged(SensorEvent e) {
        switch (e.sensor.getType()) {
            case Sensor.TYPE_LINEAR_ACCELERATION: System.arraycopy(e.values, 0, acc, 0, 3); break;
            case Sensor.TYPE_GRAVITY: System.arraycopy(e.values, 0, grav, 0, 3); break;
            case Sensor.TYPE_GYROSCOPE: System.arraycopy(e.values, 0, gyro, 0, 3); break;
            // Events of any other sensor type return before being counted.
            default: return;
        }
        received++;
        // 1000 件ごとに受信状況を1行（logcat の SensorLogger）。無反応時の診断用
        if (received % 1000 == 0) Log.i("SensorLogger", "received=" + received + " written=" + written + " paused=" + paused);
        // The counter and log line run even when stopped or paused, so received shows whether
        // events still arrive.
        if (!running || paused) return;
        long now = System.currentTimeMillis();
        // 前回の書き込みから記録周期（5ms の余裕つき）が経つまでは捨てる
        if (now - lastWrite < intervalMs - 5) return;
        // With intervalMs 100 a row is written once 95 ms have passed, so events about 20 ms apart
        // give roughly one row per 100 ms. lastWrite starts at 0, so the first eligible event
        // writes. The timer is reset before the write, so a skipped or failed row still counts as
        // written for spacing.
        lastWrite = now;
        try {
            // Usually returns the writer opened at start; null skips the row.
            BufferedWriter w = fileFor(now);
            if (w == null) return;
            StringBuilder sb = new StringBuilder();
            // Columns follow HEADER: time, linear acceleration, gravity, then the gyroscope
            // converted to deg/s.
            sb.append(now).append(',')
              .append(round3(acc[0])).append(',').append(round3(acc[1])).append(',').append(round3(acc[2])).append(',')
              .append(round3(grav[0])).append(',').append(round3(grav[1])).append(',').append(round3(grav[2])).append(',')
              .append(round3(gyro[0] * TO_DEG)).append(',').append(round3(gyro[1] * TO_DEG)).append(',').append(round3(gyro[2] * TO_DEG))
              .append('\n');
            w.write(sb.toString());
            written++;
            // written & 0x1F is 0 every 32 rows (32, 64, …), so up to 31 buffered rows reach the
            // file only at the next flush or closeFile.
            if ((written & 0x1F) == 0) w.flush();
        } catch (Exception ex) { Log.e("SensorLogger", "書き込みに失敗: " + ex); }
    }

    /**
     * Rounds to three decimals, e.g. 1.23456 → 1234.56 → 1235 → 1.235.
     */
    private static String round3(double v) { return String.valueOf(Math.round(v * 1000.0) / 1000.0); }

    private synchronized BufferedWriter fileFor(long now) {
        // The open writer is reused for every row, and the now argument does not select a file.
        if (out != null) return out;
        try {
            File d = new File(dir);
            if (!d.exists()) d.mkdirs();
            File f = new File(d, fileName);
            // A missing or empty file gets the header; a non-empty one is appended to without a
            // second header, so restarting on the same name continues the same CSV.
            boolean isNew = !f.exists() || f.length() == 0;
            out = new BufferedWriter(new FileWriter(f, true));
            if (isNew) out.write(HEADER);
        } catch (Exception e) {
            Log.e("SensorLogger", "ファイルを開けません: " + e);
            // A failure leaves out null, so the next call tries to open the file again.
            out = null;
        }
        return out;
    }

    private void closeFile() {
        // Flushes before closing and ignores errors; out is cleared either way so that fileFor
        // reopens next time.
        if (out != null) { try { out.flush(); out.close(); } catch (Exception ignore) {} }
        out = null;
    }

    /**
     * Ten columns: epoch ms, linear acceleration ax..az, gravity gx..gz, and gyroscope rx..rz in
     * deg/s.
     */
    private static final String HEADER = "epoch_ms,ax,ay,az,gx,gy,gz,rx_deg_s,ry_deg_s,rz_deg_s\n";
}
