/*
 * Bridges a local game engine's TCP connections through a remote relay, acting either as host or
 * as guest. As host, one background thread holds a relay connection and splits its framed messages
 * (type byte, channel byte, 16-bit length, payload) across one loopback socket to the engine per
 * channel. A thread per channel frames that engine's output back to the relay. As guest, it
 * listens on a loopback port and, for each engine connection, joins the relay and copies raw bytes
 * both ways, replaying the engine's early bytes to each new link until the host first answers.
 * start() launches the work; stop() sets the shared stop flag and closes sockets so blocked reads
 * end.
 */
package ru.lornetec.anomaly;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** Tunnels the anomaly engine's game traffic over the coop relay. */
final class CoopTunnel {
    /** Loopback port where the host's engine accepts coop connections. */
    static final int ENGINE_PORT = 5446;
    /**
     * Loopback port of this device for the engine side of the tunnel; the ".guest2"
     * package uses its own port.
     */
    static int guestPort(Context context) {
        // A package name ending in ".guest2" gets 5448; every other package gets 5447, so two
        // guest builds on one device bind different ports.
        return context.getPackageName().endsWith(".guest2") ? 5448 : 5447;
    }

    interface Listener {
        /**
         * Every call comes from a tunnel thread, never from the caller of start() or stop().
         */
        void onState(String state, int channels);
    }

    private final boolean host;
    private final String relayHost;
    private final int relayPort;
    private final String room;
    private final String key;
    private final int guestPort;
    private final Listener listener;
    /**
     * The host loop polls this once a second before opening the room; with the default the room
     * opens at once. Assign it before start().
     */
    BooleanSupplier ready = () -> true;

    /**
     * Each loop checks this flag; stop() also closes the sockets those loops block on, so they
     * wake and see it.
     */
    private volatile boolean stopped;
    /**
     * The relay socket in use: the host's room connection, or the guest's current join link. Kept
     * so stop() can close it.
     */
    private Socket relay;
    private ServerSocket local;
    /**
     * Host side: channel number to its engine socket. This map is also the lock guarding pending.
     */
    private final Map<Integer, Socket> channels = new HashMap<>();
    /**
     * Host side: bytes that arrive for a channel whose engine socket is not connected yet, flushed
     * once it connects.
     */
    private final Map<Integer, ByteArrayOutputStream> pending = new HashMap<>();
    /**
     * Byte counters read by stats(): up counts bytes read from the engine, down counts bytes read
     * from the relay.
     */
    private final AtomicLong up = new AtomicLong();
    private final AtomicLong down = new AtomicLong();
    private volatile int drops;

    CoopTunnel(Context context, boolean host, String relayHost, int relayPort, String room, String key,
               Listener listener) {
        this.guestPort = guestPort(context);
        this.host = host;
        this.relayHost = relayHost;
        this.relayPort = relayPort;
        this.room = room;
        // A null key becomes "-" so the relay command line always carries three space-separated
        // fields.
        this.key = key == null ? "-" : key;
        this.listener = listener;
    }

    void start() {
        // One thread runs the whole host or guest loop; as a daemon it does not keep the process
        // alive.
        Thread thread = new Thread(host ? this::runHost : this::runGuest, "coop-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        stopped = true;
        // Closing the relay and listening sockets makes blocked reads and accept() throw, and each
        // loop then exits on the stopped flag.
        close(relay);
        try {
            if (local != null) {
                local.close();
            }
        } catch (IOException ignored) {
        }
        synchronized (channels) {
            for (Socket socket : channels.values()) {
                close(socket);
            }
            channels.clear();
        }
    }

    String stats() {
        // Locale.ROOT keeps the decimal point fixed; for example, 1536 bytes uploaded shows as
        // 1.5.
        return String.format(Locale.ROOT,
                "к пересылке %.1f КБ, от пересылки %.1f КБ, обрывов %d, каналов %d",
                up.get() / 1024f, down.get() / 1024f, drops, channelCount());
    }

    private void state(String text, int channelCount) {
        if (listener != null) {
            listener.onState(text, channelCount);
        }
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Socket openRelay(String command) throws IOException {
        Socket socket = new Socket();
        long started = SystemClock.elapsedRealtime();
        try {
            // The connect gives up after 8 seconds; a failure is logged and rethrown to the
            // caller's retry loop.
            socket.connect(new InetSocketAddress(relayHost, relayPort), 8000);
        } catch (IOException exception) {
            CoopLog.ev("пересылка " + relayHost + ":" + relayPort + ": нет соединения ("
                    + command + "), " + exception);
            close(socket);
            throw exception;
        }
        // For example, command "HOST", room "r1" and a null key send "HOST r1 -\n".
        String line = command + " " + room + " " + key + "\n";
        try {
            socket.setTcpNoDelay(true);
            socket.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            close(socket);
            throw exception;
        }
        CoopLog.ev("пересылка: соединение " + command + " за "
                + (SystemClock.elapsedRealtime() - started) + " мс, " + socket.getInetAddress());
        return socket;
    }

    private void runHost() {
        // Wait until the game is ready, then keep the room open on the relay until stopped.
        while (!stopped && !ready.getAsBoolean()) {
            state("Загружаем Зону — отряд откроется после загрузки", 0);
            sleep(1000);
        }
        // Counts consecutive failed relay sessions for the backoff below; reset after each
        // successful connect.
        int attempt = 0;
        while (!stopped) {
            try {
                relay = openRelay("HOST");
                attempt = 0;
                CoopLog.ev("командир: отряд открыт на пересылке");
                state("Отряд открыт — ждём бойцов", channelCount());
                DataInputStream in = new DataInputStream(relay.getInputStream());
                OutputStream out = relay.getOutputStream();
                while (!stopped) {
                    // Each relay frame is type (1 open, 2 data, 3 close), channel 0-255,
                    // big-endian length 0-65535, then that many payload bytes.
                    int type = in.readUnsignedByte();
                    int channel = in.readUnsignedByte();
                    int length = in.readUnsignedShort();
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    if (type == 1) {
                        CoopLog.ev("командир: боец подключился, канал " + channel);
                        // The engine connect happens on its own thread, so this loop keeps reading
                        // relay frames meanwhile.
                        openChannel(channel, out);
                        continue;
                    }
                    if (type == 2) {
                        down.addAndGet(length);
                        Socket target;
                        synchronized (channels) {
                            target = channels.get(channel);
                            ByteArrayOutputStream backlog = pending.get(channel);
                            // Data that arrives before the engine socket connects goes to the
                            // backlog. Data for a channel with neither a socket nor a backlog is
                            // dropped, though it still counts in down.
                            if (target == null && backlog != null) {
                                backlog.write(payload, 0, length);
                            }
                        }
                        if (target != null) {
                            try {
                                target.getOutputStream().write(payload);
                            } catch (IOException exception) {
                                // A failed write to the engine tears the channel down and tells
                                // the relay with a type 3 frame.
                                closeChannel(channel, out);
                            }
                        }
                    } else if (type == 3) {
                        Socket socket;
                        synchronized (channels) {
                            // Type 3 means the guest left: the engine socket is closed without
                            // sending a close frame back.
                            socket = channels.remove(channel);
                            pending.remove(channel);
                        }
                        close(socket);
                        CoopLog.ev("командир: боец ушёл с пересылки, канал " + channel);
                        state("Боец вышел из отряда", channelCount());
                    }
                }
            } catch (IOException exception) {
                if (stopped) {
                    break;
                }
                // Every channel belongs to the lost relay session, so all are closed and backlogs
                // dropped before the next session starts.
                drops++;
                CoopLog.ev("командир: обрыв пересылки (" + exception + "), бойцов было "
                        + channelCount() + ", попытка " + (++attempt));
                // Drop all channels before reconnecting.
                synchronized (channels) {
                    for (Socket socket : channels.values()) {
                        close(socket);
                    }
                    channels.clear();
                    pending.clear();
                }
                state("Нет связи с сервером отряда — переподключаемся", 0);
                // The wait grows by one second per failed attempt: attempt 3 waits 3000 ms, and
                // attempt 10 and later wait 10000 ms.
                sleep(Math.min(10000L, attempt * 1000L));
            } finally {
                // Runs after a clean stop and after each failure, so a broken socket is never
                // reused.
                close(relay);
            }
        }
    }

    private int channelCount() {
        synchronized (channels) {
            return channels.size();
        }
    }

    private void openChannel(int channel, OutputStream out) {
        // This channel's own backlog: after a relay drop a new relay may reuse the number.
        ByteArrayOutputStream mine = new ByteArrayOutputStream();
        // The backlog object identifies this channel instance; the later checks compare against it
        // before acting on the number.
        synchronized (channels) {
            pending.put(channel, mine);
        }
        new Thread(() -> {
            long started = SystemClock.elapsedRealtime();
            Socket socket = null;
            // Poll the local engine until it accepts the channel.
            int attempts = 0;
            // At most 360 tries with a 500 ms pause after each failure, so an engine that keeps
            // refusing is abandoned after at least 180 seconds.
            for (int attempt = 0; attempt < 360 && !stopped && socket == null; attempt++) {
                attempts++;
                try {
                    socket = new Socket();
                    // Connect to the host's own engine on loopback; a refused connection lands in
                    // the catch and is retried.
                    socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), ENGINE_PORT),
                            2000);
                    socket.setTcpNoDelay(true);
                } catch (IOException exception) {
                    close(socket);
                    socket = null;
                    sleep(500);
                }
            }
            if (socket == null) {
                CoopLog.ev("канал " + channel + ": движок командира не принял бойца за "
                        + attempts + " попыток");
                synchronized (channels) {
                    if (pending.get(channel) != mine) return; // the number is no longer this channel's
                }
                closeChannel(channel, out);
                return;
            }
            CoopLog.ev("канал " + channel + ": движок командира принял бойца через "
                    + (SystemClock.elapsedRealtime() - started) + " мс (попыток " + attempts + ")");
            try {
                synchronized (channels) {
                    // Gone, or the number now belongs to a channel of a newer relay link.
                    if (!pending.remove(channel, mine)) {
                        close(socket);
                        return;
                    }
                    // Flushing the backlog and registering the socket under the same lock as the
                    // relay thread's lookup keeps order: each later frame finds either the backlog
                    // or the socket.
                    if (mine.size() > 0) {
                        socket.getOutputStream().write(mine.toByteArray());
                    }
                    channels.put(channel, socket);
                }
            } catch (IOException exception) {
                closeChannel(channel, out);
                return;
            }
            state("Боец в отряде", channelCount());
            byte[] buffer = new byte[16384];
            long startedChannel = SystemClock.elapsedRealtime();
            long sent = 0;
            String closed = "движок закрыл канал";
            try {
                InputStream data = socket.getInputStream();
                int read;
                // Stops at end of stream; read never returns 0 here because the buffer is not
                // empty.
                while ((read = data.read(buffer)) > 0) {
                    up.addAndGet(read);
                    sent += read;
                    // A 16384-byte buffer keeps the length within the 16-bit field; for example,
                    // read = 1000 gives length bytes 3 and 232 (3 × 256 + 232).
                    byte[] header = new byte[]{2, (byte) channel, (byte) (read >> 8), (byte) read};
                    // Channel threads share the relay stream; locking it writes each header and
                    // its payload together without another frame in between.
                    synchronized (out) {
                        out.write(header);
                        out.write(buffer, 0, read);
                    }
                }
            } catch (IOException exception) {
                closed = exception.toString();
            }
            CoopLog.ev("канал " + channel + " закрыт: " + closed + ", отправлено бойцу "
                    + (sent >> 10) + " КБ за " + (SystemClock.elapsedRealtime() - startedChannel) / 1000
                    + " с");
            closeChannel(channel, out);
        }, "coop-chan-" + channel).start();
    }

    /**
     * Can be called more than once for a channel, each time removing nothing new but still sending
     * the relay a type 3 frame with zero length.
     */
    private void closeChannel(int channel, OutputStream out) {
        Socket socket;
        synchronized (channels) {
            socket = channels.remove(channel);
            pending.remove(channel);
        }
        close(socket);
        try {
            synchronized (out) {
                out.write(new byte[]{3, (byte) channel, 0, 0});
            }
        } catch (IOException ignored) {
        }
    }

    private void runGuest() {
        try {
            local = new ServerSocket();
            // Reuse lets the port be bound again soon after a previous socket on it closed.
            local.setReuseAddress(true);
            local.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), guestPort));
            CoopLog.ev("боец: порт туннеля " + guestPort + " открыт");
            state("Ждём игру", 0);
        } catch (IOException exception) {
            CoopLog.ev("боец: порт туннеля " + guestPort + " не открылся: " + exception);
            state("Не удалось открыть порт отряда", 0);
            return;
        }
        while (!stopped) {
            Socket engine = null;
            try {
                // Only one engine connection is served at a time; the next accept waits until
                // serveEngine returns.
                engine = local.accept();
                engine.setTcpNoDelay(true);
                CoopLog.ev("боец: движок подключился к туннелю");
                serveEngine(engine);
            } catch (IOException exception) {
                if (!stopped) {
                    drops++;
                    CoopLog.ev("боец: сбой туннеля: " + exception);
                    state("Нет связи с сервером отряда", 0);
                }
                // A failed session, including a join that never reached the relay, waits one
                // second before accepting again.
                sleep(1000);
            }
            close(engine);
        }
    }

    /**
     * One engine connection is carried over as many relay links as it takes until the host
     * first answers. What the engine sends before that answer is kept and replayed to each
     * new link.
     */
    private void serveEngine(Socket engine) throws IOException {
        // The greeting buffer, the current link holder and the greeted flag are shared by the
        // engine-reading thread and this loop, guarded by lock.
        ByteArrayOutputStream greeting = new ByteArrayOutputStream();
        final Object lock = new Object();
        final Socket[] current = new Socket[1];
        final boolean[] greeted = new boolean[1];
        // Pump engine -> whichever relay link is current; chunks are dropped while no link
        // is open, but kept in the greeting until the host has answered.
        new Thread(() -> {
            byte[] buffer = new byte[16384];
            try {
                InputStream data = engine.getInputStream();
                int read;
                // Bytes that arrive while no link is current are not forwarded; before the host's
                // first answer they survive in the greeting, after it they are lost.
                while ((read = data.read(buffer)) > 0) {
                    up.addAndGet(read);
                    synchronized (lock) {
                        if (!greeted[0]) {
                            greeting.write(buffer, 0, read);
                        }
                        Socket socket = current[0];
                        if (socket != null) {
                            try {
                                socket.getOutputStream().write(buffer, 0, read);
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            } catch (IOException ignored) {
            }
            // When the engine side ends, the current link is closed too, so this method's link
            // read fails and the loop sees the engine closed.
            close(engine);
            synchronized (lock) {
                close(current[0]);
            }
        }, "coop-up").start();

        int rejoins = 0;
        // Each pass joins a fresh relay link; only a link that ends before the host ever sent data
        // leads to another pass.
        while (!stopped && !engine.isClosed()) {
            Socket relayLink = joinRelay();
            // Null means the relay refused the join or the tunnel is stopping, so the engine
            // connection is dropped.
            if (relayLink == null) {
                close(engine);
                return;
            }
            synchronized (lock) {
                current[0] = relayLink;
                if (greeting.size() > 0) {
                    // Replays everything the engine sent before the host answered, so a link that
                    // replaces an unanswered one starts from the same bytes.
                    relayLink.getOutputStream().write(greeting.toByteArray());
                }
            }
            // Publishes the link so stop() can close it and end the read below.
            relay = relayLink;
            state("В отряде", 1);
            CoopLog.ev("боец: вошёл в отряд на пересылке"
                    + (rejoins > 0 ? ", повтор " + rejoins + ", приветствие " + greeting.size()
                    + " байт" : ""));
            // Pump this link down to the engine until it closes.
            byte[] buffer = new byte[16384];
            long started = SystemClock.elapsedRealtime();
            long linkDown = 0;
            String reason = "пересылка закрыла соединение";
            try {
                InputStream data = relayLink.getInputStream();
                OutputStream game = engine.getOutputStream();
                int read;
                while ((read = data.read(buffer)) > 0) {
                    // The first bytes from the host mark the greeting as answered: the greeting
                    // stops growing and a later link loss ends the session.
                    if (!greeted[0]) {
                        long rtt = SystemClock.elapsedRealtime() - started;
                        CoopLog.ev("боец: командир ответил через " + rtt + " мс");
                        greeted[0] = true;
                    }
                    down.addAndGet(read);
                    linkDown += read;
                    game.write(buffer, 0, read);
                }
            } catch (IOException exception) {
                reason = exception.toString();
            }
            drops++;
            CoopLog.ev("боец: связь с отрядом закрыта: " + reason + ", получено "
                    + (linkDown >> 10) + " КБ за "
                    + (SystemClock.elapsedRealtime() - started) / 1000 + " с, движок "
                    + (engine.isClosed() ? "закрыл туннель" : "ждёт"));
            boolean done;
            synchronized (lock) {
                current[0] = null;
                done = greeted[0];
            }
            close(relayLink);
            // Stops after the host has answered, after the engine closed, or after 90 rejoins
            // (each preceded by a 2 s wait).
            if (done || engine.isClosed() || rejoins >= 90) {
                break;
            }
            state("Командир загружает Зону — ждём", 0);
            sleep(2000);
            rejoins++;
        }
        close(engine);
        state("Связь с отрядом потеряна", 0);
    }

    /**
     * Keeps knocking until the commander admits us; returns null when refused and throws
     * the last error if the relay never answered.
     */
    private Socket joinRelay() throws IOException {
        IOException lastError = null;
        // Stays "" until some answer is read; together with lastError it decides below whether to
        // throw or report a refusal.
        String response = "";
        for (int attempt = 0; attempt < 90 && !stopped; attempt++) {
            Socket socket;
            try {
                socket = openRelay("JOIN");
            } catch (IOException exception) {
                lastError = exception;
                state("Нет связи с сервером отряда — переподключаемся", 0);
                sleep(2000);
                continue;
            }
            try {
                response = readLine(socket.getInputStream());
            } catch (IOException exception) {
                close(socket);
                lastError = exception;
                sleep(2000);
                continue;
            }
            // Log the first answer and any answer other than NOROOM, so waiting stays quiet.
            if (attempt == 0 || !"NOROOM".equals(response)) {
                // Only OK returns the link; NOROOM retries after 2 s; any other answer, such as
                // FULL, ends the attempts.
                CoopLog.ev("пересылка ответила бойцу: " + response + " (попытка " + (attempt + 1) + ")");
            }
            if ("OK".equals(response)) {
                return socket;
            }
            close(socket);
            // A readable answer clears the error, so an answer that follows earlier failures is
            // reported rather than thrown.
            lastError = null;
            if ("NOROOM".equals(response)) {
                state("Ждём, пока командир загрузит Зону", 0);
                sleep(2000);
                continue;
            }
            break;
        }
        // Throws only when an error is recorded and no non-empty answer was ever read; for
        // example, 90 failed connects throw the last one.
        if (lastError != null && response.isEmpty()) {
            throw lastError;
        }
        state("FULL".equals(response) ? "Отряд уже полный"
                : "NOROOM".equals(response) ? "Отряд закрыт"
                : "Нет доступа к отряду", 0);
        return null;
    }

    private static String readLine(InputStream stream) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int value;
        // Reads at most 64 bytes; stops at newline or end of stream, and end of stream before any
        // byte gives "".
        while ((value = stream.read()) >= 0 && value != '\n' && line.size() < 64) {
            line.write(value);
        }
        // trim() also strips a trailing carriage return left before the newline.
        return line.toString("UTF-8").trim();
    }

    /**
     * An interrupt only ends the pause early; the interrupt status is not restored.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
