package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the co-op relay (the app's default is relay.example:5450), which can't be reached
 * here: a plain TCP server on a loopback port that speaks CoopTunnel's protocol. A connection's first
 * line is "HOST room key" or "JOIN room key".
 * - A host opens the room (a later host of the room replaces it) and then speaks in frames
 *   [type u8][chan u8][len u16 BE][data]: the relay sends 1 (a guest came on chan), 2 (the guest's
 *   bytes) and 3 (the guest left); the host sends 2 (bytes for the guest) and 3 (drop the guest).
 *   When the host goes, its room closes with its guests.
 * - A guest gets one line: NOROOM (no host in the room), DENIED (another key), FULL (the room has
 *   its two guests: a squad is three stalkers) or OK, after which the connection is the raw stream.
 */
public final class Relay {
    static final int GUESTS = 2;
    private static final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private static ServerSocket server;

    private Relay() {}

    private static final class Room {
        final String key;
        final Socket host;
        final Map<Integer, Socket> guests = new ConcurrentHashMap<>();

        Room(String key, Socket host) {
            this.key = key;
            this.host = host;
        }

        void frame(int type, int chan, byte[] data, int len) {
            try {
                OutputStream out = host.getOutputStream();
                synchronized (this) {
                    out.write(new byte[] {(byte) type, (byte) chan, (byte) (len >> 8), (byte) len});
                    out.write(data, 0, len);
                }
            } catch (IOException ignored) {
                // the host is gone: its thread closes the room
            }
        }

        void close() {
            close(host);
            guests.values().forEach(Room::close);
        }

        static void close(Socket s) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closed already
            }
        }
    }

    /** Starts the relay once per JVM and returns its address, "127.0.0.1:port" (the form of coop_relay). */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Servers.daemon(() -> {
                while (true) {
                    try {
                        Socket s = server.accept();
                        Servers.daemon(() -> serve(s), true);
                    } catch (IOException e) {
                        return;
                    }
                }
            }, true);
        }
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    private static void serve(Socket s) {
        try {
            String[] cmd = Servers.line(s.getInputStream()).split(" ");
            if (cmd.length == 3 && cmd[0].equals("HOST")) {
                host(s, cmd[1], cmd[2]);
            } else if (cmd.length == 3 && cmd[0].equals("JOIN")) {
                join(s, cmd[1], cmd[2]);
            }
        } catch (IOException ignored) {
            // the connection ended
        }
        Room.close(s);
    }

    private static void host(Socket s, String name, String key) throws IOException {
        Room room = new Room(key, s);
        Room old = rooms.put(name, room);
        if (old != null) {
            old.close();
        }
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int type = in.readUnsignedByte();
                int chan = in.readUnsignedByte();
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                Socket guest = room.guests.get(chan);
                if (guest != null && type == 2) {
                    try {
                        guest.getOutputStream().write(data);
                    } catch (IOException e) {
                        Room.close(guest);
                    }
                } else if (guest != null && type == 3) {
                    room.guests.remove(chan);
                    Room.close(guest);
                }
            }
        } finally {
            rooms.remove(name, room);
            room.close();
        }
    }

    private static void join(Socket s, String name, String key) throws IOException {
        Room room = rooms.get(name);
        int chan = 0;
        String answer = room == null ? "NOROOM" : !room.key.equals(key) ? "DENIED" : null;
        if (answer == null) {
            synchronized (room.guests) {
                if (room.guests.size() >= GUESTS) {
                    answer = "FULL";
                } else {
                    for (chan = 1; room.guests.containsKey(chan); chan++) {
                        // the lowest free channel
                    }
                    room.guests.put(chan, s);
                    answer = "OK";
                }
            }
        }
        s.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
        if (chan == 0) {
            return;
        }
        byte[] buf = new byte[16384];
        room.frame(1, chan, buf, 0);
        try {
            InputStream in = s.getInputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                room.frame(2, chan, buf, n);
            }
        } catch (IOException ignored) {
            // the guest or the host dropped it
        }
        if (room.guests.remove(chan, s)) {
            room.frame(3, chan, buf, 0);
        }
    }
}
