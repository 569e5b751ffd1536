package ru.lornetec.anomaly;

/** What the engine stand-in (stubs/engine, loaded by SDLActivity) received through SDL's input calls. */
final class EngineInput {
    /** The lines logged since the last call, one an event: "key down 39", "mouse 1 0 0.0 0.0 1". */
    static native String events();
}
