package ru.lornetec.anomaly;

import android.content.SharedPreferences;

import java.util.UUID;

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
}
