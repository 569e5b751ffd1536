/*
 * Draws an animated full-screen backdrop that cycles through scene images: each one gets a slow
 * zoom toward its focus point, a per-scene effect layer, drifting motes and screen-wide overlays,
 * then cross-fades into the next. Attach and visibility changes go through update(), which builds
 * the noise textures once, starts decoding the current scene on a worker thread and starts the
 * frame loop. Hiding or detaching bumps the generation counter and drops the bitmaps, so decodes
 * that finish late are discarded. Each onDraw advances scene time, preloads the next scene near
 * the end of the hold, blends the two scenes, swaps them when the blend completes, reports the
 * visible scene to the listener and reposts itself.
 */
package ru.lornetec.anomaly;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/**
 * Анимированный фон «Зоны»: сцены с медленным наездом и дрейфом, частицы
 * поверх каждой сцены и плавный переход между сценами. Текущая сцена
 * сообщается наружу через {@link Listener}.
 */
final class ZoneBackdrop extends View {

    /**
     * Scene indices are shared by PLACES, FOCUS, FX, bmp and loading, so every one of these arrays
     * must keep the same length and order as this one.
     */
    static final int[] SCENES = {R.drawable.an_hero1, R.drawable.an_hero2, R.drawable.an_hero3};
    /** {RU-название, короткая фраза} для подписи каждой сцены. */
    static final String[][] PLACES = {
            {"КОРДОН", "Пси-шторм · до укрытия далеко"},
            {"ПРИПЯТЬ", "Небо горит фиолетовым · тихо"},
            {"ПРИВАЛ У КОСТРА", "Ночь · гитара и байки"},
    };
    /**
     * Painted first on each frame, so it is all that shows behind the overlays until the current
     * scene's bitmap has loaded.
     */
    static final int BG = 0xFF07080A;

    private static final int MOTES = 42;
    private static final int SPARKS = 18;
    /**
     * A scene plays alone for HOLD ms before the cross-fade. The next scene's load starts at HOLD
     * - 3000 = 14000 ms, and the zoom in sceneMatrix spans HOLD + FADE = 19400 ms.
     */
    private static final long HOLD = 17000L;
    private static final long FADE = 2400L;
    /**
     * Selects the branch in drawScene and the mote colour and speed in drawMotes.
     */
    static final int FX_DUSK = 0, FX_EMISSION = 1, FX_NIGHT = 2, FX_FOG = 3;
    /** Эффект, рисуемый поверх каждой сцены. */
    private static final int[] FX = {FX_EMISSION, FX_EMISSION, FX_EMISSION};
    /** Точка фокуса каждой сцены в долях размеров bitmap'а: к ней идёт наезд,
     * в ней рисуются эффекты. */
    private static final float[][] FOCUS = {
            {0.758f, 0.165f},   // КОРДОН
            {0.742f, 0.058f},   // ПРИПЯТЬ
            {0.463f, 0.175f},   // ПРИВАЛ
    };

    /**
     * A null entry means the scene is not loaded or was released; after a completed fade the old
     * scene is nulled, so at most the current and next bitmaps are held.
     */
    private final Bitmap[] bmp = new Bitmap[SCENES.length];
    /**
     * Set while a decode is in flight so load() never starts a second thread for the same index;
     * release and onSizeChanged clear it so a later load can start over.
     */
    private final boolean[] loading = new boolean[SCENES.length];
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint fill = new Paint();
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bolt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grain = new Paint();
    private final Paint fog = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint scrimLeft = new Paint();
    private final Paint scrimBottom = new Paint();
    private final Paint vignette = new Paint();
    private final Paint lines = new Paint();
    private final Paint ray = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Matrix grainMatrix = new Matrix();
    /**
     * Scratch buffer that mapFocus fills with the focus point in screen pixels for the effect
     * painters.
     */
    private final float[] focusPoint = new float[2];
    /**
     * Mote positions are fractions of the view size, velocities are fractions per second, size is
     * in dp and phase is in radians for the twinkle.
     */
    private final float[] moteX = new float[MOTES], moteY = new float[MOTES],
            moteVx = new float[MOTES], moteVy = new float[MOTES],
            moteSize = new float[MOTES], motePhase = new float[MOTES];
    /**
     * Spark positions are in pixels and velocities in pixels per second; sparkLife is seconds
     * left, and a value of zero or below marks a free slot.
     */
    private final float[] sparkX = new float[SPARKS], sparkY = new float[SPARKS],
            sparkVx = new float[SPARKS], sparkVy = new float[SPARKS], sparkLife = new float[SPARKS];
    private final Random rnd = new Random();
    private final Path boltPath = new Path();
    private final Path rayPath = new Path();

    private Bitmap grainBmp;
    private Bitmap fogBmp;
    private BitmapShader grainShader;

    interface Listener {
        void onScene(int sceneIndex);
    }

    private Listener listener;
    private int current = 0;
    /**
     * Starts at -1 so the first frame with a loaded scene always notifies the listener.
     */
    private int lastReported = -1;
    /**
     * Uptime in ms when the current scene began; 0 means its clock has not started and is set once
     * the bitmap is available.
     */
    private long sceneStart;
    private long lastFrame;
    /**
     * A nextFlash of 0 means the next flash still has to be scheduled; flashAt starts far in the
     * past so no bolt is drawn before the first flash.
     */
    private long nextFlash;
    private long flashAt = -100000L;
    private boolean running;

    /**
     * load captures this value and its post callback compares it, while release and onSizeChanged
     * increment it.
     */
    private int generation; // защита от устаревших фоновых загрузок

    ZoneBackdrop(Context context) {
        super(context);
        // Начальная сцена сменяется каждую минуту.
        current = (int) ((System.currentTimeMillis() / 60000L) % SCENES.length);
        // Initial motes are spread over the whole screen rather than all starting below the bottom
        // edge; sparks start as free slots.
        for (int i = 0; i < MOTES; i++) seedMote(i, true);
        for (int i = 0; i < SPARKS; i++) sparkLife[i] = -1f;
        bolt.setStyle(Paint.Style.STROKE);
        bolt.setStrokeCap(Paint.Cap.ROUND);
        bolt.setStrokeJoin(Paint.Join.ROUND);
    }

    void setListener(Listener listener) {
        this.listener = listener;
        // Replays the last reported scene so a listener set after drawing has begun still learns
        // which scene is visible; before that, nothing is sent.
        if (listener != null && lastReported >= 0) listener.onScene(lastReported);
    }

    int scene() {
        // Changes only when a cross-fade completes, whereas the listener switches at the fade's
        // midpoint.
        return current;
    }

    /**
     * With anywhere false, the mote respawns just below the bottom edge (y = 1.05) at a random x.
     */
    private void seedMote(int i, boolean anywhere) {
        moteX[i] = rnd.nextFloat();
        moteY[i] = anywhere ? rnd.nextFloat() : 1.05f;
        // Drift is 0.004..0.014 of the width per second to the right and 0.006..0.022 of the
        // height per second upward, so the slowest mote needs about 167 s to cross.
        moteVx[i] = (rnd.nextFloat() * 0.010f + 0.004f);
        moteVy[i] = -(rnd.nextFloat() * 0.016f + 0.006f);
        moteSize[i] = rnd.nextFloat() * 1.8f + 0.6f;
        motePhase[i] = rnd.nextFloat() * 6.28f;
    }

    /**
     * The fixed seed makes both textures identical on every run; update() calls this only once,
     * while grainBmp is still null.
     */
    private void makeTextures() {
        // Зерно: статичный мелкий шум в BitmapShader, сдвигается каждый кадр.
        final int GW = 160, GH = 160;
        Random g = new Random(11);
        int[] px = new int[GW * GH];
        for (int i = 0; i < px.length; i++) {
            int v = g.nextInt(256);
            px[i] = Color.argb(255, v, v, v);
        }
        grainBmp = Bitmap.createBitmap(px, GW, GH, Bitmap.Config.ARGB_8888);
        grainShader = new BitmapShader(grainBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // Полоса тумана: 4 октавы интерполированного value noise.
        final int FW = 256, FH = 96;
        float[] acc = new float[FW * FH];
        for (int octave = 0; octave < 4; octave++) {
            // The cell size is 32, 16, 8 and 4 px across the four octaves; at octave 0 the grid is
            // 256/32+2 = 10 by 96/32+2 = 5, the two extra cells keeping ix+1 and iy+1 in bounds.
            int cell = 32 >> octave;
            int gw = FW / cell + 2, gh = FH / cell + 2;
            float[] grid = new float[gw * gh];
            for (int i = 0; i < grid.length; i++) grid[i] = g.nextFloat();
            // Column FW/cell, the one the rightmost pixels blend toward, and the last row copy the
            // first ones, so the band tiles horizontally without a seam. Vertically the band fades
            // to zero anyway.
            for (int y = 0; y < gh; y++) grid[y * gw + FW / cell] = grid[y * gw];
            for (int x = 0; x < gw; x++) grid[(gh - 1) * gw + x] = grid[x];
            // Octave weights are 1, 0.5, 0.25 and 0.125, which add up to the 1.875 that the sum is
            // later divided by.
            float amp = 1f / (1 << octave);
            for (int y = 0; y < FH; y++) {
                for (int x = 0; x < FW; x++) {
                    float fx = x / (float) cell, fy = y / (float) cell;
                    int ix = (int) fx, iy = (int) fy;
                    float u = fx - ix, v = fy - iy;
                    // Smoothstep easing of the cell fractions removes visible creases at the cell
                    // borders.
                    u = u * u * (3f - 2f * u);
                    v = v * v * (3f - 2f * v);
                    float a = grid[iy * gw + ix], b = grid[iy * gw + ix + 1];
                    float c = grid[(iy + 1) * gw + ix], d = grid[(iy + 1) * gw + ix + 1];
                    // Bilinear blend of the four surrounding grid values, first along x and then
                    // along y, scaled by the octave weight.
                    acc[y * FW + x] += (a + (b - a) * u + (c + (d - c) * u - (a + (b - a) * u)) * v) * amp;
                }
            }
        }
        int[] fp = new int[FW * FH];
        for (int y = 0; y < FH; y++) {
            // Полоса по вертикали затухает к краям.
            float band = (float) Math.sin(Math.PI * y / (FH - 1));
            for (int x = 0; x < FW; x++) {
                float n = acc[y * FW + x] / 1.875f;          // нормирован ≈ 0..1
                // Noise below 0.38 is fully clear; for example n = 0.9 in the middle row gives
                // (0.52 * 1.9) * 255 ≈ 252, and the clamp to 255 covers n near 1.
                int a = Math.round(Math.max(0f, n - 0.38f) * 1.9f * band * 255f);
                fp[y * FW + x] = Color.argb(Math.min(255, a), 210, 220, 225);
            }
        }
        fogBmp = Bitmap.createBitmap(fp, FW, FH, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns at once if the scene is already decoded or being decoded, so this is cheap to call
     * on every frame.
     */
    private void load(final int index) {
        if (bmp[index] != null || loading[index]) return;
        loading[index] = true;
        final int gen = generation;
        new Thread(() -> {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = false; // без DPI-масштабирования
            int side = Math.max(1, getWidth());
            // Views narrower than 1300 px get a half-resolution decode; a view not yet laid out
            // reports width 0, which becomes 1 here and also takes the half-size path.
            if (side < 1300) opt.inSampleSize = 2;
            final Bitmap b = BitmapFactory.decodeResource(getResources(), SCENES[index], opt);
            post(() -> {
                // A result from an older generation or one arriving while stopped is dropped;
                // release has already reset the loading flag in that case.
                if (gen != generation || !running) return;
                loading[index] = false;
                bmp[index] = b;
                // Starts the scene clock when the image first becomes available, so the zoom
                // begins from its starting point.
                if (index == current && sceneStart == 0) sceneStart = SystemClock.uptimeMillis();
                invalidate();
            });
        }, "zone-backdrop").start();
    }

    /**
     * Keeps current unchanged, so the same scene resumes when the view runs again.
     */
    private void release() {
        generation++;
        removeCallbacks(tick);
        for (int i = 0; i < bmp.length; i++) {
            bmp[i] = null;
            loading[i] = false;
        }
        sceneStart = 0L;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing running first makes update's state and the pending-decode check agree that the
        // view is stopped.
        running = false;
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        update();
    }

    /**
     * Acts only when the running state actually flips, so repeated attach or visibility events do
     * nothing extra.
     */
    private void update() {
        boolean shouldRun = getWindowVisibility() == VISIBLE && isAttachedToWindow();
        if (shouldRun == running) return;
        running = shouldRun;
        if (shouldRun) {
            if (grainBmp == null) makeTextures();
            // Resetting lastFrame keeps the first frame's dt small after a pause; onDraw also caps
            // it.
            lastFrame = SystemClock.uptimeMillis();
            load(current);
            invalidate();
        } else {
            release();
        }
    }

    /**
     * Only invalidates the view; onDraw posts it again, and release removes a pending one, which
     * stops the loop.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * The gradients depend on the view size: the left scrim covers 66% of the width, the bottom
     * scrim runs from the bottom edge up to 42% of the height, and the vignette centred at (0.6w,
     * 0.45h) stays clear out to 55% of its radius.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Затемнения слева и снизу, виньетка и линии развёртки.
        scrimLeft.setShader(new LinearGradient(0, 0, w * 0.66f, 0,
                new int[]{0xF2050608, 0xC0050608, 0x55050608, 0x00050608},
                new float[]{0f, 0.38f, 0.72f, 1f}, Shader.TileMode.CLAMP));
        scrimBottom.setShader(new LinearGradient(0, h, 0, h * 0.42f,
                new int[]{0xE6040506, 0x66040506, 0x00040506},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        vignette.setShader(new RadialGradient(w * 0.6f, h * 0.45f, Math.max(w, h) * 0.78f,
                new int[]{0x00000000, 0x00000000, 0xA8000000},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        lines.setColor(0x0DFFFFFF);
        lines.setStrokeWidth(1f);
        // Bitmap'ы декодированы под старый размер — загружаем заново.
        for (int i = 0; i < bmp.length; i++) {
            bmp[i] = null;
            loading[i] = false;
        }
        // When stopped, the cleared arrays are enough because update() loads again on start; when
        // running, the generation bump discards decodes made for the old size.
        if (running) {
            generation++;
            sceneStart = 0L;
            load(current);
        }
    }

    private float coverScale(Bitmap b) {
        int w = getWidth(), h = getHeight();
        // The larger ratio makes the image cover the view and crops the other axis; for example a
        // 1080×1920 view and a 1000×1000 bitmap give max(1.08, 1.92) = 1.92.
        return Math.max(w / (float) b.getWidth(), h / (float) b.getHeight());
    }

    /** Матрица cover-кадра сцены на момент elapsed: медленный наезд к точке
     * фокуса с лёгким поперечным дрейфом. */
    private void sceneMatrix(int scene, float elapsed) {
        Bitmap b = bmp[scene];
        int w = getWidth(), h = getHeight();
        float s = coverScale(b);
        // k runs from 0 to 1 over HOLD + FADE, and the smoothstep gives a zoom from 1.06 to 1.13
        // that starts and ends slowly.
        float k = Math.min(1f, elapsed / (HOLD + FADE));
        float ease = k * k * (3f - 2f * k);
        float zoom = 1.06f + 0.07f * ease;
        float fx = FOCUS[scene][0] * b.getWidth() * s, fy = FOCUS[scene][1] * b.getHeight() * s;
        float offsetX = (w - b.getWidth() * s) / 2f;
        float offsetY = (h - b.getHeight() * s) / 2f;
        // Pan sweeps 2.5% of the width across the scene's life, in opposite directions for even
        // and odd scenes; scene 0 moves from +0.0125w to -0.0125w.
        float pan = w * 0.025f * (ease - 0.5f) * (scene % 2 == 0 ? -1f : 1f);
        matrix.setScale(s, s);
        matrix.postTranslate(offsetX + pan, offsetY);
        // Order matters: cover scale, centre plus pan, then zoom about the focus point's unpanned
        // screen position, so the focus stays near its place while the frame drifts.
        matrix.postScale(zoom, zoom, offsetX + fx, offsetY + fy);
    }

    /**
     * Reads the shared matrix, so it must follow sceneMatrix for the same scene.
     */
    private void mapFocus(int scene) {
        focusPoint[0] = FOCUS[scene][0] * bmp[scene].getWidth();
        focusPoint[1] = FOCUS[scene][1] * bmp[scene].getHeight();
        matrix.mapPoints(focusPoint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(BG);
        long now = SystemClock.uptimeMillis();
        // The 0.1 s cap stops motes from jumping after a long gap between frames.
        float dt = Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        // t feeds the sine-based oscillations and restarts from 0 at each hour boundary.
        float t = (now % 3600000L) / 1000f; // секунды внутри часа

        int next = (current + 1) % SCENES.length;
        if (bmp[current] != null) {
            if (sceneStart == 0) sceneStart = now;
            long elapsed = now - sceneStart;
            // Starts decoding the next scene 3 s before the hold ends.
            if (elapsed > HOLD - 3000) load(next);
            float crossfade = 0f;
            if (elapsed > HOLD) {
                if (bmp[next] != null) {
                    // For example, elapsed 18200 ms gives (18200 - 17000) / 2400 = 0.5.
                    crossfade = Math.min(1f, (elapsed - HOLD) / (float) FADE);
                } else {
                    sceneStart = now - HOLD; // держим сцену, пока вторая не догрузится
                }
            }
            // The current scene is drawn opaque and its effects weaken as the fade goes on; the
            // next scene's elapsed starts at 0 so its zoom begins from the start.
            drawScene(canvas, current, elapsed, 255, t, 1f - crossfade);
            if (crossfade > 0) {
                drawScene(canvas, next, elapsed - HOLD, Math.round(255 * crossfade), t, crossfade);
            }
            // Помехи в середине перехода.
            if (crossfade > 0.25f && crossfade < 0.75f) {
                // Strength peaks at 1 when crossfade is 0.5 and falls to 0 at 0.25 and 0.75; for
                // example 0.375 gives 1 - 0.125 * 4 = 0.5.
                drawStatic(canvas, 1f - Math.abs(crossfade - 0.5f) * 4f);
            }
            if (crossfade >= 1f) {
                // The bitmap is decoded again when this scene comes round again.
                bmp[current] = null; // старая сцена больше не нужна
                current = next;
                // Backdating by FADE continues the new scene from the same elapsed it had during
                // the fade, so its zoom does not jump; a nextFlash of 0 makes drawEmission
                // schedule a fresh first flash.
                sceneStart = now - FADE;
                nextFlash = 0;
            }
            // The listener switches at the fade's midpoint, when the incoming scene dominates.
            int vis = crossfade > 0.5f ? next : current;
            if (vis != lastReported) {
                lastReported = vis;
                if (listener != null) listener.onScene(vis);
            }
        }

        // Motes and the overlays below are drawn even while no scene bitmap is loaded.
        drawMotes(canvas, dt, t);

        canvas.drawRect(0, 0, w, h, vignette);
        canvas.drawRect(0, 0, w, h, scrimBottom);
        canvas.drawRect(0, 0, w, h, scrimLeft);
        // Scan lines are spaced 3 dp apart.
        float step = 3f * getResources().getDisplayMetrics().density;
        for (float y = 0; y < h; y += step) canvas.drawLine(0, y, w, y, lines);
        if (grainShader != null) {
            // Сдвиг тайла раз в кадр делает зерно шипящим вместо статичного.
            grainMatrix.setTranslate(rnd.nextInt(160), rnd.nextInt(160));
            grainShader.setLocalMatrix(grainMatrix);
            grain.setShader(grainShader);
            grain.setAlpha(14);
            canvas.drawRect(0, 0, w, h, grain);
        }

        // Keeps roughly 30 frames per second while running.
        if (running) postOnAnimationDelayed(tick, 33);
    }

    /**
     * alpha sets the bitmap opacity, while globalStrength scales the effect layers independently.
     */
    private void drawScene(Canvas canvas, int scene, long elapsed, int alpha, float t, float globalStrength) {
        if (bmp[scene] == null || alpha <= 0) return;
        sceneMatrix(scene, elapsed);
        paint.setAlpha(alpha);
        canvas.drawBitmap(bmp[scene], matrix, paint);
        mapFocus(scene); // точка фокуса в экранных координатах

        // With the FX table as given, every scene takes the FX_EMISSION branch.
        switch (FX[scene]) {
            case FX_DUSK:
                drawSun(canvas, focusPoint[0], focusPoint[1], t, globalStrength, 0xFFDD9FFF);
                drawRays(canvas, focusPoint[0], focusPoint[1], t, globalStrength);
                break;
            case FX_EMISSION:
                drawEmission(canvas, focusPoint[0], focusPoint[1], elapsed, t, globalStrength);
                break;
            case FX_NIGHT:
                drawAnomaly(canvas, focusPoint[0], focusPoint[1], t, globalStrength);
                drawFog(canvas, t, 0.55f * globalStrength, 0.72f);
                break;
            case FX_FOG:
                drawSun(canvas, focusPoint[0], focusPoint[1], t, globalStrength, 0xFFECC8FF);
                drawFog(canvas, t, globalStrength, 0.48f);
                break;
        }
    }

    /** Ореол вокруг точки фокуса сцены. */
    private void drawSun(Canvas canvas, float x, float y, float t, float alpha, int rgb) {
        // The radius swings between 0.40 and 0.44 of the view height, with a period of about 9 s.
        float r = getHeight() * (0.42f + (float) Math.sin(t * 0.7) * 0.02f);
        glow.setShader(new RadialGradient(x, y, r,
                new int[]{0x70000000 | (rgb & 0xFFFFFF), 0x22000000 | (rgb & 0xFFFFFF), rgb & 0xFFFFFF},
                new float[]{0f, 0.35f, 1f}, Shader.TileMode.CLAMP));
        glow.setAlpha(Math.round(255 * alpha));
        canvas.drawCircle(x, y, r, glow);
    }

    /* Лучи, расходящиеся веером от точки фокуса; яркость каждого луча
     * мерцает на своей частоте. */
    private void drawRays(Canvas canvas, float x, float y, float t, float alpha) {
        int rays = 6;
        float len = getHeight() * 1.3f;
        for (int i = 0; i < rays; i++) {
            // Six rays spaced 13° apart from 112° to 177°, each wobbling by ±3°; since y grows
            // downward, they fan down and to the left.
            double base = 112 + i * 13 + Math.sin(t * 0.13 + i) * 3.0;
            double ang = Math.toRadians(base);
            // Each ray's half-width is 0.8..3.6°.
            double half = Math.toRadians(Math.sin(t * 0.21 + i * 1.7) * 1.4 + 2.2);
            rayPath.reset();
            rayPath.moveTo(x, y);
            rayPath.lineTo(x + (float) (Math.cos(ang - half) * len), y + (float) (Math.sin(ang - half) * len));
            rayPath.lineTo(x + (float) (Math.cos(ang + half) * len), y + (float) (Math.sin(ang + half) * len));
            rayPath.close();
            float ex = x + (float) (Math.cos(ang) * len), ey = y + (float) (Math.sin(ang) * len);
            ray.setShader(new LinearGradient(x, y, ex, ey, 0x30E1A8FF, 0x00E1A8FF, Shader.TileMode.CLAMP));
            // flick ranges from 0.1 to 1.
            float flick = 0.55f + 0.45f * (float) Math.sin(t * 0.4 + i * 2.1);
            ray.setAlpha(Math.round(255 * alpha * flick));
            canvas.drawPath(rayPath, ray);
        }
    }

    /** Плывущий туман: два слоя полосы шума сдвигаются поперёк кадра
     * с разной скоростью. */
    private void drawFog(Canvas canvas, float t, float alpha, float bandTop) {
        if (fogBmp == null || alpha <= 0) return;
        int w = getWidth(), h = getHeight();
        float fh = h * 0.55f;
        // For the 256×96 fog band the tile is about 4.27 times its drawn height in width.
        float fw = fh * fogBmp.getWidth() / fogBmp.getHeight() * 1.6f; // тайлится поперёк
        for (int layer = 0; layer < 2; layer++) {
            float speed = (layer == 0 ? 9f : 16f) * t; // dp/сек
            // Speed in dp per second times seconds, wrapped by the tile width so the offset stays
            // within one tile.
            float off = (speed * getResources().getDisplayMetrics().density) % fw;
            float y = h * bandTop + layer * h * 0.12f;
            fog.setAlpha(Math.round(255 * alpha * (layer == 0 ? 0.45f : 0.30f)));
            // Tiling starts at -off so the left edge is covered and repeats until past the right
            // edge.
            for (float x = -off; x < w; x += fw) {
                canvas.save();
                canvas.translate(x, y);
                canvas.scale(fw / fogBmp.getWidth(), fh / fogBmp.getHeight());
                canvas.drawBitmap(fogBmp, 0, 0, fog);
                canvas.restore();
            }
        }
    }

    /* Пульсирующий ореол у точки фокуса и восходящие искры. */
    private void drawAnomaly(Canvas canvas, float x, float y, float t, float alpha) {
        // pulse stays between 0.3 and 1.0.
        float pulse = 0.65f + 0.2f * (float) Math.sin(t * 2.3) + 0.15f * (float) Math.sin(t * 7.1 + 1.2); // нерегулярный «вдох»
        float r = getHeight() * 0.32f * (0.9f + 0.1f * pulse);
        glow.setShader(new RadialGradient(x, y, r,
                new int[]{0x88C65CFF, 0x28AA46E0, 0x00AA46E0},
                new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
        glow.setAlpha(Math.round(255 * alpha * pulse));
        canvas.drawCircle(x, y, r, glow);

        float dp = getResources().getDisplayMetrics().density;
        for (int i = 0; i < SPARKS; i++) {
            if (sparkLife[i] <= 0) {
                // A free slot has a 6% chance per frame to spawn a spark near the glow.
                if (rnd.nextFloat() < 0.06f) { // рождаются эпизодически, не фонтаном
                    sparkX[i] = x + (rnd.nextFloat() - 0.5f) * r * 0.9f;
                    sparkY[i] = y + (rnd.nextFloat() - 0.3f) * r * 0.5f;
                    sparkVx[i] = (rnd.nextFloat() - 0.5f) * 30f * dp;
                    sparkVy[i] = -(20f + rnd.nextFloat() * 60f) * dp;
                    sparkLife[i] = 0.4f + rnd.nextFloat() * 0.8f;
                }
                continue;
            }
            // Sparks advance by a fixed 0.033 s per frame, the tick interval, not by the measured
            // dt.
            sparkLife[i] -= 0.033f;
            sparkX[i] += sparkVx[i] * 0.033f + (rnd.nextFloat() - 0.5f) * 3f * dp;
            sparkY[i] += sparkVy[i] * 0.033f;
            dot.setColor(0xFFE6B8FF);
            // Sparks fade out over their last 0.5 s of life.
            dot.setAlpha(Math.max(0, Math.min(255, Math.round(255 * alpha * Math.min(1f, sparkLife[i] * 2f)))));
            canvas.drawCircle(sparkX[i], sparkY[i], (0.8f + rnd.nextFloat()) * dp, dot);
        }
    }

    /* Выброс: фиолетовый пульсирующий ореол у точки фокуса и раз в 3–7,5 сек
     * разветвлённая молния в три слоя со вспышкой экрана. */
    private void drawEmission(Canvas canvas, float x, float y, long elapsed, float t, float alpha) {
        int w = getWidth(), h = getHeight();
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 1.1);
        float r = h * 0.6f;
        glow.setShader(new RadialGradient(x, y, r,
                new int[]{0x66B730FF, 0x22B120FF, 0x00B120FF},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        glow.setAlpha(Math.round(255 * alpha * (0.5f + 0.5f * pulse)));
        canvas.drawCircle(x, y, r, glow);

        long now = SystemClock.uptimeMillis();
        // The first flash comes 1.5..4 s after scheduling; later flashes are 3..7.5 s apart.
        if (nextFlash == 0) nextFlash = now + 1500 + rnd.nextInt(2500);
        if (now >= nextFlash) {
            flashAt = now;
            nextFlash = now + 3000 + rnd.nextInt(4500);
            // The bolt starts between 42% and 92% of the width, at 5% of the height, and ends at
            // 35..55% of the height.
            makeBolt(w * (0.42f + rnd.nextFloat() * 0.5f), h * 0.05f, h * (0.35f + rnd.nextFloat() * 0.2f));
        }
        long dt = now - flashAt;
        if (dt < 420) {
            // Brightness is full for 0..70 ms, 0.35 to 140, 0.85 to 210, then falls linearly to 0
            // at 420; for example dt 315 gives 1 - 105/210 = 0.5.
            float f = dt < 70 ? 1f : dt < 140 ? 0.35f : dt < 210 ? 0.85f : 1f - (dt - 210) / 210f;
            float dp = getResources().getDisplayMetrics().density;
            for (int layer = 0; layer < 3; layer++) {
                bolt.setColor(layer == 2 ? 0xFFFBF4FF : 0xFFD68AFF);
                // Three strokes go from a wide faint halo to a thin bright core.
                bolt.setStrokeWidth((layer == 0 ? 9f : layer == 1 ? 4f : 1.6f) * dp);
                bolt.setAlpha(Math.round(255 * alpha * f * (layer == 0 ? 0.12f : layer == 1 ? 0.3f : 0.95f)));
                canvas.drawPath(boltPath, bolt);
            }
            fill.setColor(0xFFF4E0FF);
            fill.setAlpha(Math.round(70 * alpha * f));
            canvas.drawRect(0, 0, w, h, fill);
        }
    }

    /** Ступенчатая молния вниз с изломами и трёхшаговыми ответвлениями. */
    private void makeBolt(float x0, float y0, float y1) {
        boltPath.reset();
        boltPath.moveTo(x0, y0);
        // Eleven equal steps downward, each shifted sideways by up to ±0.7 step.
        int segs = 11;
        float x = x0, y = y0, step = (y1 - y0) / segs;
        for (int i = 0; i < segs; i++) {
            y += step;
            x += (rnd.nextFloat() - 0.5f) * step * 1.4f;
            boltPath.lineTo(x, y);
            // A 22% chance per segment adds a three-step branch leaning right, since the offset
            // spans -0.3..0.7 step; moveTo then returns the pen to the trunk.
            if (rnd.nextFloat() < 0.22f) {
                float bx = x, by = y;
                for (int b = 0; b < 3; b++) {
                    bx += (rnd.nextFloat() - 0.3f) * step * 1.0f;
                    by += step * 0.7f;
                    boltPath.lineTo(bx, by);
                }
                boltPath.moveTo(x, y);
            }
        }
    }

    private void drawMotes(Canvas canvas, float dt, float t) {
        int w = getWidth(), h = getHeight();
        float dp = getResources().getDisplayMetrics().density;
        // The mote colour follows the current scene's effect.
        int rgb = FX[current] == FX_EMISSION ? 0xFFDEA0FF
                : FX[current] == FX_NIGHT ? 0xFFE9BFFF
                : FX[current] == FX_FOG ? 0xFFF3E6FA : 0xFFEDCBFF;
        dot.setColor(rgb);
        for (int i = 0; i < MOTES; i++) {
            // Emission scenes triple the sideways drift, while vertical speed is unchanged.
            float spd = FX[current] == FX_EMISSION ? 3f : 1f;
            moteX[i] += moteVx[i] * dt * spd;
            moteY[i] += moteVy[i] * dt;
            // Motes leaving past the top or right edge respawn below the bottom.
            if (moteY[i] < -0.05f || moteX[i] > 1.05f) seedMote(i, false);
            // Twinkle factor 0.35..1 gives a mote alpha of up to 120.
            float tw = 0.35f + 0.65f * (0.5f + 0.5f * (float) Math.sin(t * 1.7 + motePhase[i]));
            dot.setAlpha(Math.round(tw * 120f));
            canvas.drawCircle(moteX[i] * w, moteY[i] * h, moteSize[i] * dp, dot);
        }
    }

    private void drawStatic(Canvas canvas, float alpha) {
        if (grainShader == null) return;
        int w = getWidth(), h = getHeight();
        // Stretching the grain 2.5× horizontally gives streaks, and the random shift changes them
        // each frame.
        grainMatrix.setScale(2.5f, 1f);
        grainMatrix.postTranslate(rnd.nextInt(400), rnd.nextInt(400));
        grainShader.setLocalMatrix(grainMatrix);
        grain.setShader(grainShader);
        grain.setAlpha(Math.round(70 * alpha));
        canvas.drawRect(0, 0, w, h, grain);
        fill.setColor(0xFFFFFFFF); // сбойные полосы «разрыва синхры»
        // Five bands at random heights, each 2..12 dp tall, with alpha up to 28.
        for (int i = 0; i < 5; i++) {
            float y = rnd.nextFloat() * h;
            float hh = (2f + rnd.nextFloat() * 10f) * getResources().getDisplayMetrics().density;
            fill.setAlpha(Math.round(28 * alpha));
            canvas.drawRect(0, y, w, y + hh, fill);
        }
    }
}
