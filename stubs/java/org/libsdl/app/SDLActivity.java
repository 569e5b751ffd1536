package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity): only the members that GameActivity
 * and TouchControls use. As in SDL, it loads the libraries that getLibraries() names, puts the
 * surface from createSDLSurface into mLayout, runs the engine's main with getArguments() on the
 * first resume and sends it quit in onDestroy; its input calls are native, implemented by the
 * engine's library (here the stand-in built from stubs/engine, whose main starts the game on the
 * engine's own thread and returns, so the stand-in calls it directly rather than on SDL's thread
 * once the surface is up).
 */
public class SDLActivity extends Activity {

    protected static ViewGroup mLayout;
    protected static SDLSurface mSurface;
    public static boolean mBrokenLibraries;
    public static boolean mHasFocus;
    private boolean mainStarted;

    protected String[] getLibraries() {
        return new String[]{ "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    /**
     * Empty here; SDL requests an orientation worked out from these arguments.
     */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        try {
            for (String lib : getLibraries()) System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            mBrokenLibraries = true;
        }
        // SDL shows an error dialog at this point; this stub leaves the window blank.
        if (mBrokenLibraries) {
            mLayout = null;
            return;
        }
        mSurface = createSDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBrokenLibraries || mainStarted) return;
        mainStarted = true;
        String[] libs = getLibraries();
        nativeRunMain("lib" + libs[libs.length - 1] + ".so", "SDL_main", getArguments());
    }

    @Override
    protected void onDestroy() {
        if (!mBrokenLibraries) nativeSendQuit();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
    }

    public static native int nativeRunMain(String library, String function, Object arguments);
    public static native void nativeSendQuit();
    public static native void onNativeKeyDown(int keycode);
    public static native void onNativeKeyUp(int keycode);
    /** button: MotionEvent.BUTTON_*; action: MotionEvent.ACTION_*; relative: x, y are deltas. */
    public static native void onNativeMouse(int button, int action, float x, float y, boolean relative);
}
