package org.libsdl.app;

/**
 * Stand-in for SDL's SDLControllerManager: the gamepad button calls that GameActivity makes,
 * native as in SDL (implemented by the engine's library).
 */
public class SDLControllerManager {

    public static native int onNativePadDown(int deviceId, int keycode);
    public static native int onNativePadUp(int deviceId, int keycode);
}
