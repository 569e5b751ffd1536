package ru.lornetec.anomaly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Служба переднего плана на время отряда: с её уведомлением система не выгружает процесс игры, пока
 * игрок свернул её или погас экран, и туннель отряда не рвётся. Живёт в процессе игры.
 */
public final class CoopKeepAlive extends Service {

    private static final String CHANNEL = "coop";

    /**
     * From API 26, a service started this way must call startForeground() soon after.
     * onStartCommand() does so on every start.
     */
    static void start(Context c, boolean host) {
        Intent i = new Intent(c, CoopKeepAlive.class).putExtra("host", host);
        if (Build.VERSION.SDK_INT >= 26) {
            c.startForegroundService(i);
        } else {
            c.startService(i);
        }
    }

    /** Можно звать и без start(): остановка незапущенной службы ничего не делает. */
    static void stop(Context c) {
        c.stopService(new Intent(c, CoopKeepAlive.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent reads as a squad member, not the leader.
        boolean host = intent != null && intent.getBooleanExtra("host", false);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists with the same values changes nothing, so this
            // repeats on every start.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, Lang.t("Отряд"), NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
        }
        Notification n = b.setSmallIcon(R.drawable.an_logo)
                .setContentTitle(Lang.t(host ? "Вы командир отряда" : "Вы в отряде"))
                .setContentText(Lang.t("Игра держит связь с отрядом"))
                .setOngoing(true)
                .build();
        // The overload taking a service type exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, n);
        }
        // If the system kills the process, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
