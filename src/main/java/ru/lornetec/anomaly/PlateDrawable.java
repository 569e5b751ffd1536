package ru.lornetec.anomaly;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Пластина из картинки, растянутая по кнопке: левый и правый края (доля cap ширины картинки)
 * сохраняют пропорции по высоте кнопки, середина тянется.
 */
final class PlateDrawable extends Drawable {

    private final Bitmap bmp;
    private final int[] edges;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    PlateDrawable(Bitmap bmp, float cap) {
        this.bmp = bmp;
        // cap is a share of the bitmap width. A 400 px wide bitmap with cap .25 gives 100 px
        // edges.
        int edge = Math.round(bmp.getWidth() * cap);
        edges = new int[]{0, edge, 0, edge, 0};
    }

    @Override
    public void draw(Canvas canvas) {
        RectF r = new RectF(getBounds());
        // The scale is bounds height over bitmap height. A 60 px button over a 120 px bitmap draws
        // the edges at 0.5, so 50 px each.
        SocialArt.nine(canvas, bmp, edges, r, r.height() / bmp.getHeight(), paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
