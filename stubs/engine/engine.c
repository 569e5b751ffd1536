/*
 * Stand-in for the native game engine and SDL's native side (libc++_shared, libSDL2, libmain):
 * the engine can't run here. The build compiles this file into target/native/libmain.so, beside
 * empty libSDL2.so and libc++_shared.so, the other names GameActivity.getLibraries() loads: one
 * library holds the code, so every call reaches one copy of the state. So far it implements
 * SDL's input calls over a small in-memory input state (held keys and pad buttons, mouse buttons,
 * summed mouse motion) and keeps a log of what arrived, which tests read through
 * EngineInput.events().
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define KEYS 512

static unsigned char keys[KEYS], pad[KEYS];
static int mouse_buttons;
static float mouse_dx, mouse_dy;
static char input_log[16384];
static size_t log_len;

/* appends one line; when full, the older half is dropped */
static void note(const char *line) {
    size_t n = strlen(line);
    if (log_len + n + 1 >= sizeof input_log) {
        size_t cut = log_len / 2;
        while (cut < log_len && input_log[cut - 1] != '\n') cut++;
        memmove(input_log, input_log + cut, log_len - cut);
        log_len -= cut;
    }
    memcpy(input_log + log_len, line, n);
    log_len += n;
    input_log[log_len++] = '\n';
    input_log[log_len] = 0;
}

static void key(const char *what, int code, int down, unsigned char *held) {
    char line[64];
    if (code >= 0 && code < KEYS) held[code] = (unsigned char) down;
    snprintf(line, sizeof line, "%s %s %d", what, down ? "down" : "up", code);
    note(line);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass c, jint code) {
    key("key", code, 1, keys);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass c, jint code) {
    key("key", code, 0, keys);
}

/* button and action are Android's MotionEvent values; relative: x, y are a move by that much */
JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeMouse(JNIEnv *env, jclass c,
        jint button, jint action, jfloat x, jfloat y, jboolean relative) {
    char line[96];
    if (action == 0) mouse_buttons |= button;          /* ACTION_DOWN */
    else if (action == 1) mouse_buttons &= ~button;    /* ACTION_UP */
    else if (relative) { mouse_dx += x; mouse_dy += y; }
    snprintf(line, sizeof line, "mouse %d %d %.1f %.1f %d", button, action, x, y, relative ? 1 : 0);
    note(line);
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLControllerManager_onNativePadDown(JNIEnv *env, jclass c,
        jint dev, jint code) {
    key("pad", code, 1, pad);
    return 0;
}

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLControllerManager_onNativePadUp(JNIEnv *env, jclass c,
        jint dev, jint code) {
    key("pad", code, 0, pad);
    return 0;
}

/* tests: the lines logged since the last call, one an event ("key down 39", "mouse 1 0 0.0 0.0 1") */
JNIEXPORT jstring JNICALL Java_ru_lornetec_anomaly_EngineInput_events(JNIEnv *env, jclass c) {
    jstring s = (*env)->NewStringUTF(env, input_log);
    log_len = 0;
    input_log[0] = 0;
    return s;
}
