/*
 * Runs a game download as a foreground service. It starts a worker thread, shows live progress in
 * a notification, and ends with a separate final notice. ACTION_START resets the shared static
 * state, takes a wake lock and launches GameDownload on the worker. The worker's listener writes
 * progress into that state, and the main-thread tick turns it into the notification once a second.
 * When the worker ends, it posts finish to the main thread, which removes the tick, releases the
 * wake lock and stops the service. ACTION_STOP sets the shared stop flag and calls abort, so the
 * worker ends through its exception path.
 */
package ru.lornetec.anomaly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadService extends Service {

    static final String ACTION_START = "ru.lornetec.anomaly.download.START";

    static final String ACTION_STOP = "ru.lornetec.anomaly.download.STOP";

    static final String EXTRA_LINK = "link";

    static final String EXTRA_DIR = "dir";

    /**
     * Static, so it outlives each service instance and other code in the package can read progress
     * from it. The worker writes it and the main thread reads it, which is why every field is
     * volatile.
     */
    static final State state = new State();

    private static final String CHANNEL = "download";

    /**
     * The final notice uses NOTIFY_ID + 1, so removing the foreground notification does not remove
     * that notice.
     */
    private static final int NOTIFY_ID = 7;

    /**
     * Shared with GameDownload. In the worker's catch it tells a user stop apart from a real
     * failure.
     */
    private final AtomicBoolean stop = new AtomicBoolean();

    private final Handler main = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Keeps rescheduling itself every 1 000 ms while the worker runs. Both finish and
            // onDestroy remove it.
            if (!state.running) return;
            notifyProgress();
            main.postDelayed(this, 1_000);
        }
    };

    private Thread worker;

    /**
     * Set on the worker thread and read on the main thread by ACTION_STOP, so it is volatile. It
     * is null before the download is built and after it ends.
     */
    private volatile GameDownload download;

    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();

        // Stop runs abort on its own thread, not on the main thread. If no worker exists, nothing
        // would call finish, so the service stops itself here. Otherwise the worker's own end path
        // calls finish.
        if (ACTION_STOP.equals(action)) {
            stop.set(true);
            GameDownload d = download;
            if (d != null) {
                new Thread(d::abort, "download-abort").start();
            }
            if (worker == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // A START that arrives while a worker is alive is ignored, so only one download runs at a
        // time.
        if (ACTION_START.equals(action) && worker == null) {
            String link = intent.getStringExtra(EXTRA_LINK);
            File dir = new File(intent.getStringExtra(EXTRA_DIR));

            createChannel();
            Notification first = build("Загрузка игры",
                    "Подготовка…", 0, 0, true);
            // The three-argument startForeground with the data-sync type is only called from API
            // 29 up.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFY_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFY_ID, first);
            }

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "stalker:download");
            // The lock times out on its own after 8 hours (8 × 60 × 60 × 1000 ms). finish and
            // onDestroy also release it if it is still held.
            wakeLock.acquire(8 * 60 * 60 * 1000L);

            // Clears the previous run's results before the tick starts, so the notification never
            // shows stale numbers.
            stop.set(false);
            state.running = true;
            state.finished = false;
            state.error = null;
            state.status = "Проверяю ссылку…";
            state.speed = 0;
            state.total = 0;
            state.done = 0;
            state.file = "";

            SharedPreferences prefs = getSharedPreferences("launcher", MODE_PRIVATE);

            main.post(tick);
            worker = new Thread(() -> {
                // Holds the time and the done count of the last speed sample. It is an array so
                // the listener can update it.
                long[] sample = {System.currentTimeMillis(), 0};

                GameDownload.Listener listener = new GameDownload.Listener() {
                    @Override
                    public void onStatus(String status) {
                        state.status = status;
                    }

                    @Override
                    public void onProgress(String file, long done, long total) {
                        long now = System.currentTimeMillis();
                        // Speed is sampled once at least a second has passed since the last
                        // sample. Example: the last sample is 2 200 000 bytes, and 1 100 ms later
                        // done is 4 400 000. That gives 2 200 000 × 1000 / 1100 = 2 000 000 B/s.
                        // While the previous sample count is still 0, or if done goes backwards,
                        // the old speed is kept and only the sample moves.
                        if (now - sample[0] >= 1_000) {
                            long bytes = done - sample[1];
                            state.speed = (bytes < 0 || sample[1] <= 0)
                                    ? state.speed
                                    : bytes * 1000 / (now - sample[0]);
                            sample[0] = now;
                            sample[1] = done;
                        }
                        state.file = file;
                        state.done = done;
                        state.total = total;
                        state.status = "Загрузка " + file;
                    }
                };

                // It stays null when the user stopped the download, so finish posts no final
                // notice in that case.
                String ending = null;
                try {
                    download = new GameDownload(dir, link, prefs, listener, stop);
                    download.run();

                    // The game directory is saved only after run returns without throwing.
                    prefs.edit().putString("game_dir", dir.getAbsolutePath()).apply();
                    state.finished = true;
                    state.status = "Игра загружена — можно играть";
                    ending = state.status;
                } catch (Exception e) {
                    if (stop.get()) {
                        state.status = "Загрузка остановлена. "
                                + "«Скачать» продолжит с того же места.";
                    } else {
                        state.error = e.getMessage() == null ? e.toString() : e.getMessage();
                        state.status = "";
                        ending = "Ошибка: " + state.error;
                    }
                } finally {
                    download = null;
                    state.running = false;
                    state.speed = 0;
                }

                String message = ending;
                // finish touches the notifications and the worker field, so it is posted to the
                // main thread instead of being called from the worker.
                main.post(() -> finish(message));
            }, "game-download");
            worker.start();
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    private void finish(String message) {
        main.removeCallbacks(tick);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();

        // Removes the ongoing progress notification. The final message goes out under a different
        // id, so it stays visible and can be cancelled by tapping it.
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (message != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFY_ID + 1, build("S.T.A.L.K.E.R.", message, 0, 0, false));
        }
        worker = null;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Sets the shared stop flag, but does not call abort on a running download.
        stop.set(true);
        main.removeCallbacks(tick);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }

    private void notifyProgress() {
        String text = state.status;
        int max = 0, now = 0;
        // Without a known total, the plain status is shown with an indeterminate bar. Otherwise
        // the bar is in per-mille: 250 of 1 000 bytes gives 250.
        if (state.total > 0) {
            max = 1000;
            now = (int) Math.min(1000, state.done * 1000 / state.total);
            text = describe(state);
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                NOTIFY_ID, build("Загрузка игры", text, max, now, true));
    }

    /**
     * Copies each volatile field once, so one string is built from a single set of values.
     * Example: file a.db, 1.5e9 of 4e9 bytes at 5e6 B/s gives "a.db  ·  1,5 из 4,0 ГБ  ·  5,0 МБ/с
     * ·  осталось 8 мин", since (4e9 − 1.5e9) / 5e6 = 500 s.
     */
    static String describe(State s) {
        long done = s.done;
        long total = s.total;
        long speed = s.speed;
        String file = s.file;

        StringBuilder sb = new StringBuilder();
        if (file != null && !file.isEmpty()) sb.append(file).append("  ·  ");
        sb.append(gb(done));
        if (total > 0) sb.append(" из ").append(gb(total));
        sb.append(" ГБ");
        if (speed > 0) {
            sb.append("  ·  ").append(String.format(Locale.ROOT, "%.1f", speed / 1e6).replace('.', ','))
                    .append(" МБ/с");
            // The time left is only computed when speed is positive, so the division never divides
            // by zero.
            if (total > done) {
                long left = (total - done) / speed;
                sb.append("  ·  осталось ").append(left >= 3600
                        ? (left / 3600) + " ч " + (left % 3600 / 60) + " мин"
                        : left >= 60 ? (left / 60) + " мин" : left + " с");
            }
        }
        return sb.toString();
    }

    private static String gb(long bytes) {
        // Locale.ROOT fixes the decimal point, and it is then swapped for a comma. So 1 500 000
        // 000 bytes prints as "1,5".
        return String.format(Locale.ROOT, "%.1f", bytes / 1e9).replace('.', ',');
    }

    private void createChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Загрузка игры",
                NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Ongoing notifications get the download icon, a determinate bar when max > 0 or an
     * indeterminate bar otherwise, and a stop button. The final notice has none of these and
     * cancels itself when tapped.
     */
    private Notification build(String title, String text, int max, int now,
            boolean ongoing) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(ongoing ? android.R.drawable.stat_sys_download
                        : android.R.drawable.stat_sys_download_done)
                .setContentIntent(open)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setAutoCancel(!ongoing);
        if (ongoing) {
            if (max > 0) b.setProgress(max, now, false);
            else b.setProgress(0, 0, true);

            // Request code 1 keeps this PendingIntent apart from the request-code-0 intent that
            // opens the launcher.
            PendingIntent stop = PendingIntent.getService(this, 1,
                    new Intent(this, DownloadService.class).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null, "Остановить", stop).build());
        }
        return b.build();
    }

    /** Состояние загрузки. */
    static final class State {
        volatile boolean running;
        volatile boolean finished;
        volatile String status = "";
        volatile String error;
        volatile long speed, total, done;
        volatile String file = "";
    }
}
