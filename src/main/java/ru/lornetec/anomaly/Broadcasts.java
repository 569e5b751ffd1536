/*
 * Fetches developer announcements from the broadcast endpoint and decides which ones are due. It
 * then hands them either to the caller for in-app display or to the system as notifications, and
 * reports "shown" and "clicked" events back. fetch builds a query from the installed version,
 * device, stored GPU renderer and SDK level, then parses the JSON items. fetchAsync runs fetch on
 * a worker thread, preloads images for due dialog or important items, and delivers the list on the
 * main thread. Display state is split between the process-wide shownThisLaunch set and "launcher"
 * preferences keyed bc_seen_, bc_clicked_ and bc_notified_ plus the item id.
 */
package ru.lornetec.anomaly;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Broadcasts {

    /**
     * Used both for the GET that lists items (with a query string appended) and for the POST event
     * reports.
     */
    static final String URL_API = "https://game-portal.example/api/broadcast";
    private static final String CHANNEL = "news";
    /**
     * Offset added to an item id to form both the notification id and the PendingIntent request
     * code: item 7 gives 5107, so each item gets its own notification and intent.
     */
    private static final int NOTIFICATION_BASE = 5100;
    /**
     * Static, so it lasts as long as the process and is empty again after a restart; the
     * "every_launch" and "until_clicked" rules read it.
     */
    private static final Set<Integer> shownThisLaunch = new HashSet<>();

    private Broadcasts() {}

    static final class Button {
        String text, url;
    }

    /**
     * One parsed announcement; image stays null unless fetchAsync downloaded it.
     */
    static final class Item {
        int id;
        String kind;
        String show;
        String title;
        String body;
        String imageUrl;
        Bitmap image;
        final List<Button> buttons = new ArrayList<>();
    }

    /**
     * Called on the main thread by fetchAsync, with a possibly empty list.
     */
    interface Result { void done(List<Item> items); }

    /**
     * Blocking network call. Any exception is swallowed and out is still returned, so a failure
     * partway through the array yields the items parsed before it. Non-200, a missing "items"
     * array or unparsable JSON give an empty list.
     */
    static List<Item> fetch(Context ctx) {
        List<Item> out = new ArrayList<>();
        HttpURLConnection c = null;
        try {
            SharedPreferences p = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
            // Empty when no renderer has been stored yet, so the gpu parameter is sent empty.
            String gpu = p.getString("gpu_renderer", "");
            String q = "?v=" + enc(UpdateChecker.installedVersion(ctx))
                    + "&dev=" + enc(Build.MANUFACTURER + " " + Build.MODEL)
                    + "&gpu=" + enc(gpu)
                    + "&sdk=" + Build.VERSION.SDK_INT
                    + "&g=anomaly";
            c = (HttpURLConnection) new URL(URL_API + q).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            if (c.getResponseCode() != 200) return out;
            // Capped at 1 MiB; over the cap readAll returns "", JSONObject then throws and fetch
            // returns whatever was collected, here nothing.
            String body = readAll(c.getInputStream(), 1024 * 1024);
            JSONArray items = new JSONObject(body).optJSONArray("items");
            if (items == null) return out;
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                Item it = new Item();
                it.id = o.optInt("id");
                it.kind = o.optString("kind", "dialog");
                it.show = o.optString("show", "once");
                it.title = o.optString("title", "");
                it.body = o.optString("body", "");
                it.imageUrl = o.optString("image_url", "");
                JSONArray bs = o.optJSONArray("buttons");
                // Only the first three button entries are read; entries with empty text are
                // dropped, so an item may end up with fewer than three buttons.
                if (bs != null) for (int j = 0; j < bs.length() && j < 3; j++) {
                    JSONObject bo = bs.getJSONObject(j);
                    Button b = new Button();
                    b.text = bo.optString("text", "");
                    b.url = bo.optString("url", "");
                    if (!b.text.isEmpty()) it.buttons.add(b);
                }
                // optInt yields 0 for a missing or non-numeric id, so such items are discarded
                // along with negative ids.
                if (it.id > 0) out.add(it);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.disconnect();
        }
        return out;
    }

    /**
     * The worker holds only the application context, not the caller.
     */
    static void fetchAsync(Context ctx, Result cb) {
        Context app = ctx.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<Item> items = fetch(app);
            for (Item it : items) {
                // Images are downloaded only for kinds shown as dialogs and only if the item is
                // still due, so items that will not be shown cost no download.
                if (!it.imageUrl.isEmpty() && (it.kind.equals("dialog") || it.kind.equals("important"))
                        && isDue(app, it)) {
                    it.image = loadImage(it.imageUrl);
                }
            }
            main.post(() -> cb.done(items));
        }, "broadcasts").start();
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    /**
     * "every_launch" is due until shown in this process. "until_clicked" is due until a click is
     * stored, but at most once per process. Any other value, including the default "once", is due
     * until bc_seen_ is stored. markShown stores bc_seen_ for every kind, but only the default
     * branch reads it.
     */
    static boolean isDue(Context ctx, Item it) {
        SharedPreferences p = prefs(ctx);
        switch (it.show) {
            case "every_launch":
                return !shownThisLaunch.contains(it.id);
            case "until_clicked":
                return !p.getBoolean("bc_clicked_" + it.id, false)
                        && !shownThisLaunch.contains(it.id);
            default:
                return !p.getBoolean("bc_seen_" + it.id, false);
        }
    }

    /**
     * Records the id in memory and persistently, then sends a "shown" report on a separate thread.
     */
    static void markShown(Context ctx, Item it) {
        shownThisLaunch.add(it.id);
        prefs(ctx).edit().putBoolean("bc_seen_" + it.id, true).apply();
        report(it.id, "shown");
    }

    /**
     * The clicked flag is always stored, which ends "until_clicked" items; the server hears about
     * it only when the button had a real URL.
     */
    static void markClicked(Context ctx, Item it, boolean realUrl) {
        prefs(ctx).edit().putBoolean("bc_clicked_" + it.id, true).apply();
        if (realUrl) report(it.id, "clicked");
    }

    static String resolveUrl(Context ctx, String url) {
        if (url == null || url.isEmpty()) return null;
        if (url.equals("download"))
            return RemoteConfig.text(ctx, "link.download",
                    "https://game-portal.example/anomaly-na-android");
        String u = url.trim();
        return (u.startsWith("https://") || u.startsWith("http://")) ? u : null;
    }

    /**
     * Blocking, since fetch runs on the calling thread.
     */
    static void notifyPending(Context ctx) {
        notifyItems(ctx, fetch(ctx));
    }

    /**
     * Only "notification" items are handled; other kinds are neither posted nor returned. Items
     * already marked bc_notified_ are skipped. Items that cannot be posted, because there is no
     * manager, notifications are off or posting throws SecurityException, come back in the
     * returned list, so the caller can show them another way.
     */
    static List<Item> notifyItems(Context ctx, List<Item> items) {
        List<Item> leftover = new ArrayList<>();
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Item it : items) {
            if (!it.kind.equals("notification")) continue;
            if (prefs(ctx).getBoolean("bc_notified_" + it.id, false)) continue;
            if (nm == null || !nm.areNotificationsEnabled()) {
                leftover.add(it);
                continue;
            }
            // Created on every posted item; registering an existing channel id again does not add
            // a second channel.
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Новости", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Сообщения от разработчика Zone Launcher");
            nm.createNotificationChannel(ch);
            // A tap opens the first button's resolved URL in a viewer, or falls back to
            // LauncherActivity when there is no button or the URL is rejected.
            String url = it.buttons.isEmpty() ? null : resolveUrl(ctx, it.buttons.get(0).url);
            Intent open = (url != null)
                    ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    : new Intent(ctx, LauncherActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
            // FLAG_UPDATE_CURRENT refreshes the extras if the same item is posted again.
            PendingIntent pi = PendingIntent.getActivity(
                    ctx, NOTIFICATION_BASE + it.id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(it.title.isEmpty() ? "Zone Launcher" : it.title)
                    .setContentText(UpdateChecker.firstLines(it.body, 1))
                    .setStyle(new Notification.BigTextStyle().bigText(it.body))
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            try {
                nm.notify(NOTIFICATION_BASE + it.id, b.build());
                // The flag is written only after notify succeeds, so a failed post is retried on
                // the next call.
                prefs(ctx).edit().putBoolean("bc_notified_" + it.id, true).apply();
                report(it.id, "shown");
            } catch (SecurityException e) {
                leftover.add(it);
            }
        }
        return leftover;
    }

    /**
     * Lets a caller that showed a leftover item in-app keep notifyItems from posting it later.
     */
    static void markNotified(Context ctx, Item it) {
        prefs(ctx).edit().putBoolean("bc_notified_" + it.id, true).apply();
    }

    /**
     * Fire-and-forget on its own thread; all errors are ignored. The JSON is built by string
     * concatenation from the id and the event name.
     */
    static void report(int id, String event) {
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(URL_API).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                byte[] body = ("{\"id\":" + id + ",\"event\":\"" + event + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body);
                }
                // Reading the response code makes the request complete; the value is not used.
                c.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        }, "broadcast-report").start();
    }

    /**
     * Only http or https URLs are fetched, up to 4 MiB. A bounds-only decode comes first, then the
     * sample size doubles until both sides are at most 1600 px. For 4000x3000 it goes 1, 2, 4,
     * giving 1000x750. Any Throwable, including running out of memory while decoding, yields null.
     */
    private static Bitmap loadImage(String imageUrl) {
        if (imageUrl == null || !(imageUrl.startsWith("https://")
                || imageUrl.startsWith("http://"))) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(imageUrl).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            if (c.getResponseCode() != 200) return null;
            byte[] data = readBytes(c.getInputStream(), 4 * 1024 * 1024);
            if (data == null) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int sample = 1;
            // If the bytes are not an image, the bounds stay negative, the loop is skipped and the
            // second decode returns null.
            while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600)
                sample *= 2;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String enc(String s) {
        try {
            // A null input is encoded as an empty parameter value.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String readAll(InputStream in, int limitBytes) throws IOException {
        byte[] data = readBytes(in, limitBytes);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    // reads the whole stream and closes it; null once the limit is exceeded
    private static byte[] readBytes(InputStream in, int limitBytes) throws IOException {
        try (InputStream source = in; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n, total = 0;
            // Stops when read returns 0 or -1.
            while ((n = source.read(buf)) > 0) {
                total += n;
                // Checked before writing, so the buffer never grows past the limit;
                // try-with-resources still closes the stream on this early return.
                if (total > limitBytes) return null;
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        }
    }
}
