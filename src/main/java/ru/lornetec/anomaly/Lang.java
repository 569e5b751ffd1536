package ru.lornetec.anomaly;

import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Перевод русского интерфейса лаунчера на английский на лету по каталогу assets/i18n/en.json.
 *
 * Два уровня перевода:
 *  - whole:  строка совпала с ключом целиком -> заменяется целиком.
 *  - pieces: иначе ключи заменяются как подстроки, от самых длинных к коротким.
 *
 * Виды с тегом KEEP не переводятся.
 */
final class Lang {

    /** Включён ли английский язык (настройка "game_lang") */
    private static volatile boolean english;
    /** whole[key] = перевод */
    private static Map<String, String> whole;
    /** whole для ключей в верхнем регистре */
    private static Map<String, String> wholeUp;
    /** pieces[i] = {key, перевод}, отсортированы по длине key по убыванию */
    private static String[][] pieces;
    /** pieces для ключей в верхнем регистре */
    private static String[][] piecesUp;
    /** Последний текст, выставленный каждому TextView, чтобы не переводить его повторно */
    private static final java.util.WeakHashMap<TextView, CharSequence> shown = new java.util.WeakHashMap<>();
    /** Локаль для перевода русских ключей в верхний регистр */
    private static final Locale RU = new Locale("ru");

    private Lang() {
    }

    static void init(Context c) {
        english = "eng".equals(c.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getString("game_lang", "rus"));
        // The catalog is loaded only when English is on and only once. load() checks again under
        // its lock.
        if (english && whole == null) load(c);
    }

    static boolean english() {
        return english;
    }

    // LRU-кэш переводов строк, не более 3000 записей
    private static final java.util.LinkedHashMap<String, String> cache =
            new java.util.LinkedHashMap<String, String>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> e) {
                    return size() > 3000;
                }
            };

    private static synchronized void load(Context c) {
        if (whole != null) return;
        Map<String, String> w = new HashMap<>();
        Map<String, String> wu = new HashMap<>();
        List<String[]> p = new ArrayList<>();
        List<String[]> pu = new ArrayList<>();
        try (InputStream in = c.getAssets().open("i18n/en.json")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            JSONObject o = new JSONObject(bo.toString("UTF-8"));
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                String v = o.optString(k, k);
                // Blank keys are dropped because replacePieces reads key.charAt(0), and an empty
                // key would match at every position. Keys identical to their value would change
                // nothing.
                if (k.equals(v) || k.trim().isEmpty()) continue;
                w.put(k, v);
                p.add(new String[]{k, v});
                // вариант ключа в верхнем регистре с переводом в верхнем регистре
                String ku = k.toUpperCase(RU);
                if (!ku.equals(k)) {
                    // The English value is uppercased with Locale.ROOT, and the Russian key is
                    // uppercased with RU. This way, an all-caps label in the UI still finds its
                    // translation.
                    wu.put(ku, v.toUpperCase(Locale.ROOT));
                    pu.add(new String[]{ku, v.toUpperCase(Locale.ROOT)});
                }
            }
        } catch (Exception ignored) {
            // без каталога t() возвращает строки без изменений
        }
        // Longest keys go first so a phrase is replaced before any shorter key inside it. For
        // example, "Новая игра" is handled before "игра" alone could split it.
        p.sort((a, b) -> b[0].length() - a[0].length());
        pu.sort((a, b) -> b[0].length() - a[0].length());
        pieces = p.toArray(new String[0][]);
        piecesUp = pu.toArray(new String[0][]);
        wholeUp = wu;
        whole = w; // в самом конце: whole != null означает, что загрузка завершена
    }

    /** Есть ли в строке хоть один символ кириллицы (U+0400..U+04FF) */
    private static boolean cyrillic(CharSequence s) {
        for (int i = 0, n = s.length(); i < n; i++) {
            char ch = s.charAt(i);
            if (ch >= '\u0400' && ch <= '\u04FF') return true;
        }
        return false;
    }

    /**
     * Перевод строки с кэшированием результата.
     */
    static String t(String s) {
        // whole == null means the catalog is not loaded yet. In that case the string is returned
        // unchanged rather than blocking on the load.
        if (!english || s == null || whole == null || !cyrillic(s)) {
            return s;
        }
        synchronized (cache) {
            String hit = cache.get(s);
            // Hits are looked up and stored under the cache lock only. The translation itself runs
            // outside the lock, so two threads may compute the same entry; the later put simply
            // overwrites it.
            if (hit != null) return hit;
        }
        String tr = t((CharSequence) s).toString();
        synchronized (cache) {
            cache.put(s, tr);
        }
        return tr;
    }

    /**
     * Перевод текста; у текста со spans spans сохраняются.
     */
    static CharSequence t(CharSequence s) {
        if (!english || s == null || whole == null || !cyrillic(s)) {
            return s;
        }
        String orig = s.toString();
        // Text with spans skips the whole-string lookup. Returning a plain String would drop the
        // spans, whereas replacing inside the SpannableStringBuilder keeps the spans outside the
        // replaced ranges.
        if (!(s instanceof Spanned)) {
            // простой текст: сначала ищем перевод всей строки
            String repl = whole.get(orig);
            if (repl == null) repl = wholeUp.get(orig);
            if (repl != null) return repl;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(s);
        replacePieces(sb, pieces);
        // осталась кириллица -> пробуем ключи в верхнем регистре
        if (cyrillic(sb)) replacePieces(sb, piecesUp);
        return sb;
    }

    private static boolean letter(char c) {
        // Cyrillic letters and any other Unicode letter both count as part of a word for the
        // whole-word check.
        return c >= '\u0400' && c <= '\u04FF' || Character.isLetter(c);
    }

    // Заменяет ключи как подстроки; ключ, начинающийся или кончающийся буквой,
    // заменяется только если рядом с ним в тексте нет буквы (целое слово).
    private static void replacePieces(SpannableStringBuilder sb, String[][] ps) {
        for (String[] p : ps) {
            String key = p[0];
            String cur = sb.toString();
            int i = cur.indexOf(key);
            boolean ks = letter(key.charAt(0));
            boolean ke = letter(key.charAt(key.length() - 1));
            while (i >= 0) {
                int ei = i + key.length();
                boolean badStart = ks && i != 0 && letter(cur.charAt(i - 1));
                boolean badEnd = ke && ei < cur.length() && letter(cur.charAt(ei));
                if (badStart || badEnd) {
                    // A match inside a longer word is skipped. The search resumes one character
                    // later, so overlapping occurrences are still found.
                    i = cur.indexOf(key, i + 1);
                    continue;
                }
                sb.replace(i, ei, p[1]);
                cur = sb.toString();
                // The search resumes after the inserted translation. A translation that contains
                // its own key is then never rescanned, and the loop ends.
                i = cur.indexOf(key, i + p[1].length()); // поиск продолжается после вставленного перевода
            }
            if (!cyrillic(sb)) return; // кириллицы не осталось, дальше искать незачем
        }
    }

    /** Toast с переведённым текстом */
    static android.widget.Toast toast(Context ctx, CharSequence text, int length) {
        return android.widget.Toast.makeText(ctx, t(text), length);
    }

    /** AlertDialog.Builder, чьи диалоги переводятся при показе */
    static final class Builder extends AlertDialog.Builder {
        Builder(Context c) {
            super(c);
        }

        Builder(Context c, int theme) {
            super(c, theme);
        }

        @Override
        public AlertDialog create() {
            AlertDialog d = super.create();
            if (english) {
                // Translation waits for onShow because the decor view and its children exist only
                // once the dialog is shown.
                d.setOnShowListener(x -> watch(d.getWindow() != null ? d.getWindow().getDecorView() : null));
            }
            return d;
        }
    }

    /** Тег вида, который walk() не переводит */
    static final Object KEEP = new Object();

    /** Переводит дерево видов сейчас и перед каждой отрисовкой */
    static void watch(View root) {
        if (!english || root == null) return;
        ViewTreeObserver o = root.getViewTreeObserver();
        o.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                walk(root);
                // Returning true lets the frame draw. Views whose text changes later are
                // translated before they appear.
                return true;
            }
        });
        walk(root);
    }

    private static void walk(View v) {
        if (v.getTag() == KEEP) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence h = t.getHint();
            if (h != null && cyrillic(h)) t.setHint(t(h));
            // текст полей ввода не переводится
            if (!(v instanceof android.widget.EditText)) {
                CharSequence x = t.getText();
                // The check compares by identity against the last text this code set. Without it,
                // every pre-draw pass would translate the same text again.
                if (x != null && x != shown.get(t) && cyrillic(x)) {
                    CharSequence r = t(x);
                    // setText is called only when the text actually changed, which avoids needless
                    // relayouts. Afterwards, getText() is recorded rather than r, because the
                    // TextView may store a different object than the one passed in.
                    if (!r.toString().equals(x.toString())) t.setText(r);
                    shown.put(t, t.getText());
                }
            }
            CharSequence cd = v.getContentDescription();
            if (cd != null && cyrillic(cd)) v.setContentDescription(t(cd));
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // A TextView is not a ViewGroup, so the recursion stops at text views. Subtrees tagged
            // KEEP are skipped entirely.
            for (int i = 0, n = g.getChildCount(); i < n; i++) walk(g.getChildAt(i));
        }
    }
}
