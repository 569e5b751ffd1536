/*
 * Samples process memory, device memory, thermal, battery and power-save state and appends each
 * sample as one text line to a file. A low-priority daemon thread samples every PERIOD_MS, and
 * sampleAsync adds one-off samples from short-lived threads. start must run first: it sets the
 * shared file and app fields, recreates the file with a header row and launches the loop, and
 * until then sample and sampleAsync do nothing. stop sets a volatile flag and interrupts the loop
 * thread, and sample is synchronized so periodic and one-off lines never interleave.
 */
package ru.lornetec.anomaly;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

/**
 * Телеметрия памяти и состояния.
 *
 * Раз в 30 секунд пишет в файл telemetry.txt строку: PSS по компонентам
 * + доступная память системы + температура + батарея + режим
 * энергосбережения. Метод sampleAsync(reason) делает внеочередной снимок.
 */
final class Telemetry {

    private static final long PERIOD_MS = 30_000;
    /**
     * Captured once at class initialization, so the first column of each line counts seconds from
     * then, not from boot.
     */
    private static final long start = SystemClock.uptimeMillis();
    /**
     * Volatile so the loop thread sees a write made by stop() on another thread; start resets it
     * so the loop can run again.
     */
    private static volatile boolean stop;
    private static Thread thread;
    private static File file;
    private static Context app;

    private Telemetry() {}

    static void start(Context context, File dir) {
        app = context.getApplicationContext();
        file = new File(dir, "telemetry.txt");
        // The result of delete is ignored: if the file is absent or cannot be removed, the writes
        // below simply append.
        file.delete();   // каждый запуск — свежий файл
        write("# t  | pss native gfx code java other swap MB | avail threshold low | therm bat°C % chg save | why");
        stop = false;
        thread = new Thread(() -> {
            while (!stop) {
                sample("tick");
                try {
                    Thread.sleep(PERIOD_MS);
                } catch (InterruptedException e) {
                    // stop() interrupts the thread, so leaving here ends the loop at once instead
                    // of after up to 30 seconds of sleep.
                    break;
                }
            }
        }, "telemetry");
        thread.setPriority(Thread.MIN_PRIORITY);
        // As a daemon this thread never keeps the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    static void stop() {
        stop = true;
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * Снимок прямо сейчас, в отдельном потоке. reason попадёт в
     * последнюю колонку файла.
     */
    static void sampleAsync(String reason) {
        if (file == null) {
            return;   // телеметрия ещё не запущена
        }
        Thread t = new Thread(() -> sample(reason), "telemetry-now");
        t.setDaemon(true);
        t.start();
    }

    private static synchronized void sample(String reason) {
        if (file == null || app == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        // Example: 12345 ms after class load gives "   12.3 | ", and Locale.ROOT keeps a dot as
        // the decimal separator whatever the device locale.
        line.append(String.format(Locale.ROOT, "%7.1f | ", (SystemClock.uptimeMillis() - start) / 1000.0));

        // память процесса по компонентам, МБ
        try {
            // Each group has its own catch, so one failure still leaves the other groups on the
            // line; here a single error replaces all seven memory columns.
            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);
            line.append(memoryMb(mi, "summary.total-pss")).append(' ');
            line.append(memoryMb(mi, "summary.native-heap")).append(' ');
            line.append(memoryMb(mi, "summary.graphics")).append(' ');
            line.append(memoryMb(mi, "summary.code")).append(' ');
            line.append(memoryMb(mi, "summary.java-heap")).append(' ');
            line.append(memoryMb(mi, "summary.private-other")).append(' ');
            line.append(memoryMb(mi, "summary.total-swap"));
        } catch (Throwable t) {
            line.append("meminfo-error");
        }

        // доступная память устройства
        line.append(" | ");
        try {
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Shifting by 20 turns bytes into whole MiB, e.g. 3221225472 >> 20 = 3072.
            line.append(mi.availMem >> 20).append(' ').append(mi.threshold >> 20).append(' ');
            line.append(mi.lowMemory ? "LOW" : "ok");
        } catch (Throwable t) {
            line.append('-');
        }

        // температура, батарея, энергосбережение
        line.append(" | ");
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            // Thermal status exists only from API 29; older devices log -1.
            line.append(Build.VERSION.SDK_INT >= 29 ? pm.getCurrentThermalStatus() : -1);
            // A null receiver only returns the current sticky battery broadcast without
            // registering anything; if it is null the three battery columns are left out, so the
            // column count can vary.
            Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Temperature arrives in tenths of a degree: 312 becomes 31.2.
                line.append(' ').append(battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);
                // Example: level 45 of scale 50 gives 90 percent; a zero or negative scale logs
                // the raw level.
                line.append(' ').append(scale > 0 ? level * 100 / scale : level);
                line.append(' ').append(battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? "chg" : "bat");
            }
            line.append(' ').append(pm.isPowerSaveMode() ? "SAVE" : "-");
        } catch (Throwable t) {
            line.append('-');
        }
        line.append(" | ").append(reason);
        write(line.toString());
    }

    private static String memoryMb(Debug.MemoryInfo mi, String key) {
        // Values are kilobyte strings, and dividing by 1024 truncates: 153600 gives 150, anything
        // under 1024 gives 0. A missing key or an unparsable value becomes "-".
        String kb = mi.getMemoryStat(key);
        if (kb == null) {
            return "-";
        }
        try {
            return Long.toString(Long.parseLong(kb.trim()) / 1024);
        } catch (NumberFormatException e) {
            return "-";
        }
    }

    private static void write(String line) {
        // Opens in append mode and closes after each line, so every written line is on disk even
        // if the process dies soon after; any failure silently drops just that line.
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(line);
            w.write('\n');
        } catch (Exception e) {
            // телеметрия не критична
        }
    }
}
