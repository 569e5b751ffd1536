package ru.lornetec.anomaly;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class SocialViews {

    static final class SectionMap extends View {

        /**
         * A section of one map. A point is marked by a negative right edge. Coordinates are
         * fractions of the map bitmap, from 0 to 1.
         */
        static final class Sec {
            final String level;
            final String game;
            final RectF r;
            Sec(String level, String game, float left, float top, float right, float bottom) {
                this.level = level;
                this.game = game;
                // Only the sign of right is checked, so any negative value makes this a point and
                // bottom is then ignored.
                point = right < 0f;
                // A point is kept as an empty rect at its position.
                if (point) {
                    right = left;
                    bottom = top;
                }
                // Maps other than "cop" are stored turned a quarter.
                r = "cop".equals(game)
                        ? new RectF(left, top, right, bottom)
                        : new RectF(1f - bottom, left, 1f - top, right);
            }
            /**
             * For a point, r has zero size and its left/top is the position; hit tests treat it as
             * a circle around that spot.
             */
            final boolean point;
        }

        static final String[] GAMES = {"cop", "soc", "cs", "anomaly"};

        /**
         * Sub-level to parent-section tables, one per game family; PARENT_AN is used only for
         * "anomaly".
         */
        static final Map<String, String> PARENT = new HashMap<>();
        static final Map<String, String> PARENT_AN = new HashMap<>();
        static final Map<String, String> NAMES = new HashMap<>();
        static {
            // Sub-levels under their parent's section.
            for (String[] p : new String[][]{{"labx8","pripyat"}, {"l03u_agr_underground","l03_agroprom"},
                    {"l04u_labx18","l04_darkvalley"}, {"l08u_brainlab","l08_yantar"},
                    {"l10u_bunker","l10_radar"}, {"l12u_sarcofag","l12_stancia"},
                    {"l12u_control_monolith","l12_stancia"}, {"l12_stancia_2","l12_stancia"},
                    {"agroprom_underground","agroprom"}})
                PARENT.put(p[0], p[1]);
            for (String[] n : new String[][]{{"zaton","Затон"},{"jupiter","Юпитер"},{"pripyat","Припять"},
                    {"jupiter_underground","Путепровод"},{"l12_stancia","ЧАЭС"},{"l11_pripyat","Припять"},
                    {"l10_radar","Радар"},{"l07_military","Армейские склады"},{"l09_deadcity","Мёртвый город"},
                    {"l06_rostok","Дикая территория"},{"l05_bar","Бар"},{"l08_yantar","Янтарь"},
                    {"l04_darkvalley","Тёмная долина"},{"l02_garbage","Свалка"},{"l03_agroprom","Агропром"},
                    {"l01_escape","Кордон"}})
                NAMES.put(n[0], n[1]);
            for (String[] n : new String[][]{{"marsh","Болота"},{"escape","Кордон"},{"garbage","Свалка"},
                    {"agroprom","Агропром"},{"darkvalley","Тёмная долина"},{"yantar","Янтарь"},
                    {"red_forest","Рыжий лес"},{"military","Армейские склады"},{"limansk","Лиманск"},
                    {"hospital","Госпиталь"},{"stancia_2","ЧАЭС"}})
                NAMES.put(n[0], n[1]);
            for (String[] p : new String[][]{{"labx8","pripyat"},{"l03u_agr_underground","l03_agroprom"},
                    {"l04u_labx18","l04_darkvalley"},{"l08u_brainlab","l08_yantar"},{"l10u_bunker","l10_radar"},
                    {"l12u_sarcofag","l12_stancia"},{"l12u_control_monolith","l12_stancia"},
                    {"l13u_warlab","l13_generators"}})
                PARENT_AN.put(p[0], p[1]);
            // Anomaly level names, keyed with an "a/" prefix.
            for (String[] n : new String[][]{{"k00_marsh","Болота"},{"l01_escape","Кордон"},{"k01_darkscape","Тёмная лощина"},
                    {"y04_pole","Поляна"},{"l02_garbage","Свалка"},{"l03_agroprom","Агропром"},{"l04_darkvalley","Тёмная долина"},
                    {"k02_trucks_cemetery","Кладбище техники"},{"l05_bar","Бар"},{"l06_rostok","Дикая территория"},
                    {"l08_yantar","Янтарь"},{"l07_military","Армейские склады"},{"l09_deadcity","Мёртвый город"},
                    {"l10_radar","Радар"},{"l10_red_forest","Рыжий лес"},{"l10_limansk","Лиманск"},{"l11_hospital","Госпиталь"},
                    {"jupiter","Юпитер"},{"jupiter_underground","Путепровод"},{"zaton","Затон"},{"pripyat","Окраины Припяти"},
                    {"l11_pripyat","Центр Припяти"},{"l12_stancia","Юг ЧАЭС"},{"l12_stancia_2","Север ЧАЭС"},{"l13_generators","Генераторы"}})
                NAMES.put("a/" + n[0], n[1]);
        }
        /**
         * Anomaly levels share raw names with older games (such as "l01_escape"), so they get an
         * "a/" prefix to keep their NAMES entries apart.
         */
        static String key(String game, String level) {
            return "anomaly".equals(game) ? "a/" + level : level;
        }

        /** The section a live level belongs to under this game (anomaly keys are "a/"-prefixed). */
        static String sectionOf(String game, String level) {
            if (level == null) return null;
            final String k0 = level.toLowerCase(Locale.ROOT);
            if ("anomaly".equals(game))
                return key(game, PARENT_AN.containsKey(k0) ? PARENT_AN.get(k0) : k0);
            return PARENT.containsKey(k0) ? PARENT.get(k0) : k0;
        }

        /**
         * Falls back to the key itself, so an unnamed level shows its raw (possibly "a/"-prefixed)
         * key.
         */
        static String nameOf(String level) {
            return NAMES.containsKey(level) ? NAMES.get(level) : level;
        }

        /** The section matching a live level name, if any. */
        static Sec find(String level) {
            for (final Sec s : SECS)
                if (s.level.equals(level)) return s;
            return null;
        }

        private final ScaleGestureDetector scaler;
        String game = "cop";
        Listener listener;
        /**
         * A NaN ox means the view has not been fitted to the current size or map yet, and zoom and
         * pan are ignored until it has.
         */
        private float zoom = 1f, ox = Float.NaN, oy = Float.NaN; // ox, oy: pan offsets in screen px
        private float downX, downY, startOx, startOy;
        private boolean dragging, scaling;
        private ValueAnimator anim;
        String selected;
        private final RectF in = new RectF(), sr = new RectF();
        private final RectF[] seg = {new RectF(), new RectF(), new RectF(), new RectF()};
        private final RectF zin = new RectF();
        private final RectF zout = new RectF();

        SectionMap(Context c) {
            super(c);
            setClickable(true);
            scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    zoomAt(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                    return true;
                }
            });
        }

        private float px(float dp) { return SocialViews.px(getContext(), dp); }

        Bitmap map() {
            return SocialArt.res(getContext(), "sc_zmap_" + game);
        }

        /** Scale that fits the whole map inside the map area. */
        private float baseScale(Bitmap m) {
            // The smaller ratio is used so the whole bitmap fits. For example, a 1000x500 area
            // with a 2000x2000 map gives min(0.5, 0.25) = 0.25.
            return Math.min(in.width() / m.getWidth(), in.height() / m.getHeight());
        }

        /** Offsets for a scale that keep the map inside the area. */
        private float[] fitted(Bitmap m, float z, float ox, float oy) {
            final float s = baseScale(m) * z;
            final float dw = m.getWidth() * s, dh = m.getHeight() * s;
            // A map narrower than the area is centred. Otherwise ox is held in [in.right - dw,
            // in.left], so no gap shows; with the area at 0..1000 and dw = 1500, ox stays within
            // -500..0.
            final float x = dw <= in.width() ? in.centerX() - dw / 2 : Math.min(in.left, Math.max(in.right - dw, ox));
            final float y = dh <= in.height() ? in.centerY() - dh / 2 : Math.min(in.top, Math.max(in.bottom - dh, oy));
            return new float[]{z, x, y};
        }

        /** Keeps the current view fully inside the map area. */
        private void clamp(Bitmap m) {
            final float[] v = fitted(m, zoom, ox, oy);
            ox = v[1];
            oy = v[2];
        }

        /** Scales the map about a viewport point, clamped to sane limits. */
        private void zoomAt(float factor, float fx, float fy) {
            final Bitmap m = map();
            // Does nothing before the first fit, or while no map bitmap is available.
            if (m == null || Float.isNaN(ox)) return;
            if (anim != null) anim.cancel();
            // Zoom stays between 1x (whole map) and 6x.
            final float nz = Math.max(1f, Math.min(6f, zoom * factor));
            final float k = nz / zoom;
            // Keeps the focus point still on screen. For example, going from zoom 2 to 3 with fx =
            // 500 and ox = -200 gives k = 1.5 and ox = 500 - 700 * 1.5 = -550.
            ox = fx - (fx - ox) * k;
            oy = fy - (fy - oy) * k;
            zoom = nz;
            clamp(m);
            invalidate();
        }

        /** Zoom and offsets that centre one section. */
        private float[] target(Bitmap m, String level) {
            final Sec s = find(level);
            // An unknown level, or one from another game, zooms back out to the whole map.
            if (s == null || !s.game.equals(game)) return fitted(m, 1f, 0f, 0f);
            final float base = baseScale(m);
            // Each side is at least 0.14 of the map, so points and tiny sections do not always
            // jump to the 6x limit.
            float bw = Math.max(s.r.width(), 0.14f) * m.getWidth() * base;
            float bh = Math.max(s.r.height(), 0.14f) * m.getHeight() * base;
            // The section is sized to about 62% of the area, within the same 1x to 6x limits as
            // manual zoom.
            final float z = Math.max(1f, Math.min(6f, Math.min(in.width() * 0.62f / bw, in.height() * 0.62f / bh)));
            final float scale = base * z;
            return fitted(m, z, in.centerX() - s.r.centerX() * m.getWidth() * scale,
                    in.centerY() - s.r.centerY() * m.getHeight() * scale);
        }

        void setGame(String g) {
            // Assumes g is not null; setting the same game keeps the current view and selection.
            if (g.equals(game)) return;
            if (anim != null) anim.cancel();
            game = g;
            selected = null;
            zoom = 1f;
            ox = Float.NaN;
            invalidate();
        }

        void show(String level) {
            // Selecting the current level again starts no new animation.
            if (level == null ? selected == null : level.equals(selected)) return;
            selected = level;
            final Bitmap m = map();
            // Before layout or the first fit, the selection is only stored; the fitting code can
            // then use it.
            if (m == null || Float.isNaN(ox) || in.width() <= 0) {
                ox = Float.NaN;   // re-fit later
                invalidate();
                return;
            }
            final float[] v = target(m, level);
            // The start values are captured once so the animation interpolates from where the view
            // was when this call was made.
            final float z0 = zoom, x0 = ox, y0 = oy;
            if (anim != null) anim.cancel();
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(420);
            anim.setInterpolator(new DecelerateInterpolator(1.6f));
            anim.addUpdateListener(a -> {
                final float t = (float) a.getAnimatedValue();
                zoom = z0 + (v[0] - z0) * t;
                ox = x0 + (v[1] - x0) * t;
                oy = y0 + (v[2] - y0) * t;
                invalidate();
            });
            anim.start();
        }

        @Override protected void onSizeChanged(int w, int h, int lw, int lh) {
            super.onSizeChanged(w, h, lw, lh);
            // Old offsets are in the old size's pixels, so the view is fitted again.
            ox = Float.NaN;       // re-fit later
        }

        /**
         * Turns a section's map fractions into screen pixels using the current zoom and pan.
         */
        private void screen(Sec s, Bitmap m, RectF out) {
            final float scale = baseScale(m) * zoom;
            out.set(ox + s.r.left * m.getWidth() * scale, oy + s.r.top * m.getHeight() * scale,
                    ox + s.r.right * m.getWidth() * scale, oy + s.r.bottom * m.getHeight() * scale);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // The pinch detector must see every event, including DOWN, to track gestures.
            scaler.onTouchEvent(e);
            if (scaler.isInProgress()) {
                // This stays set until the next DOWN, so lifting a finger after a pinch is not
                // taken as a tap or a drag.
                scaling = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            final Bitmap m = map();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (anim != null) anim.cancel();
                    downX = e.getX();
                    downY = e.getY();
                    startOx = ox;
                    startOy = oy;
                    dragging = false;
                    scaling = false;
                    // Stops a scrolling parent from taking the gesture while panning the map.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    final float dx = e.getX() - downX, dy = e.getY() - downY;
                    // Movement under 8dp still counts as a tap.
                    if (!dragging && Math.hypot(dx, dy) > px(8)) dragging = true;
                    if (dragging && m != null && !scaling) {
                        ox = startOx + dx;
                        oy = startOy + dy;
                        clamp(m);
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A tap is handled only if it was not a drag or a pinch.
                    if (dragging || scaling || listener == null || m == null) return true;
                    final float x = e.getX(), y = e.getY();
                    // Overlays are tested first: game switch segments, then the zoom buttons, then
                    // map sections.
                    for (int i = 0; i < GAMES.length; i++)
                        if (seg[i].contains(x, y)) { listener.onGame(GAMES[i]); return true; }
                    if (zin.contains(x, y)) { zoomAt(1.5f, in.centerX(), in.centerY()); return true; }
                    if (zout.contains(x, y)) { zoomAt(1f / 1.5f, in.centerX(), in.centerY()); return true; }
                    String hit = null;
                    for (final Sec s : SECS) {
                        if (!s.game.equals(game)) continue;
                        screen(s, m, sr);
                        // Points are hit within a 22dp radius of their position.
                        final boolean in = s.point ? Math.hypot(x - sr.left, y - sr.top) < px(22)
                                : sr.contains(x, y);
                        // A point overrides any rectangle, and a later point overrides an earlier
                        // one; among rectangles, the first one hit is kept.
                        if (in && (s.point || hit == null)) hit = s.level;
                    }
                    // A tap on empty map sends null only when something is selected, which clears
                    // the selection.
                    if (hit != null || selected != null) listener.onSelect(hit);
                    return true;
            }
            return true;
        }
    }

}
