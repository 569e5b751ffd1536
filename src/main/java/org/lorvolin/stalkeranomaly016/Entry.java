/*
 * Watches activity lifecycle for the activity whose class is exactly
 * ru.lornetec.anomaly.LauncherActivity; on each resume of it, s.g is called and a delayed toast is
 * scheduled for when that activity holds window focus. The static current reference holds the
 * resumed launcher activity and is cleared on pause, stop or destroy, so a pending toast runnable
 * stops if the activity left the foreground. Static flags keep the callback registration and the
 * toast to once per process.
 */
package org.lorvolin.stalkeranomaly016;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

import java.lang.ref.WeakReference;

/**
 * Registers activity callbacks once; when the launcher activity is resumed it runs the update check
 * and, once the window has focus, shows a one-time toast.
 */
public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {
    private static boolean shown, registered;
    private static WeakReference<Activity> current = new WeakReference<>(null);

    @Override public void onCreate() { super.onCreate(); install(this); }

    public static void install(Application app) {
        // The registered flag stops a second registration if install is called again besides from
        // onCreate.
        if (!registered) { app.registerActivityLifecycleCallbacks(new Entry()); registered = true; }
    }
    @Override public void onActivityCreated(Activity a, Bundle s) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
    @Override public void onActivityStopped(Activity a) { forget(a); }
    @Override public void onActivityDestroyed(Activity a) { forget(a); }

    @Override public void onActivityResumed(final Activity a) {
        if (!a.getClass().getName().equals("ru.lornetec.anomaly.LauncherActivity")) return;
        current = new WeakReference<>(a);
        // A RuntimeException from s.g is only logged, so the resume continues and the toast is
        // still scheduled.
        try { s.g(a); }
        catch (RuntimeException e) { Log.w("AV-ANOMALY016", "Update check unavailable", e); }
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            int retries;
            @Override public void run() {
                // current.get() != a stops a runnable whose activity was paused or replaced by a
                // newer resume.
                if (shown || current.get() != a || a.isFinishing() || a.isDestroyed()) return;
                // wait for window focus, retrying up to 20 times
                if (!a.hasWindowFocus()) {
                    // First try at 700 ms, then up to 20 reposts at 250 ms, so waiting ends near
                    // 5700 ms; each resume starts its own counter.
                    if (retries++ < 20) h.postDelayed(this, 250);
                    return;
                }
                Toast.makeText(a, "MODHUB.EXAMPLE", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-ANOMALY016", "ready");
            }
        }, 700);
    }
    private void forget(Activity a) { if (current.get() == a) current = new WeakReference<>(null); }
    @Override public void onActivityPaused(Activity a) { forget(a); }
}
