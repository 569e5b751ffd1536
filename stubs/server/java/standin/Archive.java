package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game's download server, game-portal.example/files/... (read by GameDownload):
 * serves the archives put here, honouring "Range: bytes=N-" with a 206 and its Content-Range; 404
 * for any other name. stallAfter(n) makes the next reply stop after its first n bytes and wait, as a
 * stalled network would, until reset().
 */
public final class Archive {
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final List<String> ranges = new CopyOnWriteArrayList<>();
    private static volatile long stall = -1;
    private static volatile CountDownLatch stalled = new CountDownLatch(1);
    private static volatile CountDownLatch release = new CountDownLatch(1);

    private Archive() {}

    static void install() {
        Servers.handle(News.HOST, "/files/", ex -> {
            byte[] data = files.get(ex.getRequestURI().getPath());
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            if (data == null) {
                Servers.reply(ex, 404, "text/plain", new byte[0]);
                return;
            }
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            ex.getResponseHeaders().set("Content-Type", "application/x-xz");
            ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                long cut = stall;
                stall = -1;
                if (cut > from) {
                    out.write(data, from, (int) cut - from);
                    out.flush();
                    stalled.countDown();
                    release.await(60, TimeUnit.SECONDS);
                    from = (int) cut;
                }
                out.write(data, from, data.length - from);
            } catch (IOException e) {
                // the client went
            }
        });
    }

    /** Serves the archive at https://game-portal.example/files/name and returns that address. */
    public static String put(String name, byte[] archive) {
        files.put("/files/" + name, archive);
        return "https://" + News.HOST + "/files/" + name;
    }

    /** The next reply sends the first n bytes of the archive, then waits until reset(). */
    public static void stallAfter(long n) {
        stalled = new CountDownLatch(1);
        release = new CountDownLatch(1);
        stall = n;
    }

    /** Waits until a reply has stalled. */
    public static boolean awaitStall() throws InterruptedException {
        return stalled.await(20, TimeUnit.SECONDS);
    }

    /** The Range header of each request so far ("null" for none), in order. */
    public static List<String> ranges() {
        return new ArrayList<>(ranges);
    }

    public static void reset() {
        release.countDown();
        stall = -1;
        files.clear();
        ranges.clear();
    }
}
