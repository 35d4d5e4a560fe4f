/*
 * Hosts the Capacitor bridge and registers four plugins before the WebView starts. Static flags
 * shared in the process decide two things: whether leaving the app enters picture-in-picture, and
 * whether destruction during recording posts a "recording stopped" notification. onResume removes
 * that notification again, and PiP enter and exit changes are forwarded to SysPlugin.notifyPip.
 */
package jp.ai2.gpslogger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;

import com.getcapacitor.BridgeActivity;

/**
 * メイン Activity。
 * センサー・位置などのプラグインをこの Activity に登録する。
 */
public class MainActivity extends BridgeActivity {

    // ─── 共有状態（同じプロセス内の static）────
    //   pipEnabled   … true のとき画面外へ出ると小窓（PiP）に入れる
    //   recording    … 記録中なら true
    //   pipMoving    … true のときだけ小窓に入る
    static boolean pipEnabled = false;
    /**
     * These are static so plugin code can set them without the activity instance; volatile makes a
     * write from another thread visible when onUserLeaveHint and onDestroy read them.
     */
    static volatile boolean recording = false;
    static volatile boolean pipMoving = false;

    /**
     * postStopped posts and onResume cancels under the same ID_STOPPED, so changing the id in only
     * one place leaves the notice stuck.
     */
    private static final String CH_STOPPED = "rec_stopped";
    private static final int ID_STOPPED = 7301;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 先にプラグインを登録してから super.onCreate（WebView 初期化）を呼ぶ
        registerPlugin(SensorLoggerPlugin.class);
        registerPlugin(PlaceNamePlugin.class);
        registerPlugin(SysPlugin.class);
        registerPlugin(HeadingPlugin.class);
        super.onCreate(savedInstanceState);
    }

    // ★ 画面外へ出る／他アプリへ移るとき（Android 8.0 以上のみ PiP）：
    //   - pipEnabled と pipMoving が両方 true の時だけ入る
    //   - 入り口のジオメトリ：
    //     • アスペクト比 4:3
    //     • 幅 55%・16:9
    //     • Y を画面高の42%
    //     • X を中央寄せ
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!pipEnabled) return;
        if (!pipMoving) return;
        // PictureInPictureParams needs API 26, so older versions return without entering.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            PictureInPictureParams.Builder b =
                    new PictureInPictureParams.Builder()
                            .setAspectRatio(new Rational(4, 3));
            // 開始ジオメトリ：中央寄せ・55%幅・16:9・Y=42%
            try {
                // If measuring throws, only the source hint is lost; the inner catch still lets
                // PiP start with the 4:3 ratio alone.
                Rect visible = new Rect();
                getWindow().getDecorView().getGlobalVisibleRect(visible);
                int fw = visible.width();
                int fh = visible.height();
                // For a 1080×2340 visible area: w = 594, h = 594·9/16 = 334, l = (1080−594)/2 =
                // 243 and t = (int)(2340·0.42) = 982, giving Rect(243, 982, 837, 1316).
                int w = (int) (fw * 0.55);
                int h = w * 9 / 16;
                int l = (fw - w) / 2;
                int t = (int) (fh * 0.42);
                b.setSourceRectHint(new Rect(l, t, l + w, t + h));
            } catch (Exception ignore) {}
            // The outer catch swallows any exception from entering PiP, so leaving the app
            // proceeds normally.
            enterPictureInPictureMode(b.build());
        } catch (Exception ignore) {}
    }

    // ★ 戻ってきたら「記録が止まっています」通知を消す
    @Override
    public void onResume() {
        super.onResume();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling an id with no posted notification does nothing, so this can run on every
            // resume.
            if (nm != null) nm.cancel(ID_STOPPED);
        } catch (Exception ignore) {}
    }

    // 記録中に破棄されたら「記録が止まっている」と通知する
    @Override
    public void onDestroy() {
        // Checked before super.onDestroy; a notice is posted only when recording is true.
        if (recording) postStopped();
        super.onDestroy();
    }

    private void postStopped() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a channel is required; creating it again with the same id on later
                // calls does not add a second channel.
                NotificationChannel ch = new NotificationChannel(CH_STOPPED, "記録の中断",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("記録中にアプリが閉じられたときに知らせます");
                nm.createNotificationChannel(ch);
                b = new Notification.Builder(this, CH_STOPPED);
            } else {
                b = new Notification.Builder(this);
            }
            Intent open = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TOP reopens MainActivity and drops any activities above it in
            // its task.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Auto-cancel removes the notice when it is tapped, and onResume also removes it when
            // the user returns another way.
            b.setSmallIcon(R.drawable.ic_stat_rec)
             .setContentTitle("記録が止まっています")
             .setContentText("タップすると、同じ記録の続きから再開します")
             .setContentIntent(pi)
             .setAutoCancel(true)
             .setCategory(Notification.CATEGORY_STATUS);
            nm.notify(ID_STOPPED, b.build());
        } catch (Exception ignore) {}
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // 小窓の出入りを JS に伝える
        SysPlugin.notifyPip(isInPictureInPictureMode);
    }
}
