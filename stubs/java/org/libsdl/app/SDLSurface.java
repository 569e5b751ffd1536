package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for SDL's SDLSurface: the surface the engine draws on, and the flag GameActivity sets
 * so that the native side reports the buffer size as the device size.
 */
public class SDLSurface extends SurfaceView {

    public static boolean sReportSurfaceAsDevice;

    public SDLSurface(Context context) {
        // Unlike SDL's, adds no surface, key or touch listeners.
        super(context);
    }
}
