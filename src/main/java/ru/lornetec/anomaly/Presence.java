package ru.lornetec.anomaly;

/**
 * Пульс установки: пока лаунчер или игра на экране, раз в минуту сообщает серверу, что установка в
 * сети. Сервер считает такие установки и отвечает, сколько сталкеров в Зоне и сколько у игрока
 * непрочитанных сообщений; эти числа показывает карточка «СТАЛКЕРЫ».
 */
final class Presence {

    /** Сталкеров в Зоне по последнему ответу (-1 — ответа ещё не было) и непрочитанных сообщений. */
    static volatile int online = -1, unread;
    /** Зовётся из потока пульса после каждого ответа сервера. */
    static volatile Runnable onCounts;

    private static Thread beat;

    private Presence() {}

    static synchronized void start(String installId, String version) {
        // Only one pulse thread exists. Repeated calls while it runs are ignored, even with a
        // different installId or version.
        if (beat == null) {
            beat = SocialApi.pulse("presence", () -> SocialApi.body("install", installId, "v", version), r -> {
                if (r.ok()) {
                    // A reply without "online" puts the count back to -1, shown as unknown.
                    online = r.body.optInt("online", -1);
                    unread = r.body.optInt("unread");
                    // The volatile field is read once, so a concurrent reset to null between the
                    // check and run() cannot throw. The callback runs on the pulse thread, not the
                    // UI thread.
                    Runnable cb = onCounts;
                    if (cb != null) {
                        cb.run();
                    }
                }
            });
        }
    }

    static synchronized void stop() {
        if (beat != null) {
            beat.interrupt();
            // Clearing the field lets a later start() create a fresh thread.
            beat = null;
        }
    }
}
