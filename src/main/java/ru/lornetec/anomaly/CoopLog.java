/*
 * Gathers a co-op session's diagnostic text and sends it in numbered JSON chunks. ev appends
 * timestamped lines to an in-memory tunnel buffer. A daemon thread started by start periodically
 * calls chunk, which empties that buffer, reads the unread part of the engine, activity and perf
 * logs from remembered byte offsets, and adds device, network and relay-latency status. Chunks
 * that fail to post are written as chunk-*.json files in files/coop-logs, and active.json keeps
 * the session identity, seq and offsets after each chunk. finish stops the thread and sends a last
 * chunk, while recover on a later launch turns a leftover active.json into a final chunk and
 * resends stored chunks.
 */
package ru.lornetec.anomaly;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Собирает логи кооперативного сеанса и отправляет их кусками через SocialApi. Неотправленные куски и
 * состояние текущего сеанса хранятся в files/coop-logs, чтобы recover() мог дослать их позже.
 */
final class CoopLog {

    /**
     * Byte limits per chunk: ENGINE_CHUNK for the engine .log excerpt, SIDE_CHUNK for
     * activity.txt, perf.txt and the recovered side files. TUNNEL_MAX caps the in-memory tunnel
     * buffer in characters.
     */
    private static final int ENGINE_CHUNK = 180_000;
    private static final int SIDE_CHUNK = 40_000;
    private static final int TUNNEL_MAX = 400_000;

    /**
     * Volatile because the sender thread polls it every 100 ms while finish sets it from another
     * thread.
     */
    private static volatile boolean stop;
    private static Thread sender;
    private static Context app;
    private static File stateDir;
    private static File logsDir;
    private static String crashPath;
    /**
     * Set by start. session is 16 hex characters built from 8 random bytes, and seq counts the
     * chunks built so far, starting at 0.
     */
    private static String room, role, session, relay;
    private static int seq;
    /**
     * Lines from ev that wait for the next chunk. ev and chunk lock on this builder itself, not on
     * the class, so logging never waits for file reads done under the class lock.
     */
    private static final StringBuilder tunnel = new StringBuilder();

    private static String engineName;
    /**
     * Byte offsets already sent from each log. engineName is the file that engineOff belongs to,
     * so a different newest .log makes the offset start over.
     */
    private static long engineOff, activityOff, perfOff;

    /** Источник строки состояния, добавляемой в каждый кусок. */
    static volatile Supplier<String> status;

    private CoopLog() {
    }

    /**
     * Base for the elapsed-seconds column in ev lines, measured from class load rather than from
     * start.
     */
    private static final long t0 = SystemClock.elapsedRealtime();
    /**
     * SimpleDateFormat is not thread-safe, so ev formats under a lock on this instance.
     */
    private static final SimpleDateFormat CLOCK = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);

    /**
     * Works before start as well: lines pile up in tunnel until the first chunk drains them. A
     * line reads wall-clock time, then seconds since class load in a 7-wide field with two
     * decimals, for example "12:00:01.250   15.40 msg".
     */
    static void ev(String msg) {
        Log.i("StalkerCoop", msg);
        String line;
        synchronized (CLOCK) {
            line = String.format(Locale.ROOT, "%s %7.2f %s\n",
                    CLOCK.format(new Date()),
                    (SystemClock.elapsedRealtime() - t0) / 1000f, msg);
        }
        synchronized (tunnel) {
            tunnel.append(line);
            // при переполнении оставляем последние три четверти
            if (tunnel.length() > TUNNEL_MAX) {
                // Example: a buffer that reaches 400050 characters keeps its last 300000 and drops
                // the first 100050, so a trim frees a quarter of the cap instead of firing on
                // every append.
                tunnel.delete(0, tunnel.length() - TUNNEL_MAX * 3 / 4);
            }
        }
    }

    /**
     * Запуск фонового потока: первый кусок через 20 с, дальше раз в 60 с. Повторный вызов ничего не делает.
     */
    static synchronized void start(Context ctx, File userDir, File mpLogs, String crash,
            String roomId, String roleName, String relayHost) {
        // A second call returns before touching any field, so the room, role and session of the
        // first call stay.
        if (sender != null) {
            return;
        }
        app = ctx.getApplicationContext();
        stateDir = new File(app.getFilesDir(), "coop-logs");
        // The result of mkdirs is not checked. If the folder is missing, keep and saveState fail
        // inside their own catch blocks.
        stateDir.mkdirs();
        logsDir = mpLogs;
        crashPath = crash;
        room = roomId;
        role = roleName;
        relay = relayHost;
        // b & 0xff turns each signed byte into 0..255, so every byte gives exactly two hex digits.
        byte[] rnd = new byte[8];
        new SecureRandom().nextBytes(rnd);
        StringBuilder s = new StringBuilder();
        for (byte b : rnd) {
            s.append(String.format("%02x", b & 0xff));
        }
        session = s.toString();
        // Called before the thread exists, because chunk uses SocialApi.body and post uses
        // SocialApi.post.
        SocialApi.init(ctx, userDir);
        ev("отряд " + roomId + ", роль " + roleName + ", пересылка " + relayHost
                + ", сеанс " + session);
        // Writes active.json with seq 0 and zero offsets, so a process that dies before the first
        // chunk still leaves recover a session to close.
        saveState();
        stop = false;
        sender = new Thread(() -> {
            int n = 0;
            while (!stop) {
                // The first wait is 20 s and later waits are 60 s, which is 200 or 600 slices of
                // 100 ms. The short slices let stop end the thread within about 100 ms even
                // without an interrupt.
                int pause = n++ == 0 ? 20 : 60;
                for (int i = 0; i < pause * 10; i++) {
                    if (stop) {
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (stop) {
                    return;
                }
                // A null body means building failed, and nothing is stored. Only a failed post
                // writes the chunk to disk for recover.
                JSONObject body = chunk(false, "");
                if (body != null && !post(body)) {
                    keep(body);
                }
            }
        }, "coop-log");
        // Daemon so the sender never keeps the process alive on its own.
        sender.setDaemon(true);
        sender.start();
    }

    /** Итоговый кусок: сохраняется на диск и отправляется, ожидание отправки не дольше 2,5 с. */
    static void finish(String reason) {
        // The class lock makes the check and set atomic against start. finish without start, or a
        // second finish, returns at once. interrupt cuts the sleep short.
        synchronized (CoopLog.class) {
            if (sender == null || stop) {
                return;
            }
            stop = true;
            sender.interrupt();
        }
        ev("выход: " + reason);
        // chunk runs on the caller's thread, and its saveState still writes active.json because
        // the caller is not the sender. The delete therefore has to come after it. keep runs first
        // so the final chunk survives a failed or slow post. With active.json gone, recover treats
        // the session as closed.
        JSONObject body = chunk(true, reason);
        if (body != null) {
            File saved = keep(body);
            new File(stateDir, "active.json").delete();
            // Posting on its own thread bounds the caller's wait to 2.5 s. If the post succeeds
            // later, it still deletes the saved copy. If keep returned null, nothing is deleted.
            Thread t = new Thread(() -> {
                if (post(body) && saved != null) {
                    saved.delete();
                }
            }, "coop-log-final");
            t.start();
            try {
                t.join(2500);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * seq is read and advanced under the class lock, so a chunk from finish and one from the
     * sender never share a number. Device details go only into seq 0. Any exception makes the
     * method return null.
     */
    private static JSONObject chunk(boolean last, String reason) {
        try {
            JSONObject b = SocialApi.body();
            synchronized (CoopLog.class) {
                b.put("room", room);
                b.put("session", session);
                b.put("role", role);
                b.put("seq", seq);
                b.put("final", last);
                b.put("reason", reason);
                b.put("launcher", version());
                if (seq == 0) {
                    b.put("device", device());
                }
                seq++;
            }
            String text;
            synchronized (tunnel) {
                text = tunnel.toString();
                tunnel.setLength(0);
            }
            b.put("tunnel", text);
            b.put("engine", engineTail());
            synchronized (CoopLog.class) {
                // A one-element array carries the offset into readFrom and back out. The new value
                // is stored under the same lock that saveState takes.
                long[] off = {activityOff};
                b.put("activity", readFrom(logsDir == null ? null : new File(logsDir, "activity.txt"), off, SIDE_CHUNK));
                activityOff = off[0];
                off[0] = perfOff;
                b.put("perf", readFrom(logsDir == null ? null : new File(logsDir, "perf.txt"), off, SIDE_CHUNK));
                perfOff = off[0];
            }
            StringBuilder st = new StringBuilder();
            // The volatile supplier is read once into a local. An exception it throws becomes a
            // line of text, so the chunk still goes out.
            Supplier<String> src = status;
            if (src != null) {
                try {
                    st.append(src.get()).append('\n');
                } catch (Throwable e) {
                    st.append("состояние: ").append(e).append('\n');
                }
            }
            // relayPing can block for up to its 5 s connect timeout on whichever thread builds the
            // chunk.
            b.put("status", st.append("сеть: ").append(network()).append('\n')
                    .append("до пересылки: ").append(relayPing()).append('\n')
                    .toString());
            // Runs after seq and all offsets have advanced, so active.json matches what this chunk
            // took.
            saveState();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /** Новая часть самого свежего .log; при смене файла или его усечении чтение начинается с нуля. */
    private static String engineTail() {
        // Example: engineName is a.log at offset 5000. If b.log is now newest, or a.log has shrunk
        // to 3000 bytes, the offset resets to 0 and the file is read from its start.
        File f = newestLog(logsDir);
        if (f == null) {
            return "";
        }
        synchronized (CoopLog.class) {
            if (!f.getName().equals(engineName) || f.length() < engineOff) {
                engineName = f.getName();
                engineOff = 0;
            }
            long[] off = {engineOff};
            String out = readFrom(f, off, ENGINE_CHUNK);
            engineOff = off[0];
            return out;
        }
    }

    /**
     * Returns the .log file with the greatest lastModified. It returns null for a null or
     * unreadable folder or when there is no .log, and on a tie the file listed first wins.
     */
    private static File newestLog(File dir) {
        File best = null;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".log") && (best == null || f.lastModified() > best.lastModified())) {
                    best = f;
                }
            }
        }
        return best;
    }

    /** Хвост растущего файла от off; если он длиннее chunk — начало и конец с пропуском посередине. */
    static String readFrom(File f, long[] off, int chunk) {
        // off[0] is both input and output: after a read it becomes the file length. It returns ""
        // for a missing file, for no new bytes or on error, and leaves off unchanged in those
        // cases. Example: chunk 40000, off 0, length 100000 gives 10000 head bytes from 0, then
        // 30000 tail bytes from 70000, a marker for 60000 skipped bytes, and off 100000.
        if (f == null || !f.isFile()) {
            return "";
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // A file shorter than the offset has been replaced or truncated, so reading starts
            // from 0.
            if (len < off[0]) {
                off[0] = 0;
            }
            long avail = len - off[0];
            if (avail <= 0) {
                return "";
            }
            String out;
            if (avail <= chunk) {
                // The int cast holds because avail is at most chunk here.
                byte[] buf = new byte[(int) avail];
                raf.seek(off[0]);
                raf.readFully(buf);
                out = new String(buf, StandardCharsets.UTF_8);
            } else {
                byte[] head = new byte[chunk / 4];
                byte[] tail = new byte[chunk - chunk / 4];
                raf.seek(off[0]);
                raf.readFully(head);
                raf.seek(len - tail.length);
                raf.readFully(tail);
                out = new String(head, StandardCharsets.UTF_8)
                        + "\n… пропущено " + (avail - chunk) + " байт …\n"
                        + new String(tail, StandardCharsets.UTF_8);
            }
            off[0] = len;
            return out;
        } catch (Exception e) {
            return "";
        }
    }

    /** Сведения об устройстве из CrashReporter.base(), только выбранные поля. */
    private static JSONObject device() {
        try {
            // Only the listed keys that are present are copied. Any failure gives an empty object,
            // so the first chunk still goes out.
            JSONObject full = CrashReporter.base(app, app.getSharedPreferences("launcher", Context.MODE_PRIVATE), "coop", null);
            JSONObject out = new JSONObject();
            for (String k : new String[]{"device", "android", "gpu", "settings", "launcher_version", "version_code"}) {
                if (full.has(k)) {
                    out.put(k, full.get(k));
                }
            }
            return out;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Returns the installed versionName, or "" if the lookup throws.
     */
    private static String version() {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns "нет сети" when there is no active network or no capabilities. Wi-Fi is checked
     * before cellular, then VPN, and a VPN on top of another transport is appended. For example,
     * Wi-Fi with a VPN gives "вайфай через ВПН". The speeds are the system's kbit/s estimates.
     */
    private static String network() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities c = n == null ? null : cm.getNetworkCapabilities(n);
            if (c == null) {
                return "нет сети";
            }
            String type;
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = "вайфай";
            } else if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = "мобильная";
            } else if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                type = "через ВПН";
            } else {
                type = "другая";
            }
            // VPN дописывается к основному типу сети.
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && !type.equals("через ВПН")) {
                type += " через ВПН";
            }
            return type + ", вниз " + c.getLinkDownstreamBandwidthKbps() + " кбит/с"
                    + ", вверх " + c.getLinkUpstreamBandwidthKbps() + " кбит/с";
        } catch (Throwable e) {
            return "?";
        }
    }

    /** Время TCP-соединения с пересылкой (порт по умолчанию 5450). */
    private static String relayPing() {
        // Splits at the last colon: "host:7000" connects to port 7000, and a value without a
        // colon, or with one only at index 0, uses 5450. A port that is not a number throws inside
        // the try, so it is reported as "нет соединения". Only connect time is measured, with a 5
        // s limit.
        String r = relay;
        if (r == null) {
            return "?";
        }
        int colon = r.lastIndexOf(':');
        long t = SystemClock.elapsedRealtime();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(colon > 0 ? r.substring(0, colon) : r,
                    colon > 0 ? Integer.parseInt(r.substring(colon + 1)) : 5450), 5000);
            return (SystemClock.elapsedRealtime() - t) + " мс";
        } catch (Exception e) {
            return "нет соединения: " + e.getClass().getSimpleName() + " " + e.getMessage();
        }
    }

    /**
     * true means the chunk must not be retried. A null reply or an exception gives false, so the
     * caller keeps the chunk on disk.
     */
    private static boolean post(JSONObject body) {
        try {
            ShopApi.Reply reply = SocialApi.post("coop-log", body);
            // 400, 403 и 413 тоже считаются доставкой: повторять такой кусок бессмысленно.
            return reply != null && (reply.ok() || reply.code == 403 || reply.code == 400 || reply.code == 413);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Keeps at most 20 stored chunks: with 23 on disk, the loop deletes the 4 oldest by
     * lastModified, leaving 19 plus the new one. The name holds the current millis and the chunk's
     * seq. On failure it returns null.
     */
    private static File keep(JSONObject body) {
        try {
            File[] old = stateDir.listFiles((d, n) -> n.startsWith("chunk-"));
            if (old != null && old.length >= 20) {
                Arrays.sort(old, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (int i = 0; i <= old.length - 20; i++) {
                    old[i].delete();
                }
            }
            File f = new File(stateDir, "chunk-" + System.currentTimeMillis() + "-" + body.optInt("seq") + ".json");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shares the class lock with chunk's synchronized blocks. A null stateDir means start never
     * ran. The whole state is rewritten each time, and write errors are ignored.
     */
    private static synchronized void saveState() {
        // Once finish has begun, the sender's chunk must not write active.json back after finish
        // deleted it.
        if (stateDir == null || stop && Thread.currentThread() == sender) {
            return;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("room", room);
            o.put("session", session);
            o.put("role", role);
            o.put("seq", seq);
            o.put("logs", logsDir == null ? "" : logsDir.getAbsolutePath());
            o.put("crash", crashPath == null ? "" : crashPath);
            o.put("engine", engineName == null ? "" : engineName);
            o.put("engine_off", engineOff);
            o.put("activity_off", activityOff);
            o.put("perf_off", perfOff);
            try (FileOutputStream out = new FileOutputStream(new File(stateDir, "active.json"))) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Если game == false и остался active.json, собирает итоговый кусок прерванного сеанса; затем досылает
     * сохранённые куски, удаляя те, что старше трёх суток.
     */
    static void recover(Context ctx, boolean game) {
        // The local app hides the static field. recover needs no start and reads and writes no
        // static session state, so it can run alongside a live session.
        Context app = ctx.getApplicationContext();
        File dir = new File(app.getFilesDir(), "coop-logs");
        if (!dir.isDirectory()) {
            return;
        }
        new Thread(() -> {
            File active = new File(dir, "active.json");
            if (active.isFile() && !game) {
                try {
                    JSONObject st = new JSONObject(new String(
                            Files.readAllBytes(active.toPath()), StandardCharsets.UTF_8));
                    File mp = new File(st.optString("logs"));
                    JSONObject b = SocialApi.body();
                    b.put("room", st.optString("room"));
                    b.put("session", st.optString("session"));
                    b.put("role", st.optString("role"));
                    b.put("seq", st.optInt("seq"));
                    b.put("final", true);
                    try {
                        b.put("launcher", app.getPackageManager()
                                .getPackageInfo(app.getPackageName(), 0).versionName);
                    } catch (Exception ignored) {
                    }
                    // An empty engine name gives the log folder itself, which fails isFile. Either
                    // way, the newest .log is then read from offset 0.
                    File engine = new File(mp, st.optString("engine"));
                    long[] off = {st.optLong("engine_off")};
                    if (!engine.isFile() || st.optString("engine").isEmpty()) {
                        engine = newestLog(mp);
                        off[0] = 0;
                    }
                    String engineText = engine == null ? "" : readFrom(engine, off, ENGINE_CHUNK);
                    b.put("engine", engineText);
                    File crash = st.optString("crash").isEmpty() ? null : new File(st.optString("crash"));
                    // Причина выхода: непустой файл вылета, признаки штатного выхода в логе движка или их отсутствие.
                    if (crash != null && crash.length() > 0) {
                        b.put("reason", "вылет игры");
                    } else if (!engineText.contains("KERNEL:QUIT") && !engineText.contains("fast exit")) {
                        b.put("reason", "процесс игры завершился без выхода (система закрыла игру или вылет без отчёта)");
                    } else {
                        b.put("reason", "игрок вышел из игры через меню");
                    }
                    // The same array is reused for each offset. Each value is reloaded from the
                    // saved state before its read.
                    off[0] = st.optLong("activity_off");
                    b.put("activity", readFrom(new File(mp, "activity.txt"), off, SIDE_CHUNK));
                    off[0] = st.optLong("perf_off");
                    b.put("perf", readFrom(new File(mp, "perf.txt"), off, SIDE_CHUNK));
                    // Each side file is read from offset 0, trimmed to SIDE_CHUNK with head and
                    // tail, and labelled with its name. An empty crash path is skipped. The text
                    // goes in the tunnel field, because the in-memory buffer died with the old
                    // process.
                    StringBuilder everything = new StringBuilder();
                    for (String path : new String[]{st.optString("crash"), new File(mp, "signals.txt").getPath(),
                            new File(mp, "hang.txt").getPath(), new File(mp, "status.txt").getPath()}) {
                        if (!path.isEmpty()) {
                            long[] fromStart = {0};
                            String text = readFrom(new File(path), fromStart, SIDE_CHUNK);
                            if (!text.isEmpty()) {
                                everything.append("=== ").append(new File(path).getName()).append(" ===\n").append(text).append('\n');
                            }
                        }
                    }
                    b.put("tunnel", everything.toString());
                    b.put("status", "");
                    // The "-recover" suffix stands in for the seq. The file is then sent by the
                    // loop below like any stored chunk.
                    File fresh = new File(dir, "chunk-" + System.currentTimeMillis() + "-recover.json");
                    try (FileOutputStream out = new FileOutputStream(fresh)) {
                        out.write(b.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception ignored) {
                }
                // Deleted even when building the final chunk failed, so the same state file is
                // never processed twice.
                active.delete();
            }
            // Files go in name order, which matches creation order while the millisecond stamps
            // have equal length. Files older than 72 hours (259200000 ms) are deleted unsent. The
            // first failed post stops the loop and leaves the rest for the next recover.
            File[] files = dir.listFiles((d, n) -> n.startsWith("chunk-"));
            if (files != null) {
                Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
                for (File f : files) {
                    try {
                        if (System.currentTimeMillis() - f.lastModified() > 72 * 3600_000L) {
                            f.delete();
                            continue;
                        }
                        if (!post(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)))) {
                            break;
                        }
                        f.delete();
                    } catch (Exception e) {
                        // post catches its own exceptions, so only a file that cannot be read or
                        // parsed as JSON lands here. That file is deleted rather than retried.
                        f.delete();
                    }
                }
            }
        }, "coop-log-recover").start();
    }
}
