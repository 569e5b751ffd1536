/*
 * Prepares an external game folder for the engine and reports what is wrong with it. It finds the
 * game folder on shared storage, checks that the required archives exist and that their chunk
 * layout can be walked to the end, and moves stray patch archives into place. prepare runs on each
 * launch: when the APK stamp changes or the shaders look incomplete, it unpacks the APK's overlay
 * assets into the app's own subfolder, then rewrites fsgame.ltx and edits user.ltx through a chain
 * of setUserSettings calls driven by launcher preferences, with the texture ceiling applied last.
 * After a run, lastFailure and tracedNote read the crash, hang, early and engine log files that
 * are newer than the launch time and build a report from them. A manifest in app-private storage
 * records the size and CRC of each unpacked overlay file, so later calls can tell which of those
 * files were edited.
 */
package ru.lornetec.anomaly;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

final class GameFiles {

    /**
     * Holds only static members; the private constructor blocks instances.
     */
    private GameFiles() {}

    /**
     * Receives status text during prepare. extractTree sends one message for every 50th extracted
     * file.
     */
    interface Progress { void onProgress(String message); }

    /**
     * Subfolder inside the game folder that holds everything the app writes there: the gamedata
     * overlay, appdata and fsgame.ltx.
     */
    static final String OWN_DIR = "openxray";
    static final String FSGAME = "fsgame.ltx";
    /**
     * Key in the "launcher" preferences. prepare treats any value other than "eng", including a
     * missing one, as "rus".
     */
    static final String PREF_LANG = "game_lang";

    /**
     * All fixed candidate paths and the breadth-first search in findGameDir are resolved under
     * this root.
     */
    static File storageRoot() { return Environment.getExternalStorageDirectory(); }

    /**
     * Moves stray xpatch_*.db files from the game folder or its localization folder into
     * db/patches, where fsgame's $arch_dir_patches$ reads them. Does nothing if db/patches already
     * holds any xpatch_ file, so a correct layout is never touched. A file that already exists in
     * db/patches is never overwritten.
     */
    static void fixPatchPlacement(File gameDir) {
        // A null game folder means there is nothing to move.
        if (gameDir == null) return;
        // This is null while db/patches does not exist. The folder is then created only when the
        // first stray file turns up.
        File patches = findDirIgnoreCase(gameDir, "db/patches");
        File[] mine = patches == null ? null : patches.listFiles();
        // Any file with the xpatch_ prefix counts here, whatever its extension, and one such file
        // stops the whole method.
        if (mine != null) for (File f : mine)
            if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).startsWith("xpatch_")) return;

        // The localization folder is scanned before the game root. A null entry, when that folder
        // is absent, is skipped by the listing check below.
        File[] strays = {findDirIgnoreCase(gameDir, "localization"), gameDir};
        for (File dir : strays) {
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) continue;
            for (File f : files) {
                String lower = f.getName().toLowerCase(Locale.ROOT);
                // Both tests run on the lowercased name, so XPATCH_01.DB qualifies and
                // xpatch_01.txt does not.
                if (!f.isFile() || !lower.startsWith("xpatch_") || !lower.endsWith(".db")) continue;
                // The directory is created lazily, so a game folder with no strays stays
                // untouched. If mkdirs fails, moving stops for every remaining file.
                if (patches == null) {
                    patches = new File(gameDir, "db/patches");
                    if (!patches.isDirectory() && !patches.mkdirs()) return;
                }
                File dest = new File(patches, f.getName());
                // The file keeps its own name casing. The result of renameTo is not checked, so a
                // failed move leaves the file where it was.
                if (!dest.exists()) f.renameTo(dest);
            }
        }
    }

    /**
     * Each entry is {folder relative to the game folder, archive file name}, and both parts are
     * matched case-insensitively. checkArchives, archiveCount and, through FULL_ARCHIVES,
     * findGameDir all rely on this list.
     */
    static final String[][] REQUIRED = {
            {"db", "files.db0"},
            {"db/configs", "configs.db0"},
            {"db/configs", "scripts.db0"},
            {"db/configs", "spawns.db0"},
            {"db/levels", "levels.db0"},
            {"db/meshes", "meshes.db0"},
            {"db/sounds", "sounds.db0"},
            {"db/textures", "textures.db0"}
    };
    /**
     * Eight entries, so findGameDir stops searching as soon as one folder holds all eight.
     */
    static final int FULL_ARCHIVES = REQUIRED.length;

    /**
     * Returns null when every required archive is present and each archive it checks passes
     * archiveProblem. Otherwise it returns a user-facing message: the missing files on one line,
     * one line per broken archive, and then copy instructions that include the absolute game path.
     */
    static String checkArchives(File gameDir) {
        StringBuilder broken = new StringBuilder();
        StringBuilder missing = new StringBuilder();
        for (String[] req : REQUIRED) {
            // A missing folder yields null, and findIgnoreCase returns null for a null directory,
            // so an absent folder is counted as a missing file.
            File db = findIgnoreCase(findDirIgnoreCase(gameDir, req[0]), req[1]);
            if (db == null) {
                // Missing entries are joined with ", ", for example "db/files.db0,
                // db/levels/levels.db0".
                missing.append(missing.length() == 0 ? "" : ", ").append(req[0]).append('/').append(req[1]);
                continue;
            }
            String problem = archiveProblem(db);
            if (problem != null) broken.append("— ").append(req[0]).append('/').append(db.getName())
                    .append(": ").append(problem).append('\n');
        }
        // Second pass: every other archive-like file directly in db or in one of its immediate
        // subfolders is also checked, so a truncated patch or mod archive is reported too.
        File db = findDirIgnoreCase(gameDir, "db");
        File[] top = db == null ? null : db.listFiles();
        if (top != null) for (File d : top) {
            // Plain files lying directly in db are wrapped in a one-element array so they go
            // through the same loop as subfolder contents.
            File[] files = d.isDirectory() ? d.listFiles() : new File[]{d};
            if (files == null) continue;
            for (File f : files) {
                String name = f.getName().toLowerCase(Locale.ROOT);
                // Accepts names ending in ".db" plus at most one digit or lowercase letter, such
                // as "xpatch_02.db" or "meshes.db0", but not "x.db10".
                if (!f.isFile() || !name.matches(".*\\.db[0-9a-z]?$")) continue;
                boolean known = false;
                // The name is compared without regard to folder, so any file that shares a
                // required archive's name is skipped in this pass.
                for (String[] req : REQUIRED) known |= f.getName().equalsIgnoreCase(req[1]);
                if (known) continue;
                String problem = archiveProblem(f);
                if (problem != null) broken.append("— ").append(d.getName()).append('/').append(f.getName())
                        .append(": ").append(problem).append('\n');
            }
        }
        // Null tells the caller that no problem was found.
        if (broken.length() == 0 && missing.length() == 0) return null;
        StringBuilder msg = new StringBuilder(
                "С файлами игры что-то не так, с ними игра не запустится.\n\n");
        if (missing.length() > 0) msg.append("Нет файлов: ").append(missing).append("\n\n");
        if (broken.length() > 0) msg.append(broken).append('\n');
        msg.append("Скопируйте папку db и файл fsgame.ltx заново из своей копии «Аномалии» 1.5.3 в папку ")
                .append(gameDir.getAbsolutePath())
                .append(". Сборки и «кэши» из интернета часто бывают обрезаны или переделаны —"
                        + " с ними порт не работает.");
        return msg.toString();
    }

    /**
     * A path with slashes is resolved one segment at a time, matching each segment
     * case-insensitively, so "db/configs" also finds DB/Configs. Returns null if any segment is
     * missing, and a null dir gives null.
     */
    static File findDirIgnoreCase(File dir, String relative) {
        int slash = relative.indexOf('/');
        // Splits at the first slash and recurses, so "db/configs" finds "db" first and then
        // "configs" inside it. A leading slash (index 0) is not split and becomes part of a single
        // name.
        if (slash > 0) return findDirIgnoreCase(findDirIgnoreCase(dir, relative.substring(0, slash)),
                relative.substring(slash + 1));
        // Only directories match. When several differ only in case, the first one in listFiles
        // order wins.
        File[] list = dir == null ? null : dir.listFiles();
        if (list != null) for (File f : list)
            if (f.isDirectory() && f.getName().equalsIgnoreCase(relative)) return f;
        return null;
    }

    /**
     * File counterpart of findDirIgnoreCase. It matches regular files only, and a null directory
     * or an unreadable listing gives null.
     */
    private static File findIgnoreCase(File dir, String name) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list != null) for (File f : list)
            if (f.isFile() && f.getName().equalsIgnoreCase(name)) return f;
        return null;
    }

    /**
     * Walks the file as a chain of chunks, each starting with an 8-byte header: a little-endian
     * 32-bit id, then a 32-bit data length. It returns null only when the chunks end exactly at
     * the file size and at least one chunk has id 1. Otherwise it returns a Russian reason string.
     */
    private static String archiveProblem(File db) {
        long size = db.length();
        // Files shorter than 16 bytes are rejected without being opened.
        if (size < 16) return "пустой файл";
        try (RandomAccessFile raf = new RandomAccessFile(db, "r")) {
            boolean hasList = false;
            long pos = 0;
            int chunks = 0;
            byte[] header = new byte[8];
            while (pos < size) {
                // The count is compared before it is incremented, so up to 65 chunks are accepted
                // and a 66th is rejected. A header that would run past the end is rejected too.
                if (chunks++ > 64 || pos + 8 > size) return "не похож на архив игры";
                raf.seek(pos);
                raf.readFully(header);
                // Each byte is masked with 0xFF to stop sign extension and shifted into
                // little-endian order, so bytes 01 00 00 80 give 0x80000001.
                long id = (header[0] & 0xFFL) | (header[1] & 0xFFL) << 8
                        | (header[2] & 0xFFL) << 16 | (header[3] & 0xFFL) << 24;
                long len = (header[4] & 0xFFL) | (header[5] & 0xFFL) << 8
                        | (header[6] & 0xFFL) << 16 | (header[7] & 0xFFL) << 24;
                // The highest bit is dropped before the compare, so both 0x00000001 and 0x80000001
                // count as id 1.
                if ((id & 0x7FFFFFFFL) == 1L) hasList = true;
                // The length is unsigned, up to about 4 GiB, and pos is a long, so this sum cannot
                // overflow.
                pos += 8 + len;
                // The shortfall is rounded up to whole MiB. One missing byte gives (1+1048575)>>20
                // = 1, exactly 1048576 also gives 1, and 1048577 gives 2.
                if (pos > size) return "обрезан, не хватает около " + ((pos - size + 1048575) >> 20)
                        + " МБ — скопирован или скачан не до конца";
            }
            // The loop ends only when pos lands exactly on the file size.
            return hasList ? null : "нет списка файлов — это не архив «Аномалии»";
        } catch (IOException e) {
            // Read errors are reported with the exception message instead of being thrown.
            return "не читается: " + e.getMessage();
        }
    }

    /**
     * Counts the REQUIRED archives present by name only, from 0 to 8, without checking their
     * contents. A null or non-directory folder gives 0.
     */
    static int archiveCount(File gameDir) {
        if (gameDir == null || !gameDir.isDirectory()) return 0;
        int found = 0;
        for (String[] req : REQUIRED)
            if (findIgnoreCase(findDirIgnoreCase(gameDir, req[0]), req[1]) != null) found++;
        return found;
    }

    static File findGameDir() {
        File root = storageRoot();
        String[] candidates = {
                "Download/S.T.A.L.K.E.R. Anomaly", "S.T.A.L.K.E.R. Anomaly",
                "Download/Anomaly", "Anomaly", "Games/Anomaly",
                "Download/Anomaly-1.5.3", "Anomaly-1.5.3",
                "Download/Аномалия", "Аномалия", "Download/Stalker Anomaly",
                "Stalker Anomaly"
        };
        // The first fixed candidate with at least one required archive is returned at once, even
        // if it is incomplete.
        for (String rel : candidates) {
            File f = new File(root, rel);
            if (archiveCount(f) > 0) return f;
        }
        // Two queues kept in lockstep: each poll from dirs is paired with a poll from depth, so
        // every folder keeps its own level.
        ArrayDeque<File> dirs = new ArrayDeque<>();
        ArrayDeque<Integer> depth = new ArrayDeque<>();
        HashSet<String> seen = new HashSet<>();
        // Download and Documents are queued ahead of the root, so they are searched first. When
        // the root's children reach them again, the seen set drops them.
        File[] priority = {new File(root, "Download"), new File(root, "Documents"), root};
        for (File r : priority) { dirs.add(r); depth.add(0); }
        File best = null;
        int bestCount = 0;
        int visited = 0;
        // At most 1500 distinct folders are examined, however deep the tree goes.
        while (!dirs.isEmpty() && visited < 1500) {
            File dir = dirs.poll();
            int level = depth.poll();
            String key;
            // Canonical paths merge folders reached through links or aliases. If canonicalization
            // fails, the absolute path is the fallback key.
            try { key = dir.getCanonicalPath(); } catch (Exception e) { key = dir.getAbsolutePath(); }
            if (!seen.add(key)) continue;
            visited++;
            int count = archiveCount(dir);
            // Strictly greater keeps the first folder found with the highest count. That folder is
            // returned when the queue runs out or the limit is hit, and null is returned if no
            // folder had any archive.
            if (count > bestCount) { best = dir; bestCount = count; }
            // A folder holding all eight archives ends the search immediately.
            if (count >= FULL_ARCHIVES) return dir;
            // Folders at level 4 are still counted but not expanded, so the search reaches four
            // levels below each starting folder.
            if (level >= 4) continue;
            File[] children = dir.listFiles();
            if (children == null) continue;
            for (File c : children) {
                String n = c.getName();
                if (!c.isDirectory() || n.startsWith(".")) continue;
                // The top-level Android folder is skipped only when the storage root itself is
                // being listed.
                if (level == 0 && dir.equals(root) && n.equals("Android")) continue;
                dirs.add(c);
                depth.add(level + 1);
            }
        }
        return best;
    }

    // ===== Отпечаток оверлея: размер и CRC каждого распакованного файла =====
    static final Set<String> SETTINGS_FILES = new HashSet<>(
            Arrays.asList("configs/localization.ltx", "configs/axr_options.ltx"));

    /**
     * The name comes from the hash of gamedata's absolute path, so each game folder has its own
     * manifest in the private files dir. For example, a hash of -1 gives "overlay_ffffffff.txt".
     */
    private static File overlayManifest(Context ctx, File gamedata) {
        return new File(ctx.getFilesDir(),
                "overlay_" + Integer.toHexString(gamedata.getAbsolutePath().hashCode()) + ".txt");
    }

    /**
     * Streams the file in 64 KiB blocks into a CRC32 and returns its 32-bit value as a long.
     */
    private static long crcOf(File f) throws IOException {
        CRC32 crc = new CRC32();
        byte[] b = new byte[65536];
        try (InputStream in = new FileInputStream(f)) {
            int n;
            while ((n = in.read(b)) > 0) crc.update(b, 0, n);
        }
        return crc.getValue();
    }

    /**
     * Recurses through the tree and writes one line per regular file as "path|length|crc". Paths
     * are relative to gamedata and joined with '/', and directories add no line of their own.
     */
    private static void manifestWalk(File dir, String rel, StringBuilder out) throws IOException {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            String path = rel.isEmpty() ? f.getName() : rel + "/" + f.getName();
            if (f.isDirectory()) manifestWalk(f, path, out);
            else out.append(path).append('|').append(f.length()).append('|').append(crcOf(f)).append('\n');
        }
    }

    /** Запоминает отпечаток распакованного оверлея — после этого оверлей «как из APK». */
    static void writeOverlayManifest(Context ctx, File gamedata) {
        // Any I/O failure is swallowed, leaving the previous manifest or none. Without a manifest,
        // both change checks report nothing.
        try {
            StringBuilder out = new StringBuilder();
            manifestWalk(gamedata, "", out);
            writeText(overlayManifest(ctx, gamedata), out.toString());
        } catch (IOException ignored) {}
    }

    /** Изменился ли какой-нибудь файл оверлея, кроме файлов настроек. */
    static boolean overlayChanged(Context ctx, File gameDir) {
        // Rebuilds the same gamedata path that prepare passes to writeOverlayManifest, so the
        // hash-based manifest name matches.
        File gamedata = new File(ownDir(gameDir), "gamedata");
        File manifest = overlayManifest(ctx, gamedata);
        if (!manifest.isFile()) return false; // без отпечатка не знаем «как было» — не пугаем
        try {
            for (String line : readText(manifest).split("\n")) {
                String[] p = line.split("\\|");
                // Splitting on "\n" leaves empty or malformed lines, which fail the three-field
                // test and are skipped.
                if (p.length != 3 || SETTINGS_FILES.contains(p[0])) continue;
                File f = new File(gamedata, p[0]);
                // Only files listed in the manifest are tested, so deleted files and newly added
                // ones are not reported. Length is compared first, and the CRC is computed only
                // when the lengths agree.
                if (f.isFile() && (f.length() != Long.parseLong(p[1]) || crcOf(f) != Long.parseLong(p[2])))
                    return true;
            }
        } catch (IOException | NumberFormatException ignored) {}
        return false;
    }

    /** Какие файлы оверлея сейчас расходятся с APK — чтобы было что показать игроку. */
    static List<String> overlayChangedFiles(Context ctx, File gameDir) {
        // Same test as overlayChanged, but it collects the paths in manifest order. On an error it
        // returns whatever it gathered so far.
        List<String> changed = new ArrayList<>();
        File gamedata = new File(ownDir(gameDir), "gamedata");
        File manifest = overlayManifest(ctx, gamedata);
        if (!manifest.isFile()) return changed;
        try {
            for (String line : readText(manifest).split("\n")) {
                String[] p = line.split("\\|");
                if (p.length != 3 || SETTINGS_FILES.contains(p[0])) continue;
                File f = new File(gamedata, p[0]);
                if (f.isFile() && (f.length() != Long.parseLong(p[1]) || crcOf(f) != Long.parseLong(p[2]))) {
                    changed.add(p[0]);
                    if (changed.size() >= 20) break; // не больше 20 файлов
                }
            }
        } catch (IOException | NumberFormatException ignored) {}
        return changed;
    }

    static File ownDir(File gameDir) { return new File(gameDir, OWN_DIR); }
    /**
     * Same folder the fsgame $logs$ entry points to, and prepare creates it.
     */
    static File logsDir(File gameDir) { return new File(ownDir(gameDir), "appdata/logs"); }

    /**
     * Picks the .log file with the newest modification time. It returns null when the folder is
     * missing or holds no .log, and on a tie the first file listed wins.
     */
    static File lastLog(File gameDir) {
        File[] logs = logsDir(gameDir).listFiles();
        File last = null;
        if (logs == null) return null;
        for (File f : logs)
            if (f.getName().endsWith(".log") && (last == null || f.lastModified() > last.lastModified()))
                last = f;
        return last;
    }

    /**
     * hang.txt and early.txt are looked up in this same logs folder.
     */
    static File crashFile(File gameDir) { return new File(logsDir(gameDir), "crash.txt"); }

    static final String TRACED_TITLE = "Игру остановила другая программа";

    /**
     * The 2000 ms slack lets a file stamped shortly before launch still count: with startedAt
     * 10000, a modification time of 8000 is accepted and 7999 is not. The content is returned
     * trimmed, and only when it contains the marker string.
     */
    static String tracedNote(File gameDir, long startedAt) {
        File hang = new File(crashFile(gameDir).getParentFile(), "hang.txt");
        if (!hang.exists() || hang.lastModified() < startedAt - 2000) return null;
        String txt = readText(hang);
        return txt != null && txt.contains("OpenXRay TRACED") ? txt.trim() : null;
    }

    /**
     * A null note is allowed. The wording changes only on whether the note mentions "zygote".
     */
    static String tracedExplanation(String traced) {
        boolean zygote = traced != null && traced.contains("zygote");
        String who = zygote ? "системный процесс Zygote (из него запускаются все приложения)"
                : "посторонний системный процесс";
        return "Через несколько секунд после запуска к игре подключился " + who
                + " и заморозил её. В обычном Android так не бывает — так"
                + " работают:\n"
                + "• права суперпользователя (Magisk, KernelSU, APatch) с модулями Zygisk или LSPosed;\n"
                + "• модули и программы, которые показывают счётчик"
                + " кадров, «разблокируют» FPS или «ускоряют» игры.\n\n"
                + "Что сделать:\n"
                + "1. Добавьте игру в исключения: DenyList в Magisk или «исключить"
                + " модули» в KernelSU/APatch — пакет ru.lornetec.anomaly (игра"
                + " работает в процессе ru.lornetec.anomaly:game).\n"
                + "2. Или отключите такие модули, перезагрузите устройство"
                + " и запустите игру снова.\n\n"
                + "Игра на таком устройстве сама закрылась, чтобы не висеть на"
                + " застывшем экране.";
    }

    /**
     * Builds the report from crash.txt, then either the engine log or early.txt, with the same 2 s
     * slack on each file. It returns null when none of them gives anything to show.
     */
    static String lastFailure(File gameDir, long startedAt) {
        File crash = crashFile(gameDir);
        StringBuilder what = new StringBuilder();
        if (crash.exists() && crash.lastModified() >= startedAt - 2000) {
            String txt = readText(crash);
            if (txt != null && !txt.trim().isEmpty())
                what.append(txt.trim()).append("\n\n");
        }
        File log = lastLog(gameDir);
        // A recent crash text is dropped entirely, and null returned, when the last 6 log lines
        // mention "fast exit" and the crash text has none of the three markers "signal ",
        // "uncaught exception" or "process exit(".
        if (what.length() > 0 && log != null && log.lastModified() >= startedAt - 2000
                && !what.toString().contains("signal ")
                && !what.toString().contains("uncaught exception")
                && !what.toString().contains("process exit(")
                && tail(log, 6).contains("fast exit"))
            return null;
        // When there is crash text but no recent log, a note is added saying the game failed
        // before the engine started.
        if (what.length() > 0 && (log == null || log.lastModified() < startedAt - 2000))
            what.append("Игра упала ещё до запуска движка, лог не успел появиться. Чаще всего"
                    + " это повреждённые или чужие файлы игры. Если файлы точно свои и целые —"
                    + " пришлите весь этот текст целиком, со строками #00, #01 и дальше.\n\n");
        if (log != null && log.lastModified() >= startedAt - 2000) {
            String t = tail(log, 60);
            // tail puts the file path first, so cutting at the fatal marker drops that header and
            // keeps the text from FATAL ERROR or FATAL EXIT onward.
            int hit = fatalAt(t);
            if (hit >= 0) {
                what.append(t.substring(hit));
            } else if (what.length() > 0) {
                what.append("Последние строки лога:\n").append(tail(log, 25));
            }
        } else {
            // Used only when there is no recent engine log. The last 40 lines of early.txt get the
            // same fatal-marker treatment.
            File early = new File(crash.getParentFile(), "early.txt");
            if (early.exists() && early.lastModified() >= startedAt - 2000) {
                String t = tail(early, 40);
                int hit = fatalAt(t);
                if (hit >= 0) {
                    what.append(t.substring(hit));
                } else if (what.length() > 0) {
                    what.append("Последние строки раннего журнала:\n").append(t);
                }
            }
        }
        if (what.length() == 0) return null;
        return what.toString();
    }

    /** Ищет в логе начало «FATAL ERROR», а если его нет — «FATAL EXIT». */
    static int fatalAt(String t) {
        // Null gives -1. FATAL ERROR wins even when FATAL EXIT appears earlier in the text.
        if (t == null) return -1;
        int i = t.indexOf("FATAL ERROR");
        return i >= 0 ? i : t.indexOf("FATAL EXIT");
    }

    static String tail(File f, int lines) {
        if (f == null || !f.exists()) return "Лога ещё нет — игра не запускалась.";
        List<String> last = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                last.add(line);
                if (last.size() > lines) last.remove(0);
            }
        } catch (IOException e) {
            return "Не удалось прочитать " + f + ": " + e.getMessage();
        }
        StringBuilder out = new StringBuilder(f.getAbsolutePath()).append("\n\n");
        for (String s : last) out.append(s).append('\n');
        return out.toString();
    }

    /**
     * The order matters: folders and overlay come first, then fsgame.ltx, then a series of
     * user.ltx edits. Each edit re-reads the file the previous one wrote.
     */
    static void prepare(Context ctx, File gameDir, int screenW, int screenH, Progress progress) throws IOException {
        fixPatchPlacement(gameDir); // патчи — в <игра>/db/patches, откуда их берёт $arch_dir_patches$
        File ownDir = ownDir(gameDir);
        File gamedata = new File(ownDir, "gamedata");
        File appdata = new File(ownDir, "appdata");
        mkdirs(new File(appdata, "logs"));
        mkdirs(new File(appdata, "savedgames"));
        mkdirs(new File(appdata, "screenshots"));

        String stamp = apkStamp(ctx);
        File stampFile = new File(ownDir, ".overlay_stamp");
        // The overlay counts as intact only when shaders/gl holds more than 100 entries.
        String[] shaders = new File(gamedata, "shaders/gl").list();
        boolean intact = shaders != null && shaders.length > 100;

        // Re-extraction runs when the stored stamp differs (a missing stamp file reads as null),
        // when gamedata is missing, or when the shaders look incomplete.
        if (!stamp.equals(readText(stampFile)) || !gamedata.isDirectory() || !intact) {
            progress.onProgress("Распаковка файлов движка…");
            // axr_options.ltx переживает перераспаковку
            File axrFile = new File(gamedata, "configs/axr_options.ltx");
            // The options file is kept in memory across the delete and restored afterwards. If the
            // read fails, that file is simply lost.
            byte[] axrSaved = null;
            try {
                if (axrFile.isFile()) axrSaved = Files.readAllBytes(axrFile.toPath());
            } catch (IOException ignored) {}
            // The whole overlay is removed first, so files that the previous APK shipped and the
            // new one does not cannot linger.
            deleteTree(gamedata);
            extractTree(ctx.getAssets(), "overlay", gamedata, new int[]{0}, progress);
            if (axrSaved != null) {
                mkdirs(axrFile.getParentFile());
                Files.write(axrFile.toPath(), axrSaved);
            }
            // The manifest is written after the options file is restored, so its recorded size and
            // CRC match the restored copy. The stamp is written last, so an interrupted extraction
            // is redone on the next launch.
            writeOverlayManifest(ctx, gamedata);
            writeText(stampFile, stamp);
        }

        // fsgame.ltx пишется каждый запуск; если прочитанное не совпало — пишем ещё раз
        File fsgame = new File(ownDir, FSGAME);
        // fsgame.ltx is rewritten on every launch and read back once. A mismatch gets one more
        // write.
        String expected = fsgame();
        writeText(fsgame, expected);
        if (!expected.equals(readText(fsgame))) writeText(fsgame, expected);

        // Must be computed before any setUserSettings call below, because the first such call
        // creates user.ltx.
        boolean firstRun = !new File(appdata, "user.ltx").exists();
        // Total RAM is rounded to the nearest GiB: 4.4 GiB becomes 4 and gives preset 0, 5.6 GiB
        // becomes 6 and gives 1, and 7 GiB gives 2.
        long ramGib = Math.round(totalRam(ctx) / (double) (1L << 30));
        SharedPreferences launcher = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // The stored graphics choice is seeded only on a first run and only when the user never
        // set it.
        if (firstRun && !launcher.contains(PREF_GFX))
            launcher.edit().putInt(PREF_GFX, ramGib <= 4 ? 0 : ramGib <= 6 ? 1 : 2).apply();
        // Written on every launch. The smoothing percentage is scaled to 0..0.8, so the default 50
        // becomes 0.4.
        setUserSettings(new File(appdata, "user.ltx"), new String[][]{
                {"vid_mode", screenW + "x" + screenH},
                {"rs_fps_limit", Integer.toString(fpsLimit(ctx))},
                {"rs_v_sync", fpsVSync(ctx) ? "on" : "off"},
                {"mouse_smooth", GameSettings.fmt(lookSmooth(ctx) / 100f * 0.8f)}});
        // Первый запуск: пресет графики по объёму памяти.
        if (firstRun) {
            // On a first run the GameSettings preset is written for the same RAM tier, and
            // PREF_GFX_V2 is set so applyGraphics skips the legacy presets.
            Map<String, String> preset = GameSettings.preset(
                    ramGib <= 4 ? 0 : ramGib <= 6 ? 1 : 2);
            String[][] presetSettings = new String[preset.size()][];
            int i = 0;
            for (Map.Entry<String, String> e : preset.entrySet())
                presetSettings[i++] = new String[]{e.getKey(), e.getValue()};
            setUserSettings(new File(appdata, "user.ltx"), presetSettings);
            launcher.edit().putBoolean(PREF_GFX_V2, true).apply();
        }
        // The same language code goes both to user.ltx and into localization.ltx below.
        String lang = "eng".equals(launcher.getString(PREF_LANG, "rus")) ? "eng" : "rus";
        setUserSettings(new File(appdata, "user.ltx"), new String[][]{
                {"g_language", lang},
                {"g_language_ltx", lang}});
        // The file uses CRLF line endings. Comparing the whole text first avoids a write when
        // nothing has changed.
        File loc = new File(gamedata, "configs/localization.ltx");
        String locText = "[string_table]\r\n"
                + "        font_prefix                      =\r\n"
                + "        language                         = " + lang + "\r\n"
                + "        no_native_input                  = true\r\n";
        // Пишем только если содержимое отличается
        if (!locText.equals(readText(loc))) {
            mkdirs(loc.getParentFile());
            writeText(loc, locText);
        }
        // The renderer is set only if the key is absent, so an existing choice is kept.
        if (!GameSettings.read(new File(appdata, "user.ltx")).containsKey("renderer"))
            setUserSettings(new File(appdata, "user.ltx"), new String[][]{{"renderer", "renderer_r1"}});
        // Each of these calls reads and rewrites user.ltx, so later ones see the edits of earlier
        // ones.
        bindAnomalyKeys(new File(appdata, "user.ltx"));
        applyGamepad(ctx, new File(appdata, "user.ltx"));
        applyGraphics(ctx, new File(appdata, "user.ltx"));
        GameSettings.migrateGamepadY(ctx, new File(appdata, "user.ltx"));
        GameSettings.applyPending(ctx, new File(appdata, "user.ltx"));
        GameSettings.migrateSunShadows(ctx, new File(appdata, "user.ltx"));
        GameSettings.migrateBloomStrength(ctx, new File(appdata, "user.ltx"));
        // Последним: потолок texture_lod по памяти поверх всех пресетов.
        limitTextures(new File(appdata, "user.ltx"), totalRam(ctx));
    }

    /**
     * Потолок качества текстур по объёму памяти: texture_lod не меньше 3 при памяти
     * до 3300 МБ, не меньше 2 — до 9000 МБ, иначе не меньше 1. Ничего не пишет,
     * если записанное значение уже не ниже потолка.
     */
    static void limitTextures(File userLtx, long ramBytes) throws IOException {
        // For example, 4 GiB is 4096 MB and gives a floor of 2, so a stored "1" is raised to 2. A
        // missing or non-numeric value counts as 0 and is always raised.
        long mb = ramBytes / (1024 * 1024);
        int ceiling = mb < 3300 ? 3 : mb < 9000 ? 2 : 1;
        String cur = GameSettings.read(userLtx).get("texture_lod");
        int curVal = 0;
        try { if (cur != null) curVal = Integer.parseInt(cur.trim()); }
        catch (NumberFormatException ignored) {}
        if (curVal >= ceiling) return;
        setUserSettings(userLtx, new String[][]{{"texture_lod", Integer.toString(ceiling)}});
    }

    /**
     * Once true, applyGraphics does nothing. prepare sets it on a first run, and applyGraphics
     * sets it after applying the legacy presets.
     */
    private static final String PREF_GFX_V2 = "gfx_v2";

    /**
     * The legacy preset logic runs at most once while this flag stays set, because the flag is
     * written right after it.
     */
    static void applyGraphics(Context ctx, File userLtx) throws IOException {
        SharedPreferences p = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        if (p.getBoolean(PREF_GFX_V2, false)) return;
        applyLegacyGraphics(ctx, userLtx, p);
        p.edit().putBoolean(PREF_GFX_V2, true).apply();
    }

    // --- старые пресеты графики ---
    static final String PREF_GFX = "gfx_idx";
    static final String PREF_GFX_APPLIED = "gfx_applied";
    /**
     * Index 2, the third entry in GFX_NAMES and GFX.
     */
    static final int GFX_DEFAULT = 2;
    static final String[] GFX_NAMES = {"Экономно", "Баланс", "Высоко"};
    /**
     * Three presets, indexed by PREF_GFX, each setting the same keys in the same order. Each pair
     * is written through setUserSettings.
     */
    private static final String[][][] GFX = {
            { // эконом
                    {"r2_ssao", "st_opt_off"},
                    {"r2_sun_shafts", "st_opt_off"},
                    {"r2_dof_enable", "off"},
                    {"r2_volumetric_lights", "off"},
                    {"r3_volumetric_smoke", "off"},
                    {"r3_dynamic_wet_surfaces", "off"},
                    {"r3_water_refl", "st_opt_off"},
                    {"r2_steep_parallax", "off"},
                    {"r2_ls_bloom_fast", "off"},
                    {"r2_soft_water", "off"},
                    {"r2_soft_particles", "off"},
                    {"r2_smap_size", "1024"},
                    {"r2_sun_quality", "st_opt_low"},
                    {"r__tf_aniso", "2"},
                    {"r__detail_density", "0.8"}
            },
            { // баланс
                    {"r2_ssao", "st_opt_off"},
                    {"r2_sun_shafts", "st_opt_off"},
                    {"r2_dof_enable", "off"},
                    {"r2_volumetric_lights", "off"},
                    {"r3_volumetric_smoke", "off"},
                    {"r3_dynamic_wet_surfaces", "off"},
                    {"r3_water_refl", "st_opt_low"},
                    {"r2_steep_parallax", "off"},
                    {"r2_ls_bloom_fast", "off"},
                    {"r2_soft_water", "on"},
                    {"r2_soft_particles", "on"},
                    {"r2_smap_size", "1536"},
                    {"r2_sun_quality", "st_opt_low"},
                    {"r__tf_aniso", "4"},
                    {"r__detail_density", "0.6"}
            },
            { // высоко
                    {"r2_ssao", "st_opt_high"},
                    {"r2_sun_shafts", "st_opt_medium"},
                    {"r2_dof_enable", "on"},
                    {"r2_volumetric_lights", "on"},
                    {"r3_volumetric_smoke", "on"},
                    {"r3_dynamic_wet_surfaces", "on"},
                    {"r3_water_refl", "st_opt_high"},
                    {"r2_steep_parallax", "on"},
                    {"r2_ls_bloom_fast", "off"},
                    {"r2_soft_water", "on"},
                    {"r2_soft_particles", "on"},
                    {"r2_smap_size", "2048"},
                    {"r2_sun_quality", "st_opt_medium"},
                    {"r__tf_aniso", "4"},
                    {"r__detail_density", "0.3"}
            }
    };

    private static void applyLegacyGraphics(Context ctx, File userLtx, SharedPreferences p)
            throws IOException {
        // An out-of-range stored index is clamped, so 7 becomes 2 and -3 becomes 0.
        int idx = Math.max(0, Math.min(GFX.length - 1, p.getInt(PREF_GFX, GFX_DEFAULT)));
        int appliedIdx = p.getInt(PREF_GFX_APPLIED, -1);
        boolean asked = p.contains(PREF_GFX);
        // On first use the chosen preset is written and recorded. gfx_fix_first is set in the same
        // edit, so the one-time fix below never runs after this path.
        if (appliedIdx == -1) { // пресет ещё ни разу не применялся
            setUserSettings(userLtx, GFX[idx]);
            p.edit().putInt(PREF_GFX_APPLIED, idx).putBoolean("gfx_fix_first", true).apply();
            return;
        }
        // One-time fix: re-applies a preset only when the user explicitly picked one other than
        // the default.
        if (!p.getBoolean("gfx_fix_first", false)) {
            if (asked && idx != GFX_DEFAULT) setUserSettings(userLtx, GFX[idx]);
            p.edit().putBoolean("gfx_fix_first", true).apply();
        }
        // One-time text replacement that matches only the exact "r__tf_aniso 8" substring.
        if (!p.getBoolean("gfx_fix_aniso", false)) {
            String txt = readText(userLtx); // однократно: r__tf_aniso 8 → 4
            if (txt != null && txt.contains("r__tf_aniso 8"))
                writeText(userLtx, txt.replace("r__tf_aniso 8", "r__tf_aniso 4"));
            p.edit().putBoolean("gfx_fix_aniso", true).apply();
        }
        // Otherwise the preset is written again only when the selection differs from the last one
        // applied.
        if (appliedIdx == idx) return; // выбор не менялся
        setUserSettings(userLtx, GFX[idx]);
        p.edit().putInt(PREF_GFX_APPLIED, idx).apply();
    }

    // --- ограничение FPS (лаунчер), применяется каждый запуск ---
    static final String PREF_FPS = "fps_idx";
    static final String PREF_LOOK_SMOOTH = "look_smooth";
    static final int LOOK_SMOOTH_DEFAULT = 50;
    static final int[] FPS_LIMITS = {30, 45, 60, -1, 0}; // -1 = экран, 0 = без ограничения
    static final String[] FPS_NAMES = {"30", "45", "60", "Экран", "Без огр."};
    static final int FPS_DEFAULT = 4; // «без огр.»

    /**
     * One-shot migration: an index of 3 ("screen") becomes 4 ("no limit"). The done-flag is saved
     * in the same edit, so both changes land together.
     */
    static void migrateFpsUnlimited(SharedPreferences sp) {
        if (sp.getBoolean("fps_unlimited_1025", false)) return;     // миграция выполняется один раз
        SharedPreferences.Editor ed = sp.edit().putBoolean("fps_unlimited_1025", true);
        if (sp.getInt(PREF_FPS, FPS_DEFAULT) == 3)  // «Экран» переводим на «без огр.»
            ed.putInt(PREF_FPS, 4);
        ed.apply();
    }


    /**
     * The index is clamped before the lookup, so a stored 9 reads index 4 and returns 0.
     */
    private static int fpsValue(Context ctx) {
        int i = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getInt(PREF_FPS, FPS_DEFAULT);
        return FPS_LIMITS[Math.max(0, Math.min(FPS_LIMITS.length - 1, i))];
    }

    /** Плавность камеры в лаунчере, проценты (0..100). */
    static int lookSmooth(Context ctx) {
        // The stored value is clamped to 0..100, so a stored 150 reads as 100.
        return Math.max(0, Math.min(100, ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getInt(PREF_LOOK_SMOOTH, LOOK_SMOOTH_DEFAULT)));
    }

    /** Значение для rs_fps_limit: для «Экран» и «Без огр.» — 501. */
    static int fpsLimit(Context ctx) {
        // For example, index 1 gives 45, and index 3 (-1) and index 4 (0) both give 501.
        int v = fpsValue(ctx);
        return v <= 0 ? 501 : v;
    }

    /** rs_v_sync включается только для пункта «Экран». */
    static boolean fpsVSync(Context ctx) {
        return fpsValue(ctx) == -1;
    }

    /**
     * A one-time preferences migration moves gpad_wpn_next to gpad_next_slot. The method then
     * rebuilds user.ltx: it removes every bind and unbind line for GamepadActivity.ACTIONS and
     * appends one fresh line per action.
     */
    static void applyGamepad(Context ctx, File userLtx) throws IOException {
        SharedPreferences sp = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        if (!sp.getBoolean("gpad_slot_mig", false)) {
            SharedPreferences.Editor ed = sp.edit().putBoolean("gpad_slot_mig", true);
            String old = sp.getString("gpad_wpn_next", null);
            if (old != null) ed.putString("gpad_next_slot", old).remove("gpad_wpn_next");
            ed.apply();
        }
        String txt = readText(userLtx);
        if (txt == null) txt = "";
        List<String> keep = new ArrayList<>();
        // Blank lines are dropped. Other lines are kept exactly as they were, without trimming.
        for (String line : txt.split("\n")) {
            String l = line.trim();
            if (l.isEmpty()) continue;
            boolean ours = false;
            // The trailing space in the bind test stops a prefix match, so action "use" does not
            // claim "bind_gpad use_item x".
            for (String[] a : GamepadActivity.ACTIONS)
                if (l.startsWith("bind_gpad " + a[0] + " ") || l.equals("unbind_gpad " + a[0]))
                    ours = true;
            // эти две строки при необходимости дописываются заново ниже
            if (l.equals("unbind_gpad enter") || l.equals("unbind_gpad scores")) ours = true;
            if (!ours) keep.add(line);
        }
        Set<String> used = new HashSet<>();
        for (String[] a : GamepadActivity.ACTIONS) {
            String key = GamepadActivity.binding(sp, a);
            if (!key.isEmpty()) used.add(key);
            // An empty binding becomes "unbind_gpad <action>", and any other value becomes
            // "bind_gpad <action> <key>".
            keep.add(key.isEmpty() ? "unbind_gpad " + a[0] : "bind_gpad " + a[0] + " " + key);
        }
        // Если кнопка отдана действию, снимаем с неё стандартную привязку.
        if (used.contains("gpSTART")) keep.add("unbind_gpad enter");
        if (used.contains("gpLEFT_STICK")) keep.add("unbind_gpad scores");
        StringBuilder out = new StringBuilder();
        for (String l : keep) out.append(l).append('\n');
        // The whole file is rewritten on every call, even when nothing changed.
        writeText(userLtx, out.toString());
    }

    /**
     * Returns total device memory in bytes, as reported by ActivityManager.MemoryInfo.totalMem.
     */
    static long totalRam(Context ctx) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        return mi.totalMem;
    }

    /** Пути движка: архивы в ../db, оверлей в gamedata, данные игрока в appdata. */
    private static String fsgame() {
        // The doubled backslashes in the Java literal become single ones in the file. The patches
        // and addons folders under $arch_dir$ are where fixPatchPlacement moves files, and logs,
        // screenshots and savedgames under appdata match the folders prepare creates.
        return ";abbreviation           = recurs|notif|  root|                  add|        ext|            description\n"
                + "$app_data_root$         = true|  false| $fs_root$|            appdata\\\n"
                + "$arch_dir$              = false| false| $fs_root$|            ..\\db\\\n"
                + "$arch_dir_configs$      = false| false| $arch_dir$|           configs\\\n"
                + "$arch_dir_maps$         = false| false| $arch_dir$|           levels\\\n"
                + "$arch_dir_meshes$       = false| false| $arch_dir$|           meshes\\\n"
                + "$arch_dir_sounds$       = false| false| $arch_dir$|           sounds\\\n"
                + "$arch_dir_textures$     = false| false| $arch_dir$|           textures\\\n"
                + "$arch_dir_resource$     = false| false| $arch_dir$|           mods\\\n"
                + "$arch_dir_patches$      = false| true|  $arch_dir$|           patches\\\n"
                + "$arch_dir_addons$       = false| true|  $arch_dir$|           addons\\\n"
                + "$game_data$             = false| true|  $fs_root$|            gamedata\\\n"
                + "$game_ai$               = true|  false| $game_data$|          ai\\\n"
                + "$game_spawn$            = true|  false| $game_data$|          spawns\\\n"
                + "$game_levels$           = true|  false| $game_data$|          levels\\\n"
                + "$game_meshes$           = true|  true|  $game_data$|          meshes\\|       *.ogf;*.omf|   Game Object files\n"
                + "$game_anims$            = true|  true|  $game_data$|          anims\\|        *.anm;*.anms|  Animation files\n"
                + "$game_dm$               = true|  true|  $game_data$|          meshes\\|       *.dm|          Detail Model files\n"
                + "$game_shaders$          = true|  true|  $game_data$|          shaders\\\n"
                + "$game_particles$        = true|  true|  $game_data$|          particles\\|    *.pe;*.pg\n"
                + "$game_sounds$           = true|  true|  $game_data$|          sounds\\\n"
                + "$game_textures$         = true|  true|  $game_data$|          textures\\\n"
                + "$game_config$           = true|  false| $game_data$|          configs\\\n"
                + "$game_addons$           = true|  false| $game_data$|          addons\\\n"
                + "$game_weathers$         = true|  false| $game_config$|        environment\\weathers\n"
                + "$game_weather_effects$  = true|  false| $game_config$|        environment\\weather_effects\n"
                + "$textures$              = true|  true|  $game_data$|          textures\\\n"
                + "$level$                 = false| false| $game_levels$\n"
                + "$game_scripts$          = true|  false| $game_data$|          scripts\\|      *.script|      Game script files\n"
                + "$logs$                  = true|  false| $app_data_root$|      logs\\\n"
                + "$screenshots$           = true|  false| $app_data_root$|      screenshots\\\n"
                + "$game_saves$            = true|  false| $app_data_root$|      savedgames\\|   *.scop;*.scoc\n"
                + "$downloads$             = false| false| $app_data_root$\n"
                + "$game_text$             = true|  false| $game_config$|        text\\\n"
                + "$textures_ui$           = true|  true|  $textures$|           ui\\\n"
                + "$warfare_presets$       = true|  false| $game_config$|        warfare_presets\\| *.ltx\n";
    }

    /** Свои кнопки Аномалии ставим в запасную привязку (bind_sec), если действие
     *  ещё не привязано к клавише. */
    static void bindAnomalyKeys(File userLtx) throws IOException {
        String cur = readText(userLtx);
        // Each pair is an action and the key bound to it as a secondary binding when the action
        // has no binding at all.
        String[][] want = {
                {"custom19", "kNUMPAD6"}, {"custom18", "kNUMPAD7"},
                {"custom20", "kNUMPAD8"}, {"custom13", "kNUMPAD9"},
                {"freelook", "kF8"},
                {"cam_zoom_in", "kT"},
                {"quick_use_1", "kF1"}, {"quick_use_2", "kF2"},
                {"quick_use_3", "kF3"}, {"quick_use_4", "kF4"},
                {"custom6", "kNUMPAD0"}, {"custom1", "kNUMPAD1"},
                {"custom2", "kNUMPAD2"},
                {"custom4", "kNUMPAD4"}, {"custom5", "kNUMPAD5"}
        };
        // Запасная привязка freelook на NUMPAD5 переносится на F8.
        List<String[]> add = new ArrayList<>();
        // "\n" finds a line in the middle of the file, startsWith the first line.
        if (cur != null && (cur.contains("\nbind_sec freelook kNUMPAD5")
                || cur.startsWith("bind_sec freelook kNUMPAD5")))
            add.add(new String[]{"bind_sec freelook", "kF8"});
        // Counts any existing "bind" or "bind_sec" line for the action whose key starts with "k".
        // A missing file means every pair is added.
        for (String[] k : want) {
            // кладём только если бинда действия в конфиге нет совсем (ни bind, ни bind_sec)
            if (cur == null || !(cur.contains("\nbind " + k[0] + " k")
                    || cur.contains("\nbind_sec " + k[0] + " k")
                    || cur.startsWith("bind " + k[0] + " k")
                    || cur.startsWith("bind_sec " + k[0] + " k"))) {
                if (k[0].equals("freelook") && !add.isEmpty()
                        && add.get(0)[0].equals("bind_sec freelook")) continue; // уже перенесено выше
                add.add(new String[]{"bind_sec " + k[0], k[1]});
            }
        }
        // The keys here are two words, such as "bind_sec custom19", so setUserSettings replaces a
        // line starting with that pair or appends one.
        if (!add.isEmpty())
            setUserSettings(userLtx, add.toArray(new String[0][]));
    }

    /**
     * For each pair, every line whose trimmed text starts with "key " is replaced, so duplicates
     * all get the new value. If none matches, the line is appended. For example, "texture_lod 3"
     * with {texture_lod, 2} becomes "texture_lod 2".
     */
    static void setUserSettings(File userLtx, String[][] keyValues) throws IOException {
        String txt = readText(userLtx);
        // These three defaults apply only when the file is missing or unreadable. An existing
        // empty file gets no defaults.
        if (txt == null) txt = "rs_fullscreen on\nrs_always_active on\nmouse_sens 0.12\n";
        List<String> lines = new ArrayList<>();
        for (String line : txt.split("\n"))
            if (!line.trim().isEmpty()) lines.add(line); // пустые строки отбрасываем
        for (String[] kv : keyValues) {
            boolean replaced = false;
            for (int i = 0; i < lines.size(); i++)
                if (lines.get(i).trim().startsWith(kv[0] + " ")) {
                    lines.set(i, kv[0] + " " + kv[1]);
                    replaced = true;
                }
            if (!replaced) lines.add(kv[0] + " " + kv[1]);
        }
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(line).append('\n');
        writeText(userLtx, out.toString());
    }

    /**
     * Includes lastUpdateTime, so reinstalling the same versionCode still changes the stamp. A
     * lookup failure gives the fixed "unknown".
     */
    private static String apkStamp(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionCode + ":" + pi.lastUpdateTime;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * An asset path with no listed children is treated as a file. The one-element array is a
     * counter shared across all recursive calls.
     */
    private static void extractTree(AssetManager am, String assetPath, File target, int[] count,
                                    Progress progress) throws IOException {
        String[] children = am.list(assetPath);
        if (children == null || children.length == 0) {
            mkdirs(target.getParentFile());
            // если проверка записанного файла не прошла — копируем ещё раз
            if (!copyAsset(am, assetPath, target) && !copyAsset(am, assetPath, target))
                throw new IOException("Файл движка записался с ошибкой: " + target);
            count[0]++;
            if (count[0] % 50 == 0) progress.onProgress("Распаковка файлов движка… " + count[0]);
            return;
        }
        mkdirs(target);
        for (String child : children)
            extractTree(am, assetPath + "/" + child, new File(target, child), count, progress);
    }

    /**
     * Copies the asset while keeping its first 64 bytes, then syncs to disk. It returns false if
     * the written length or the re-read first bytes differ. I/O errors are thrown rather than
     * returned as false.
     */
    private static boolean copyAsset(AssetManager am, String assetPath, File target) throws IOException {
        long size;
        byte[] head = new byte[64];
        int headLen = 0;
        try (InputStream in = am.open(assetPath); FileOutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[65536];
            int n;
            for (size = 0; (n = in.read(buf)) > 0; ) {
                if (headLen < head.length) {
                    int k = Math.min(n, head.length - headLen);
                    System.arraycopy(buf, 0, head, headLen, k);
                    headLen += k;
                }
                out.write(buf, 0, n);
                size += n;
            }
            out.flush();
            try {
                out.getFD().sync();
            } catch (Exception ignored) {
            }
        }
        // Compares the written length with the byte count that was actually streamed.
        if (target.length() != size) return false;
        // Первые байты перечитываем из записанного файла и сверяем с исходными.
        if (headLen == 0) return true;
        byte[] first = new byte[headLen];
        try (InputStream rd = new FileInputStream(target)) {
            int got = 0;
            while (got < first.length) {
                int n = rd.read(first, got, first.length - got);
                if (n <= 0) break;
                got += n;
            }
            // A short re-read also fails the check.
            return got == first.length && Arrays.equals(Arrays.copyOf(head, headLen), first);
        }
    }

    /**
     * Depth-first, so each directory is emptied before it is deleted. Individual delete failures
     * are ignored.
     */
    private static void deleteTree(File f) {
        if (!f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /**
     * Unlike File.mkdirs, this throws when the folder is still missing, and succeeds quietly when
     * it already exists.
     */
    private static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Не удалось создать папку " + dir);
    }

    /**
     * Reads the whole file as UTF-8. Null means the file is missing or a read failed. If reading
     * stops early, only the bytes actually read are decoded.
     */
    static String readText(File f) {
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[(int) f.length()];
            int off = 0, n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Пишет через временный файл с проверкой размера; если так не вышло —
     *  пишет прямо в целевой файл. */
    static void writeText(File f, String txt) throws IOException {
        // Success needs three things: the .tmp sibling has the full length, the rename succeeds,
        // and the target then has the full length. The finally block removes any leftover .tmp. If
        // the direct fallback write fails, its IOException reaches the caller.
        byte[] data = txt.getBytes(StandardCharsets.UTF_8);
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        boolean done = false;
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
                out.getFD().sync();
            }
            done = tmp.length() == data.length && tmp.renameTo(f) && f.length() == data.length;
        } catch (IOException ignored) {
        } finally {
            if (tmp.exists()) tmp.delete();
        }
        if (!done) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(data);
                out.getFD().sync();
            }
        }
    }
}
