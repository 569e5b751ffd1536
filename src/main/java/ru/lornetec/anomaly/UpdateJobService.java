package ru.lornetec.anomaly;

/** Раз в 6 часов: проверить версию и, если новая, показать уведомление. */
public final class UpdateJobService extends android.app.job.JobService {

    @Override
    public boolean onStartJob(android.app.job.JobParameters params) {
        // onStartJob runs on the main thread, so the network work moves to its own thread.
        new Thread(() -> {
            UpdateChecker.Info info = UpdateChecker.fetch(getApplicationContext());
            if (UpdateChecker.isNewer(getApplicationContext(), info)) {
                UpdateChecker.notifyIfNew(getApplicationContext(), info);
            }
            // отложенные рассылки
            Broadcasts.notifyPending(getApplicationContext());
            // false means no retry for this run, and the periodic schedule continues.
            jobFinished(params, false);
        }, "update-job").start();
        return true;   // работа асинхронная
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters params) {
        return true; // при остановке — перепланировать
    }
}
