/*
 * Finds the latest published game version, stores it and announces it. fetch first tries
 * fetchSigned, which walks the bases from bases() in order and accepts only an anomaly.json whose
 * payload passes an ECDSA check against the embedded key, then falls back to the unsigned
 * fetchLegacy. checkAsync runs fetch on a worker thread, saves a network answer to the "launcher"
 * preferences, falls back to cached() when the network gives nothing, and posts the result to the
 * main thread. schedule registers a persisted periodic job, and notifyIfNew with show turns a
 * newer version into one notification per version.
 */
package ru.lornetec.anomaly;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Проверка обновлений + уведомление. Вся логика — в одном месте,
 * чтобы фоновая задача (раз в 6 ч) и ручная проверка не расходились.
 */
final class UpdateChecker {

    /**
     * X.509 public key in Base64, decoded afresh on every verify call.
     */
    private static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE0ZXaWGMIxctg7Xt2RrDlMA9dd1C"
                    + "tu9fQ6zOlByksv9gNlgbpZxSr/HHGv8QKIH9kp21LsFshnAF8r3hez2zrHw==";
    /**
     * Tried in this order after the dev bases are ruled out; mirrors saved from the last signed
     * file follow these.
     */
    static final String[] MIRRORS = {
            "https://updates.example/files/update/",
            "http://203.0.113.10/files/update/",
            "https://storage.yandexcloud.net/game-update-mirror/update/"
    };
    static final String SITE = "https://updates.example/";
    static final String URL_VERSION = SITE + "api/version"; // на сайте — JSON игры
    /**
     * Used as the download target whenever an Info has no links.
     */
    static final String URL_APK = SITE + "obnovlenie/anomaly";   // fallback: страница

    /**
     * Mutable result of one check; download holds links in priority order, and remember stores
     * them newline-joined so cached() rebuilds the same order.
     */
    static final class Info {
        String version;
        long size;
        String changelog;
        final java.util.ArrayList<String> download = new java.util.ArrayList<>();

        String downloadUrl() {
            // первая ссылка в приоритете; без ссылок — страница обновления
            return download.isEmpty() ? URL_APK : download.get(0);
        }
    }

    interface Result {
        void done(Info info); // null — либо нет сети, либо версия не новее
    }

    private UpdateChecker() {}

    static android.content.SharedPreferences prefs(android.content.Context ctx) {
        return ctx.getSharedPreferences("launcher", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Any lookup failure yields "0", which every version with a nonzero numeric part exceeds.
     */
    static String installedVersion(android.content.Context ctx) {
        try {
            return ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * A null info, meaning no answer, is never newer.
     */
    static boolean isNewer(android.content.Context ctx, Info info) {
        return info != null && compare(info.version, installedVersion(ctx)) > 0;
    }

    /** Сравнение версий по числовым частям (2.3.1 > 2.2.9, 2.10 > 2.9). */
    static int compare(String a, String b) {
        // Splitting on runs of non-digits keeps only the numeric parts, so "2.3.1-beta" compares
        // as [2, 3, 1].
        String[] as = a.trim().split("[^0-9]+");
        String[] bs = b.trim().split("[^0-9]+");
        // Missing parts count as 0, so "2.3" equals "2.3.0". Example: 2.10 vs 2.9 ties at 2, then
        // 10 > 9 returns 1.
        int n = Math.max(as.length, bs.length);
        for (int i = 0; i < n; i++) {
            int av = i < as.length && !as[i].isEmpty() ? parse(as[i]) : 0;
            int bv = i < bs.length && !bs[i].isEmpty() ? parse(bs[i]) : 0;
            if (av != bv) {
                return av < bv ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            // A part too large for int counts as 0 instead of throwing.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The signature covers the UTF-8 bytes of the exact payload string, so the payload must be
     * parsed from that same string after this check. Any key, Base64 or format error returns
     * false, which callers treat like a bad signature.
     */
    static boolean verify(String payload, String sigB64) {
        try {
            java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
            java.security.PublicKey key = kf.generatePublic(new java.security.spec.X509EncodedKeySpec(
                    android.util.Base64.decode(PUBLIC_KEY, android.util.Base64.DEFAULT)));
            java.security.Signature s = java.security.Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return s.verify(android.util.Base64.decode(sigB64, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Order matters because fetchSigned stops at the first base that works. The LinkedHashSet
     * keeps insertion order and drops duplicates, so a saved mirror equal to a built-in one is
     * tried once, at its built-in position.
     */
    static java.util.List<String> bases(android.content.Context ctx) {
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        // отладочный файл — только на dev-устройствах
        java.io.File dev = ShopApi.devDevice() ? devBasesFile(ctx) : null;
        if (dev != null && dev.isFile()) {
            try {
                for (String l : new String(java.nio.file.Files.readAllBytes(dev.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                    // Only trimmed lines starting with http count; a read error leaves the set
                    // empty, so the normal bases are used.
                    if (l.trim().startsWith("http")) {
                        out.add(l.trim());
                    }
                }
            } catch (Exception ignored) {
            }
            // A dev file that yields no links falls through to the normal list.
            if (!out.isEmpty()) {
                return new java.util.ArrayList<>(out); // тестовые базы —
            }                                                // без зеркал устройства
        }
        for (String s : MIRRORS) {
            out.add(s);
        }
        // сохранённые зеркала — из последнего проверенного anomaly.json
        for (String l : prefs(ctx).getString("upd_mirrors", "").split("\n")) {
            if (l.startsWith("http")) {
                out.add(l);
            }
        }
        return new java.util.ArrayList<>(out);
    }

    // на dev-устройстве — файл со списком тестовых баз
    private static java.io.File devBasesFile(android.content.Context ctx) {
        return new java.io.File(ctx.getFilesDir(), "update_bases");
    }

    /**
     * Скачивает anomaly.json по первой доступной базе, проверяет
     * подпись и читает запись game=anomaly. При любой ошибке — пробует
     * следующую базу.
     */
    static Info fetchSigned(android.content.Context ctx) {
        // A network or JSON error, or a missing payload or sig key, moves on to the next base, as
        // do a bad signature, another game and an empty version.
        for (String base : bases(ctx)) {
            try {
                JSONObject wrapper = new JSONObject(get(base + "anomaly.json"));
                String payload = wrapper.getString("payload");
                if (!verify(payload, wrapper.getString("sig"))) {
                    Log.w("StalkerUpdate", "файл версии с неверной подписью: " + base);
                    continue;
                }
                // Parsed only from the verified string, so every field read below is covered by
                // the signature.
                JSONObject j = new JSONObject(payload);
                if (!"anomaly".equals(j.optString("game"))) {
                    continue;
                }
                Info info = new Info();
                info.version = j.optString("version", "");
                info.size = j.optLong("size", 0);
                info.changelog = j.optString("changelog", "");
                if (info.version.isEmpty()) {
                    continue;
                }
                // с сайта первой идёт страница обновления
                if (base.startsWith(SITE) && !j.optString("page").isEmpty()) {
                    info.download.add(j.optString("page"));
                }
                JSONArray apks = j.optJSONArray("apk");
                java.util.ArrayList<String> sitePages = new java.util.ArrayList<>();
                for (int i = 0; apks != null && i < apks.length(); i++) {
                    String apkUrl = apks.optString(i);
                    if (!apkUrl.startsWith("http")) {
                        continue;
                    }
                    // ссылки на сайт — в конец списка
                    if (apkUrl.startsWith(SITE)) {
                        sitePages.add(apkUrl);
                    } else {
                        info.download.add(apkUrl);
                    }
                }
                info.download.addAll(sitePages);
                // свежие зеркала — на следующую проверку
                JSONArray mir = j.optJSONArray("mirrors");
                // Saved only when the file lists mirrors; an array with no http entries stores an
                // empty string, dropping the earlier saved mirrors, while an absent or empty array
                // keeps them.
                if (mir != null && mir.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mir.length(); i++) {
                        String m = mir.optString(i);
                        if (m.startsWith("http")) {
                            sb.append(m).append('\n');
                        }
                    }
                    prefs(ctx).edit().putString("upd_mirrors", sb.toString()).apply();
                }
                Log.i("StalkerUpdate", "версия " + info.version + " из " + base);
                return info;
            } catch (Exception e) {
                // следующая база
            }
        }
        return null;
    }

    /**
     * Any status other than 200 throws, which fetchSigned treats as a failed base; the connection
     * is closed in every case.
     */
    private static String get(String url) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(12000);
            c.setRequestProperty("User-Agent",
                    "GameLauncher (Android " + Build.VERSION.RELEASE + ")");
            if (c.getResponseCode() != 200) {
                throw new java.io.IOException("HTTP " + c.getResponseCode());
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            }
            return sb.toString();
        } finally {
            c.disconnect();
        }
    }

    /** Старый путь: неподписанный JSON версии с сайта. */
    static Info fetchLegacy() {
        // Unlike fetchSigned, any failure returns null instead of trying another host, and only
        // the page link becomes a download link.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(SITE + "api/version?g=anomaly").openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("User-Agent",
                    "GameLauncher (Android " + Build.VERSION.RELEASE + ")");

            if (c.getResponseCode() != 200) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            }

            JSONObject j = new JSONObject(sb.toString());
            if (!"anomaly".equals(j.optString("game"))) {
                return null;
            }

            Info info = new Info();
            info.version = j.optString("version", "");
            info.size = j.optLong("size", 0);
            info.changelog = j.optString("changelog", "");
            if (!j.optString("page").isEmpty()) {
                info.download.add(j.optString("page"));
            }
            // An empty version means the answer is unusable.
            return info.version.isEmpty() ? null : info;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Called with every network answer, newer or not, so cached() checks isNewer again against the
     * installed version.
     */
    private static void remember(android.content.Context ctx, Info info) {
        prefs(ctx).edit()
                .putString("upd_version", info.version)
                .putLong("upd_size", info.size)
                .putString("upd_changelog", info.changelog)
                .putString("upd_download", String.join("\n", info.download))
                .apply();
    }

    // --- фоновая часть ---

    private static final int JOB_ID = 4201;
    /**
     * 6 h is 21,600,000 ms, which still fits in int before widening to long.
     */
    private static final long JOB_PERIOD_MS = 6 * 60 * 60 * 1000;
    private static final String CHANNEL = "updates";
    private static final int NOTIFICATION_ID = 4202;
    static final String EXTRA_SHOW = "show_update";

    /**
     * The callback always runs on the main thread. upd_checked_at and the remembered info change
     * only when some source answered; with no answer the result comes from cached(), which can
     * still report a version saved earlier.
     */
    static void checkAsync(android.content.Context ctx, Result result) {
        android.content.Context app = ctx.getApplicationContext();
        android.os.Handler ui = new android.os.Handler(
                android.os.Looper.getMainLooper());
        new Thread(() -> {
            Info network = fetch(app);
            if (network != null) {   // время проверки — только при ответе сети
                prefs(app).edit().putLong("upd_checked_at",
                        System.currentTimeMillis()).apply();
                remember(app, network);
            }
            // нет сети → последняя запомненная версия
            Info info = network != null
                    ? (isNewer(app, network) ? network : null)
                    : cached(app);
            ui.post(() -> result.done(info));
        }, "update-check").start();
    }

    /** Свежая версия: сначала подписанный json, иначе старый путь. */
    static Info fetch(android.content.Context ctx) {
        // fetchLegacy runs only when no signed base yields a version.
        Info info = fetchSigned(ctx);
        return info != null ? info : fetchLegacy();
    }

    /**
     * Returns early if a job with JOB_ID is already pending, so repeated calls keep the existing
     * job instead of replacing it; failures are only logged.
     */
    static void schedule(android.content.Context ctx) {
        try {
            android.app.job.JobScheduler js =
                    (android.app.job.JobScheduler) ctx.getSystemService(
                            android.content.Context.JOB_SCHEDULER_SERVICE);
            if (js == null) {
                return;
            }
            for (android.app.job.JobInfo job : js.getAllPendingJobs()) {
                if (job.getId() == JOB_ID) {
                    return; // уже стоит с прошлого запуска
                }
            }
            android.app.job.JobInfo job = new android.app.job.JobInfo.Builder(JOB_ID,
                    new android.content.ComponentName(ctx, UpdateJobService.class))
                    .setRequiredNetworkType(
                            android.app.job.JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(JOB_PERIOD_MS)
                    .setPersisted(true) // пережить перезагрузку
                    .build();
            int rc = js.schedule(job);
            if (rc != android.app.job.JobScheduler.RESULT_SUCCESS) {
                Log.w("StalkerUpdate", "фоновая проверка не поставлена: " + rc);
            }
        } catch (Exception e) {
            Log.w("StalkerUpdate", "фоновая проверка не поставлена", e);
        }
    }

    /**
     * Rebuilds the Info that remember stored; returns null when nothing was stored or the stored
     * version is not newer than the installed one, e.g. once that update is installed.
     */
    static Info cached(android.content.Context ctx) {
        android.content.SharedPreferences p = prefs(ctx);
        Info info = new Info();
        info.version = p.getString("upd_version", "");
        info.size = p.getLong("upd_size", 0);
        info.changelog = p.getString("upd_changelog", "");
        String dl = p.getString("upd_download", "");
        for (String l : dl.split("\n")) {
            if (!l.isEmpty()) {
                info.download.add(l);
            }
        }
        return info.version.isEmpty() || !isNewer(ctx, info) ? null : info;
    }

    /** Если версия ещё не известна пользователю — запомнить и показать. */
    static void notifyIfNew(android.content.Context ctx, Info info) {
        android.content.SharedPreferences p = prefs(ctx);
        // Example: after 2.3 was notified, 2.3 returns here and 2.4 goes on; the default "0" lets
        // the first newer version through.
        if (compare(info.version, p.getString("upd_notified", "0")) <= 0) {
            return; // уже уведомляли об этой или более новой
        }
        // Marked only once shown, so a version not shown for want of permission comes up later.
        if (show(ctx, info)) p.edit().putString("upd_notified", info.version).apply();
    }

    // --- уведомление ---

    static boolean show(android.content.Context ctx, Info info) {
        // From API 33 posting needs the runtime permission; returning false makes notifyIfNew try
        // again on a later check.
        if (android.os.Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false; // нет разрешения на уведомления
        }
        android.app.NotificationManager nm =
                (android.app.NotificationManager) ctx.getSystemService(
                        android.content.Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new android.app.NotificationChannel(CHANNEL,
                    "Обновления", android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }

        android.content.Intent open = new android.content.Intent(ctx, LauncherActivity.class)
                .putExtra(EXTRA_SHOW, true)   // по тапу — сразу показать обновление
                .addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists only from API 23; FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing PendingIntent with the same request code 0.
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                | (android.os.Build.VERSION.SDK_INT >= 23
                ? android.app.PendingIntent.FLAG_IMMUTABLE : 0);
        android.app.PendingIntent pending = android.app.PendingIntent.getActivity(
                ctx, 0, open, flags);

        StringBuilder text = new StringBuilder(
                ctx.getString(R.string.update_notify_text, info.version));
        if (info.size > 0) {
            text.append(" (").append(Install.formatSize(info.size)).append(')');
        }
        // At most three non-empty trimmed changelog lines keep the notification short.
        String changelog = firstLines(info.changelog, 3);
        if (!changelog.isEmpty()) {
            text.append('\n').append(changelog);
        }

        android.app.Notification.Builder b = android.os.Build.VERSION.SDK_INT >= 26
                ? new android.app.Notification.Builder(ctx, CHANNEL)
                : new android.app.Notification.Builder(ctx);
        b.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(ctx.getString(R.string.update_notify_title))
                .setContentText(text)
                .setStyle(new android.app.Notification.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setAutoCancel(true);
        // A fixed id replaces any earlier update notification instead of stacking, and
        // cancelNotification removes it by the same id.
        nm.notify(NOTIFICATION_ID, b.build());
        return true;
    }

    /**
     * Example: "\n a \n\n b\nc\nd" with 3 gives "a\nb\nc"; null or only blank lines give an empty
     * string.
     */
    static String firstLines(String text, int lines) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String l : text.split("\n")) {
            l = l.trim();
            if (!l.isEmpty() && n < lines) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(l);
                n++;
            }
        }
        return sb.toString();
    }

    static void cancelNotification(android.content.Context ctx) {
        android.app.NotificationManager nm =
                (android.app.NotificationManager) ctx.getSystemService(
                        android.content.Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTIFICATION_ID);
        }
    }
}
