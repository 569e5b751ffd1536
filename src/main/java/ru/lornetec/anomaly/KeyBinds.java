/*
 * Translates Android key codes into the keys the game's own bindings file assigns to the same
 * actions. ACTION gives each handled default key an action name, and refresh reads "bind" and
 * "bind_sec" lines from the file into bound, using NAMES to turn key names into codes. down and
 * map consult bound on each press, reloading it only when the file's timestamp changes and at most
 * every 1.5 s. held records what each press was sent as, so the release matches even if bindings
 * reload in between. All state is static, and init must be called before any remapping happens.
 */
package ru.lornetec.anomaly;

import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Переназначение клавиш по привязкам из файла игры. */
final class KeyBinds {

    /** Код клавиши → действие игры. */
    private static final Map<Integer, String> ACTION = new HashMap<>();
    static {
        ACTION.put(KeyEvent.KEYCODE_W,          "forward");
        ACTION.put(KeyEvent.KEYCODE_S,          "back");
        ACTION.put(KeyEvent.KEYCODE_A,          "lstrafe");
        ACTION.put(KeyEvent.KEYCODE_D,          "rstrafe");
        ACTION.put(KeyEvent.KEYCODE_SPACE,      "jump");
        ACTION.put(KeyEvent.KEYCODE_CTRL_LEFT,  "crouch");
        ACTION.put(KeyEvent.KEYCODE_SHIFT_LEFT, "accel");
        ACTION.put(KeyEvent.KEYCODE_X,          "sprint_toggle");
        ACTION.put(KeyEvent.KEYCODE_Q,          "llookout");
        ACTION.put(KeyEvent.KEYCODE_E,          "rlookout");
        ACTION.put(KeyEvent.KEYCODE_R,          "wpn_reload");
        ACTION.put(KeyEvent.KEYCODE_F,          "use");
        ACTION.put(KeyEvent.KEYCODE_Y,          "wpn_next");
        ACTION.put(KeyEvent.KEYCODE_V,          "wpn_func");
        ACTION.put(KeyEvent.KEYCODE_0,          "wpn_firemode_next");
        ACTION.put(KeyEvent.KEYCODE_G,          "drop");
        ACTION.put(KeyEvent.KEYCODE_I,          "inventory");
        ACTION.put(KeyEvent.KEYCODE_P,          "active_jobs");
        ACTION.put(KeyEvent.KEYCODE_M,          "map");
        ACTION.put(KeyEvent.KEYCODE_L,          "torch");
        ACTION.put(KeyEvent.KEYCODE_N,          "night_vision");
        ACTION.put(KeyEvent.KEYCODE_O,          "show_detector");
        ACTION.put(KeyEvent.KEYCODE_1,          "wpn_1");
        ACTION.put(KeyEvent.KEYCODE_2,          "wpn_2");
        ACTION.put(KeyEvent.KEYCODE_3,          "wpn_3");
        ACTION.put(KeyEvent.KEYCODE_4,          "wpn_4");
        ACTION.put(KeyEvent.KEYCODE_5,          "wpn_5");
        ACTION.put(KeyEvent.KEYCODE_6,          "wpn_6");
        ACTION.put(KeyEvent.KEYCODE_F5,         "quick_save");
        ACTION.put(KeyEvent.KEYCODE_F9,         "quick_load");
        ACTION.put(KeyEvent.KEYCODE_B,          "safemode");
        ACTION.put(KeyEvent.KEYCODE_NUMPAD_6,   "custom19");
        ACTION.put(KeyEvent.KEYCODE_NUMPAD_7,   "custom18");
        ACTION.put(KeyEvent.KEYCODE_8,          "custom14");
        ACTION.put(KeyEvent.KEYCODE_NUMPAD_8,   "custom20");
        ACTION.put(KeyEvent.KEYCODE_NUMPAD_9,   "custom13");
        ACTION.put(KeyEvent.KEYCODE_U,          "custom15");
        ACTION.put(KeyEvent.KEYCODE_F8,         "freelook");
        ACTION.put(KeyEvent.KEYCODE_T,          "cam_zoom_in");
        ACTION.put(KeyEvent.KEYCODE_F1,         "quick_use_1");
        ACTION.put(KeyEvent.KEYCODE_F2,         "quick_use_2");
        ACTION.put(KeyEvent.KEYCODE_F3,         "quick_use_3");
        ACTION.put(KeyEvent.KEYCODE_F4,         "quick_use_4");
        ACTION.put(KeyEvent.KEYCODE_NUMPAD_0,   "custom6");
        ACTION.put(KeyEvent.KEYCODE_NUMPAD_1,   "custom1");
        ACTION.put(KeyEvent.KEYCODE_NUMPAD_2,   "custom2");
        ACTION.put(KeyEvent.KEYCODE_NUMPAD_4,   "custom4");
        ACTION.put(KeyEvent.KEYCODE_NUMPAD_5,   "custom5");
    }

    /** Названия клавиш в файле привязок → коды клавиш. */
    private static final Map<String, Integer> NAMES = new HashMap<>();
    static {
        // Letter keys get consecutive codes from KEYCODE_A, so kA is 29 and kZ is 54.
        for (char c = 'A'; c <= 'Z'; c++) NAMES.put("k" + c, c - 'A' + KeyEvent.KEYCODE_A);
        for (int i = 0; i <= 9; i++) {
            NAMES.put("k" + i, KeyEvent.KEYCODE_0 + i);
            NAMES.put("kNUMPAD" + i, KeyEvent.KEYCODE_NUMPAD_0 + i);
        }
        // kF1 maps to KEYCODE_F1 and each next number adds one, up to kF12.
        for (int i = 1; i <= 12; i++) NAMES.put("kF" + i, KeyEvent.KEYCODE_F1 - 1 + i);

        NAMES.put("kSPACE", KeyEvent.KEYCODE_SPACE);              NAMES.put("kRETURN", KeyEvent.KEYCODE_ENTER);
        NAMES.put("kTAB", KeyEvent.KEYCODE_TAB);                  NAMES.put("kBACK", KeyEvent.KEYCODE_DEL);
        NAMES.put("kLCONTROL", KeyEvent.KEYCODE_CTRL_LEFT);       NAMES.put("kRCONTROL", KeyEvent.KEYCODE_CTRL_RIGHT);
        NAMES.put("kLSHIFT", KeyEvent.KEYCODE_SHIFT_LEFT);        NAMES.put("kRSHIFT", KeyEvent.KEYCODE_SHIFT_RIGHT);
        NAMES.put("kLMENU", KeyEvent.KEYCODE_ALT_LEFT);           NAMES.put("kRMENU", KeyEvent.KEYCODE_ALT_RIGHT);
        NAMES.put("kCAPITAL", KeyEvent.KEYCODE_CAPS_LOCK);
        NAMES.put("kMINUS", KeyEvent.KEYCODE_MINUS);              NAMES.put("kEQUALS", KeyEvent.KEYCODE_EQUALS);
        NAMES.put("kLBRACKET", KeyEvent.KEYCODE_LEFT_BRACKET);    NAMES.put("kRBRACKET", KeyEvent.KEYCODE_RIGHT_BRACKET);
        NAMES.put("kBACKSLASH", KeyEvent.KEYCODE_BACKSLASH);      NAMES.put("kSEMICOLON", KeyEvent.KEYCODE_SEMICOLON);
        NAMES.put("kAPOSTROPHE", KeyEvent.KEYCODE_APOSTROPHE);    NAMES.put("kGRAVE", KeyEvent.KEYCODE_GRAVE);
        NAMES.put("kCOMMA", KeyEvent.KEYCODE_COMMA);              NAMES.put("kPERIOD", KeyEvent.KEYCODE_PERIOD);
        NAMES.put("kSLASH", KeyEvent.KEYCODE_SLASH);
        NAMES.put("kUP", KeyEvent.KEYCODE_DPAD_UP);               NAMES.put("kDOWN", KeyEvent.KEYCODE_DPAD_DOWN);
        NAMES.put("kLEFT", KeyEvent.KEYCODE_DPAD_LEFT);           NAMES.put("kRIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
        NAMES.put("kINSERT", KeyEvent.KEYCODE_INSERT);            NAMES.put("kDELETE", KeyEvent.KEYCODE_FORWARD_DEL);
        NAMES.put("kHOME", KeyEvent.KEYCODE_MOVE_HOME);           NAMES.put("kEND", KeyEvent.KEYCODE_MOVE_END);
        NAMES.put("kPGUP", KeyEvent.KEYCODE_PAGE_UP);             NAMES.put("kPGDN", KeyEvent.KEYCODE_PAGE_DOWN);
        NAMES.put("kADD", KeyEvent.KEYCODE_NUMPAD_ADD);           NAMES.put("kSUBTRACT", KeyEvent.KEYCODE_NUMPAD_SUBTRACT);
        NAMES.put("kMULTIPLY", KeyEvent.KEYCODE_NUMPAD_MULTIPLY); NAMES.put("kDIVIDE", KeyEvent.KEYCODE_NUMPAD_DIVIDE);
        NAMES.put("kNUMPADENTER", KeyEvent.KEYCODE_NUMPAD_ENTER); NAMES.put("kNUMPADPERIOD", KeyEvent.KEYCODE_NUMPAD_DOT);
    }

    private static File file;
    /**
     * stamp holds the file's last seen modification time and checked holds the uptime of the last
     * check. -1 never equals a real lastModified value, including the 0 reported for a missing
     * file.
     */
    private static long stamp = -1, checked;
    private static Map<String, Integer> bound = new HashMap<>();

    /** Зажатые клавиши: код нажатия → код, отправленный движку. */
    private static final Map<Integer, Integer> held = new HashMap<>();

    /** Файл привязок; отметки сбрасываются, чтобы он перечитался. */
    static void init(File keybindFile) {
        // Resetting both marks makes the next remapped press read the new file at once.
        file = keybindFile;
        stamp = -1;
        checked = 0;
    }

    /** Клавиша, которой игра обрабатывает кнопку {@code from}. */
    static int down(int from) {
        int to = map(from);
        // Remembers the code sent for this press, so up returns the same code later.
        held.put(from, to);
        return to;
    }

    /** Отпускание отдаётся тем же кодом, что и нажатие. */
    static int up(int from) {
        Integer to = held.remove(from);
        // A release with no recorded press is mapped using the current bindings.
        return to != null ? to : map(from);
    }

    private static int map(int from) {
        String action = ACTION.get(from);
        // Keys outside ACTION pass through unchanged and never trigger a reload.
        if (action == null) return from;
        refresh();
        Integer to = bound.get(action);
        // An action the file does not bind keeps its default key. Example: the line "bind jump kC"
        // makes SPACE send KEYCODE_C.
        return to != null ? to : from;
    }

    /**
     * Перечитывает привязки, если файл изменился; проверка не чаще раза в 1,5 с.
     */
    private static void refresh() {
        if (file == null) return;
        long now = SystemClock.uptimeMillis();
        // Throttles the file check to once every 1 500 ms of uptime.
        if (now - checked < 1_500) return;
        checked = now;

        long modified = file.lastModified();
        if (modified == stamp) return;
        // The timestamp is recorded before reading, so a file that fails to read is not retried
        // until its modification time changes.
        stamp = modified;

        Map<String, Integer> load = new HashMap<>();
        Map<String, Integer> alt = new HashMap<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Expects "bind action keyName" style lines. Leading spaces are trimmed, tokens
                // after the third are ignored, and lines with fewer than three tokens are skipped.
                String[] t = line.trim().split("\\s+");
                if (t.length < 3) continue;

                Map<String, Integer> into =
                        "bind".equals(t[0]) ? load : "bind_sec".equals(t[0]) ? alt : null;
                if (into == null) continue;
                Integer code = NAMES.get(t[2]);
                // Unknown key names are dropped. If an action appears twice in the same section,
                // the later line wins.
                if (code != null) into.put(t[1], code);
            }
        } catch (Exception e) {
            // On a read error the previous bindings stay in effect.
            return;
        }

        // Основная привязка важнее запасной.
        for (Map.Entry<String, Integer> e : alt.entrySet()) load.putIfAbsent(e.getKey(), e.getValue());
        // The whole map is swapped in at once, so map never sees a half-built set.
        bound = load;
    }
}
