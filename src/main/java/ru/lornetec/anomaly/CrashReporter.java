package ru.lornetec.anomaly;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.UUID;

import org.json.JSONObject;

/** Сведения об установке для отчётов и магазина. */
final class CrashReporter {

    private CrashReporter() {}

    /** Id этой установки: создаётся один раз и хранится в настройках. */
    static synchronized String installId(SharedPreferences prefs) {
        String id = prefs.getString("install_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }

    /**
     * Общая часть отчёта: вид отчёта, установка, устройство, Android, видеочип, настройки лаунчера и его
     * версия; extra — подробности отчёта (может быть null).
     */
    static JSONObject base(Context c, SharedPreferences prefs, String kind, JSONObject extra)
            throws Exception {
        // Throws if the package is not found, hence the throws clause.
        PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        return new JSONObject()
                .put("kind", kind)
                .put("install", installId(prefs))
                .put("time", System.currentTimeMillis())
                .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                .put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
                .put("gpu", prefs.getString("gpu_renderer", ""))
                .put("settings", new JSONObject(prefs.getAll()))
                .put("launcher_version", pi.versionName)
                .put("version_code", pi.versionCode)
                .putOpt("extra", extra);
    }
}
