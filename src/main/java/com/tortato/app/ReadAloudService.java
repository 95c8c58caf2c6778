/*
 * Runs as a foreground service with a notification that shows the Reader's title, the paragraph
 * position and whether reading is playing or paused. onCreate registers a low-importance channel
 * on API 26 and above, then stores itself in the static running field. refresh reads that field to
 * repost the notification under the same id, and onDestroy clears it. Each notification is built
 * fresh from Reader.get, so the service keeps no reading state of its own.
 */
package com.tortato.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 朗读时的前台服务：通知栏显示在读什么、读到第几段、正在读还是已暂停。
 * 由 {@link Reader} 开始朗读时启动、停止时结束。
 */
public class ReadAloudService extends Service {

    static final String CHANNEL = "read_aloud";
    static final int NOTIFICATION_ID = 1;

    /** 正在运行的服务；没有运行时为 null。 */
    private static ReadAloudService running;

    /** 段落或状态变了：服务在运行就更新通知，否则什么也不做。 */
    static void refresh(Context ctx) {
        // Copied to a local so onDestroy clearing running cannot null the reference between the
        // check and the use.
        ReadAloudService s = running;
        if (s != null) ((NotificationManager) s.getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, s.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "朗读", NotificationManager.IMPORTANCE_LOW));
        }
        // Set only after the channel exists, so refresh never posts to a channel that has not been
        // created.
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same id that refresh reuses, so each update replaces this notification.
        startForeground(NOTIFICATION_ID, build());
        // Not sticky: if the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private Notification build() {
        Reader r = Reader.get(this);
        boolean playing = r.state() == Reader.State.PLAYING;
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return b.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(r.title().isEmpty() ? "朗读" : r.title())
                .setContentText((r.current() + 1) + "/" + r.count() + " 段 · " + (playing ? "正在朗读" : "已暂停"))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }
}
