package ru.lornetec.anomaly;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class SocialViews {
    static final Locale RU = new Locale("ru");

    static final class SectionMap extends View {
        static final class Sec {
            final String level, game; final boolean point; final RectF r;
            // A negative right edge marks a single point; maps other than "cop" are stored rotated.
            Sec(String level, String game, float left, float top, float right, float bottom) {
                // A point is collapsed to zero width and height before rotation, so the rotated
                // rect stays a point too.
                this.level = level; this.game = game; point = right < 0f; if (point) { right = left; bottom = top; }
                // Non-"cop" maps are rotated a quarter turn clockwise in normalized 0..1 space:
                // (x, y) becomes (1 - y, x). For example, a rect left .2, top .1, right .4, bottom
                // .3 is stored as left .7, top .2, right .9, bottom .4. A point keeps zero size,
                // so r.left/r.top hold its position.
                r = "cop".equals(game) ? new RectF(left, top, right, bottom) : new RectF(1f - bottom, left, 1f - top, right);
            }
        }
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF(), in = new RectF(), sr = new RectF();
        private final Path clip = new Path();
        private final Matrix m = new Matrix();
        String game = "cop", selected; private float zoom = 1f; private float ox = Float.NaN, oy = Float.NaN;
        final Map<String, List<JSONObject>> people = new HashMap<>();
        final Map<String, Object[]> owners = new HashMap<>();

        @Override protected void onDraw(Canvas canvas) {
            // The shared paint may still hold a shader, color filter or mask filter from earlier
            // drawing, so these are cleared before any fill.
            p.setShader(null); p.setColorFilter(null); p.setMaskFilter(null);
            float w = getWidth(), h = getHeight(), pad = px(9); in.set(pad, pad, w - pad, h - pad);
            Bitmap bitmap = map(); canvas.save(); clip.reset(); clip.addRoundRect(in, px(3), px(3), Path.Direction.CW);
            canvas.clipPath(clip); p.setColor(0xff0e110d); canvas.drawRect(in, p);
            if (bitmap != null) {
                // NaN in ox means no view position has been set yet. The first frame with a bitmap
                // takes zoom and offset from target(), and later frames keep whatever is stored.
                if (Float.isNaN(ox)) { float[] t = target(bitmap, selected); zoom = t[0]; ox = t[1]; oy = t[2]; }
                float scale = baseScale(bitmap) * zoom, bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
                Bitmap mapBg = SocialArt.res(getContext(),"sc_zmap_" + game + "_bg");
                // The blurred backdrop is drawn only when the scaled map leaves part of the frame
                // uncovered. The 1px slack keeps float rounding from triggering it on an exact
                // fit.
                if (mapBg != null && (bw < in.width()-1 || bh < in.height()-1)) {
                    // Max of the two ratios gives a cover fit, so the backdrop always fills the
                    // frame and its overflow is clipped.
                    float mbScale = Math.max(in.width()/mapBg.getWidth(), in.height()/mapBg.getHeight());
                    m.setScale(mbScale, mbScale);
                    m.postTranslate(in.centerX()-mapBg.getWidth()*mbScale/2, in.centerY()-mapBg.getHeight()*mbScale/2);
                    p.setColor(0xffffffff); canvas.drawBitmap(mapBg, m, p);
                    p.setColor(0xB8070806); canvas.drawRect(in, p);
                    // The black rect with a shadow sits under the map so it appears to float above
                    // the dimmed backdrop.
                    r.set(ox, oy, ox+bw, oy+bh); p.setShadowLayer(px(14),0,0,0xff000000); p.setColor(0xff000000); canvas.drawRect(r, p); p.clearShadowLayer();
                }
                m.setScale(scale, scale); m.postTranslate(ox, oy);
                p.setColor(0xffffffff); canvas.drawBitmap(bitmap, m, p);
                // The whole map is dimmed first. Each area section is then redrawn undimmed inside
                // its own clip, so sections stand out at full brightness. Point sections are
                // skipped because they have no area.
                p.setColor(0x9E05070A); canvas.drawRect(in, p);
                for (Sec s : SECS) if (s.game.equals(game) && !s.point) { screen(s, bitmap, sr); canvas.save(); canvas.clipRect(sr); p.setColor(0xffffffff); canvas.drawBitmap(bitmap, m, p); canvas.restore(); }
                // Non-selected sections are drawn first and the selected one last, so its outline
                // and glow lie on top of its neighbours.
                for (Sec s : SECS) if (s.game.equals(game) && !s.level.equals(selected)) drawSection(canvas, s, bitmap);
                Sec active = find(selected); if (active != null && active.game.equals(game)) drawSection(canvas, active, bitmap);
                if (bw < in.width()-1 || bh < in.height()-1) {
                    r.set(ox, oy, ox+bw, oy+bh); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(1)); p.setColor(0x66AE3CE8); canvas.drawRect(r, p); p.setStyle(Paint.Style.FILL);
                }
                drawCompass(canvas);
            }
            // Scanline stripes 1px tall every 3px are drawn over the map, or over the empty frame
            // when there is no bitmap.
            p.setColor(0x1a000000); for(float y=in.top; y<in.bottom; y+=px(3)) canvas.drawRect(in.left, y, in.right, y+px(1), p);
            drawGameSwitch(canvas); drawZoom(canvas);
            // The hint shows only while nothing is selected and the view is near its base zoom.
            if (selected == null && zoom < 1.05f) {
                // Width is measured on the untranslated text, so a translated string from Lang.t
                // may not fit the pill exactly.
                tp.setTypeface(SocialArt.COND); tp.setTextSize(px(10)); tp.setLetterSpacing(.08f); float tipW = tp.measureText("Коснитесь локации") + px(16);
                r.set(in.left+px(8), in.bottom-px(28), in.left+px(8)+tipW, in.bottom-px(8));
                p.setColor(0xD0060706); canvas.drawRoundRect(r, px(3), px(3), p); tp.setColor(0xffc2bac7); canvas.drawText(Lang.t("Коснитесь локации"), r.left+px(8), r.centerY() - (tp.descent()+tp.ascent())/2f, tp); tp.setLetterSpacing(0);
            }
            // The frame art is drawn after restore so it is not cut by the rounded clip. Redrawing
            // every 50 ms while shown drives the phase() animation.
            canvas.restore(); r.set(0,0,w,h); p.setColor(0xffffffff); SocialArt.nine(canvas, SocialArt.bmp(getContext(), SocialArt.WINDOW[0]), SocialArt.WINDOW, r, px(.2f), p); if (isShown()) postInvalidateDelayed(50L);
        }
        private void drawSection(Canvas canvas, Sec info, Bitmap bitmap) {
            // An owner entry holds the color as an Integer at [0] and the tag at [1]. Without an
            // owner, the default purple is used.
            screen(info, bitmap, sr); List<JSONObject> list = people.get(info.level); int count = list == null ? 0 : list.size(); Object[] owner = owners.get(info.level); int color = owner == null ? 0xffae3ce8 : (Integer)owner[0]; boolean active = info.level.equals(selected); float alpha = phase();
            if (info.point) {
                // A point is drawn as a ring with the live count inside it. The ring turns green
                // when anyone is present, otherwise it takes the owner color.
                float cx = sr.left, cy = sr.top, radius = px(active?11:9); p.setStyle(Paint.Style.FILL); p.setColor(0xE60B0C0A); canvas.drawCircle(cx,cy,radius,p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(active?2.5f:1.6f)); p.setColor(count > 0 ? 0xff6BDC6B : color); canvas.drawCircle(cx,cy,radius,p); p.setStyle(Paint.Style.FILL); tp.setTypeface(SocialArt.COND); tp.setTextSize(px(9.5f)); tp.setTextAlign(Paint.Align.CENTER); tp.setColor(0xffe3d3ec); canvas.drawText(String.valueOf(count), cx, cy - (tp.descent()+tp.ascent())/2f, tp); tp.setTextAlign(Paint.Align.LEFT);
                tp.setShadowLayer(px(4),0,0,0xff000000); tp.setTextSize(px(9.5f)); tp.setLetterSpacing(.12f); tp.setColor(0xF0E3D3EC); canvas.drawText(Lang.t(nameOf(info.level).toUpperCase(RU)), cx+radius+px(4), cy+px(3), tp); tp.clearShadowLayer(); tp.setLetterSpacing(0); return;
            }
            // Fill alpha goes 56 for selected, 34 for owned and 12 otherwise, with the color's RGB
            // kept.
            p.setStyle(Paint.Style.FILL); p.setColor((active ? 56 : owner != null ? 34 : 12) << 24 | (color & 0xffffff)); canvas.drawRoundRect(sr, px(4), px(4), p);
            p.setStyle(Paint.Style.STROKE); if (active) { p.setStrokeWidth(px(2.6f)); p.setColor(color); p.setShadowLayer(px(10),0,0,color); canvas.drawRoundRect(sr,px(4),px(4),p); p.clearShadowLayer(); } else { p.setStrokeWidth(px(owner!=null?1.8f:1.2f)); p.setColor((owner!=null?0xD0<<24:0x80<<24) | (color & 0xffffff)); canvas.drawRoundRect(sr,px(4),px(4),p); }
            if (active) { float len = px(10); p.setStrokeWidth(px(3)); p.setColor(0xffe3d3ec); canvas.drawLine(sr.left,sr.top,sr.left+len,sr.top,p); canvas.drawLine(sr.left,sr.top,sr.left,sr.top+len,p); canvas.drawLine(sr.right,sr.bottom,sr.right-len,sr.bottom,p); canvas.drawLine(sr.right,sr.bottom,sr.right,sr.bottom-len,p); }
            p.setStyle(Paint.Style.FILL); String label = nameOf(info.level).toUpperCase(RU); tp.setTypeface(SocialArt.COND); tp.setTextSize(px(9)); tp.setLetterSpacing(.14f);
            // Compact replaces the badge entirely with drawTiny. Tiny only shrinks the sizes of
            // the full layout.
            boolean compact = sr.width() < px(66) || sr.height() < px(60) || tp.measureText(label)+px(22) > sr.width(), tiny = sr.width() < px(90) || sr.height() < px(80);
            if (compact) { drawTiny(canvas, info, label, count, owner, color); return; }
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(tiny?9:10.5f)); tp.setLetterSpacing(.14f); float nameW = tp.measureText(label); String live = count > 0 ? count + " в игре" : "тихо"; tp.setTextSize(px(tiny?8:9)); float liveW = tp.measureText("● " + live); float badgeW = Math.min(sr.width()-px(8), Math.max(nameW, liveW)+px(14)), badgeH = px(tiny?26:31);
            // The badge is skipped when the section leaves no more than 30px for it.
            if (badgeW > px(30)) { r.set(sr.left+px(4), sr.top+px(4), sr.left+px(4)+badgeW, sr.top+px(4)+badgeH); p.setColor(0xD9080907); canvas.drawRoundRect(r,px(3),px(3),p); p.setColor(color); canvas.drawRect(r.left, r.top+px(3), r.left+px(2.2f), r.bottom-px(3), p); tp.setTextSize(px(tiny?9:10.5f)); tp.setLetterSpacing(.14f); tp.setColor(0xffe5d3ef); canvas.drawText(Lang.t(TextUtils.ellipsize(label,tp,badgeW-px(12),TextUtils.TruncateAt.END).toString()), r.left+px(7), r.top+px(tiny?11:13), tp); tp.setTextSize(px(tiny?8:9)); tp.setLetterSpacing(.06f); tp.setColor(count > 0 ? 0xff6BDC6B : 0xff8f8a76); canvas.drawText(Lang.t("● "+live), r.left+px(7), r.bottom-px(tiny?5:7), tp); } tp.setLetterSpacing(0);
            if (owner != null) {
                Bitmap flag = SocialArt.res(getContext(), "sc_flag"); float size = px(tiny?20:26); r.set(sr.right-size-px(2), sr.top+px(2), sr.right-px(2), sr.top+px(2)+size); if (flag != null) { p.setShadowLayer(px(4),0,0,0xcc000000); SocialArt.tinted(canvas,flag,r,color,p); p.clearShadowLayer(); }
                tp.setTypeface(SocialArt.COND); tp.setTextSize(px(8.5f)); tp.setTextAlign(Paint.Align.CENTER); tp.setShadowLayer(px(3),0,0,0xff000000); tp.setColor(color); canvas.drawText(Lang.t("["+owner[1]+"]"), r.centerX(), r.bottom+px(8), tp); tp.clearShadowLayer(); tp.setTextAlign(Paint.Align.LEFT);
            }
            if (count > 0) {
                // Up to three avatars are drawn, overlapping by 38 percent of their size. With a
                // 26px avatar, three take 26 + 2 × 16.12 = 58.24px. When the bottom row would
                // crowd the badge, they are moved toward the center, except in tiny layout.
                int visible = Math.min(3,count); float avatar = px(tiny?20:26), overlap = avatar*.62f, groupWidth = avatar + (visible-1)*overlap; float avatarX = sr.centerX()-groupWidth/2f, avatarY = sr.bottom-avatar-px(6); if(avatarY < sr.top+px(36) && !tiny) avatarY = sr.centerY()-avatar/2f+px(8);
                // Avatars are drawn from last to first so the first one ends up on top. The glow
                // alpha pulses between 120 and 220 with phase().
                for (int i=visible-1;i>=0;i--) { JSONObject lead = list.get(i); r.set(avatarX+i*overlap, avatarY, avatarX+i*overlap+avatar, avatarY+avatar); p.setColor(0xff6BDC6B); p.setShadowLayer(px(5),0,0,(int)((1f-alpha)*100+120)<<24 | 0x6bdc6b); canvas.drawCircle(r.centerX(),r.centerY(),avatar/2f+px(1.6f),p); p.clearShadowLayer(); p.setColor(0xffffffff); drawCircleBitmap(canvas,SocialArt.avatar(getContext(),lead.optInt("portrait",1)),r,p); }
                if (count > visible) { String more = "+"+(count-visible); tp.setTypeface(SocialArt.COND); tp.setTextSize(px(9.5f)); float width = tp.measureText(more)+px(8), height=px(15), left=avatarX+groupWidth-px(4), top=avatarY-px(4); r.set(left,top,left+width,top+height); p.setColor(0xff0d0f0c); canvas.drawRoundRect(r,height/2,height/2,p); tp.setColor(0xffe3d3ec); canvas.drawText(Lang.t(more),r.left+px(4),r.centerY()-(tp.descent()+tp.ascent())/2f,tp); }
            }
        }
        private void drawTiny(Canvas canvas, Sec info, String label, int count, Object[] owner, int color) {
            // A label wider than the space is split at its first space into two lines. A label
            // with no space stays on one line. If the result still does not fit, the text is
            // scaled down, but never below 6.5px.
            tp.setTypeface(SocialArt.COND); tp.setLetterSpacing(.08f); tp.setTextSize(px(8.5f)); float wrapWidth=sr.width()-px(4); String[] lines = tp.measureText(label)<=wrapWidth || label.indexOf(' ')<0 ? new String[]{label} : new String[]{label.substring(0,label.indexOf(' ')), label.substring(label.indexOf(' ')+1)}; float max=0; for(String s:lines) max=Math.max(max,tp.measureText(s)); if(max>wrapWidth) tp.setTextSize(Math.max(px(6.5f),px(8.5f)*wrapWidth/max)); float lineH=tp.getTextSize()*1.1f, groupH=lines.length*lineH + (count>0?px(10):0), y=sr.centerY()-groupH/2f-tp.ascent()*.85f;
            tp.setTextAlign(Paint.Align.CENTER); tp.setShadowLayer(px(3),0,0,0xff000000); tp.setColor(0xffe9d7f3); for(String line:lines) { canvas.drawText(Lang.t(line),sr.centerX(),y,tp); y+=lineH; } if(count>0) { tp.setTextSize(px(8.5f)); tp.setColor(0xff6BDC6B); canvas.drawText(Lang.t("● "+count),sr.centerX(),y+px(2),tp); }
            tp.clearShadowLayer(); tp.setTextAlign(Paint.Align.LEFT); tp.setLetterSpacing(0);
            if(owner != null) {
                // The small flag sits over the section's top-right corner, extending 75 percent
                // above it and 30 percent to its right.
                Bitmap flag=SocialArt.res(getContext(),"sc_flag"); float size=px(16); r.set(sr.right-size*.70f,sr.top-size*.75f,sr.right+size*.30f,sr.top+size*.25f); if(flag!=null){p.setShadowLayer(px(3),0,0,0xcc000000);SocialArt.tinted(canvas,flag,r,color,p);p.clearShadowLayer();}
            }
        }
        private void drawCompass(Canvas canvas) {
            float r=px(13), cx=in.right-r-px(10), cy=in.top+r+px(10); p.setColor(0xE6060706); canvas.drawCircle(cx,cy,r,p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(px(1)); p.setColor(0x88AE3CE8); canvas.drawCircle(cx,cy,r,p); p.setStyle(Paint.Style.FILL);
            // On rotated maps the needle is turned 90 degrees to match the quarter-turn used in
            // Sec.
            canvas.save(); if(!"cop".equals(game)) canvas.rotate(90f, cx, cy); clip.reset(); clip.moveTo(cx, cy-r+px(3)); clip.lineTo(cx+px(4), cy); clip.lineTo(cx-px(4), cy); clip.close(); p.setColor(0xffe0533c); canvas.drawPath(clip,p); clip.reset(); clip.moveTo(cx, cy+r-px(3)); clip.lineTo(cx+px(4), cy); clip.lineTo(cx-px(4), cy); clip.close(); p.setColor(0xffb8b0a0); canvas.drawPath(clip,p); canvas.restore();
            tp.setTypeface(SocialArt.COND); tp.setTextSize(px(9)); tp.setTextAlign(Paint.Align.CENTER); tp.setColor(0xffe3d3ec); tp.setShadowLayer(px(3),0,0,0xff000000); canvas.drawText(Lang.t("СЕВЕР"), cx, cy+r+px(10), tp); tp.clearShadowLayer(); tp.setTextAlign(Paint.Align.LEFT);
        }

    }
}
