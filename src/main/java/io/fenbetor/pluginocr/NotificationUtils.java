package io.fenbetor.pluginocr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.util.Pair;

/**
 * 截屏前台服务的通知：建立通知渠道，返回 (通知 id, 常驻通知)。
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "screen_capture";
    private static final int NOTIFICATION_ID = 1001;

    public static Pair<Integer, Notification> getNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "屏幕截图", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle("屏幕截图服务运行中")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build();
        return new Pair<>(NOTIFICATION_ID, notification);
    }
}
