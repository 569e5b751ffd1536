package ru.lornetec.anomaly;

import java.util.Locale;

/** Установка новой версии: размер APK для уведомления и диалога обновления. */
final class Install {

    private Install() {}

    /** Размер для человека в десятичных единицах, как у загрузки игры: «850 КБ», «48,3 МБ», «1,2 ГБ». */
    static String formatSize(long bytes) {
        if (bytes < 1_000_000) {
            return (bytes + 500) / 1000 + " КБ";
        }
        boolean gb = bytes >= 1_000_000_000;
        return String.format(Locale.ROOT, "%.1f", bytes / (gb ? 1e9 : 1e6)).replace('.', ',') + (gb ? " ГБ" : " МБ");
    }
}
