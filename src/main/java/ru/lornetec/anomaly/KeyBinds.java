package ru.lornetec.anomaly;

import android.os.SystemClock;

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
        ACTION.put(51,  "forward");
        ACTION.put(47,  "back");
        ACTION.put(29,  "lstrafe");
        ACTION.put(32,  "rstrafe");
        ACTION.put(62,  "jump");
        ACTION.put(113, "crouch");
        ACTION.put(59,  "accel");
        ACTION.put(52,  "sprint_toggle");
        ACTION.put(45,  "llookout");
        ACTION.put(33,  "rlookout");
        ACTION.put(46,  "wpn_reload");
        ACTION.put(34,  "use");
        ACTION.put(53,  "wpn_next");
        ACTION.put(50,  "wpn_func");
        ACTION.put(7,   "wpn_firemode_next");
        ACTION.put(35,  "drop");
        ACTION.put(37,  "inventory");
        ACTION.put(44,  "active_jobs");
        ACTION.put(41,  "map");
        ACTION.put(40,  "torch");
        ACTION.put(42,  "night_vision");
        ACTION.put(43,  "show_detector");
        ACTION.put(8,   "wpn_1");
        ACTION.put(9,   "wpn_2");
        ACTION.put(10,  "wpn_3");
        ACTION.put(11,  "wpn_4");
        ACTION.put(12,  "wpn_5");
        ACTION.put(13,  "wpn_6");
        ACTION.put(135, "quick_save");
        ACTION.put(139, "quick_load");
        ACTION.put(30,  "safemode");
        ACTION.put(150, "custom19");
        ACTION.put(151, "custom18");
        ACTION.put(15,  "custom14");
        ACTION.put(152, "custom20");
        ACTION.put(153, "custom13");
        ACTION.put(49,  "custom15");
        ACTION.put(138, "freelook");
        ACTION.put(48,  "cam_zoom_in");
        ACTION.put(131, "quick_use_1");
        ACTION.put(132, "quick_use_2");
        ACTION.put(133, "quick_use_3");
        ACTION.put(134, "quick_use_4");
        ACTION.put(144, "custom6");
        ACTION.put(145, "custom1");
        ACTION.put(146, "custom2");
        ACTION.put(148, "custom4");
        ACTION.put(149, "custom5");
    }

    /** Названия клавиш в файле привязок → коды клавиш. */
    private static final Map<String, Integer> NAMES = new HashMap<>();
    static {
        // Letter keys get consecutive codes from 29, so kA is 29 and kZ is 54.
        for (char c = 'A'; c <= 'Z'; c++) NAMES.put("k" + c, c - 'A' + 29);
        for (int i = 0; i <= 9; i++) {
            NAMES.put("k" + i, 7 + i);
            NAMES.put("kNUMPAD" + i, 144 + i);
        }
        for (int i = 1; i <= 12; i++) NAMES.put("kF" + i, 130 + i);

        NAMES.put("kSPACE", 62);     NAMES.put("kRETURN", 66);
        NAMES.put("kTAB", 61);       NAMES.put("kBACK", 67);
        NAMES.put("kLCONTROL", 113); NAMES.put("kRCONTROL", 114);
        NAMES.put("kLSHIFT", 59);    NAMES.put("kRSHIFT", 60);
        NAMES.put("kLMENU", 57);     NAMES.put("kRMENU", 58);
        NAMES.put("kCAPITAL", 115);
        NAMES.put("kMINUS", 69);     NAMES.put("kEQUALS", 70);
        NAMES.put("kLBRACKET", 71);  NAMES.put("kRBRACKET", 72);
        NAMES.put("kBACKSLASH", 73); NAMES.put("kSEMICOLON", 74);
        NAMES.put("kAPOSTROPHE", 75);NAMES.put("kGRAVE", 68);
        NAMES.put("kCOMMA", 55);     NAMES.put("kPERIOD", 56);
        NAMES.put("kSLASH", 76);
        NAMES.put("kUP", 19); NAMES.put("kDOWN", 20);
        NAMES.put("kLEFT", 21); NAMES.put("kRIGHT", 22);
        NAMES.put("kINSERT", 124);   NAMES.put("kDELETE", 112);
        NAMES.put("kHOME", 122);     NAMES.put("kEND", 123);
        NAMES.put("kPGUP", 92);      NAMES.put("kPGDN", 93);
        NAMES.put("kADD", 157);      NAMES.put("kSUBTRACT", 156);
        NAMES.put("kMULTIPLY", 155); NAMES.put("kDIVIDE", 154);
        NAMES.put("kNUMPADENTER", 160); NAMES.put("kNUMPADPERIOD", 158);
    }

    private static File file;
    private static long stamp = -1, checked;
    /**
     * bound is replaced as a whole map on reload and never changed in place.
     */
    private static Map<String, Integer> bound = new HashMap<>();

    /** Зажатые клавиши: код нажатия → код, отправленный движку. */
    private static final Map<Integer, Integer> held = new HashMap<>();

    /** Файл привязок; отметки сбрасываются, чтобы он перечитался. */
    static void init(File keybindFile) {
        file = keybindFile;
        stamp = -1;
        checked = 0;
    }

    /** Клавиша, которой игра обрабатывает кнопку {@code from}. */
    static int down(int from) {
        // The code sent is remembered per physical key, so the matching release sends the same
        // code even if the bindings reload while the key is held.
        int to = map(from);
        held.put(from, to);
        return to;
    }

    /** Отпускание отдаётся тем же кодом, что и нажатие. */
    static int up(int from) {
        Integer to = held.remove(from);
        // A release with no recorded press falls back to the current mapping.
        return to != null ? to : map(from);
    }

    private static int map(int from) {
        String action = ACTION.get(from);
        // Only keys that have a game action are remapped. All other keys pass through unchanged.
        if (action == null) return from;
        refresh();
        Integer to = bound.get(action);
        // An action with no binding in the file keeps the original key code.
        return to != null ? to : from;
    }

    /**
     * Перечитывает привязки, если файл изменился; проверка не чаще раза в 1,5 с.
     */
    private static void refresh() {
        if (file == null) return;
        long now = SystemClock.uptimeMillis();
        if (now - checked < 1_500) return;
        checked = now;

        // lastModified is 0 for a missing file. It is still compared against the stamp like any
        // other value.
        long modified = file.lastModified();
        if (modified == stamp) return;
        // The stamp is updated before the read. If the read fails, the old bindings are kept and
        // no retry happens until the file's modification time changes.
        stamp = modified;

        Map<String, Integer> load = new HashMap<>();
        Map<String, Integer> alt = new HashMap<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Expected line form: "bind <action> <key>" or "bind_sec <action> <key>". Extra
                // tokens are ignored.
                String[] t = line.trim().split("\\s+");
                if (t.length < 3) continue;

                Map<String, Integer> into =
                        "bind".equals(t[0]) ? load : "bind_sec".equals(t[0]) ? alt : null;
                if (into == null) continue;
                Integer code = NAMES.get(t[2]);
                // Key names that are not in NAMES are skipped. If an action appears more than
                // once, its last line wins.
                if (code != null) into.put(t[1], code);
            }
        } catch (Exception e) {
            return;
        }

        // Основная привязка важнее запасной.
        for (Map.Entry<String, Integer> e : alt.entrySet()) load.putIfAbsent(e.getKey(), e.getValue());
        bound = load;
    }
}
