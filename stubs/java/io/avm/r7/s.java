package io.avm.r7;

import android.app.Activity;

/**
 * Stand-in for the outside SDK that Entry calls on every resume of the launcher. The real SDK
 * can't be had here; this one does nothing, so the launcher's own code runs on.
 */
public final class s {
    private s() {}

    public static void g(Activity a) {}
}
