/*
 * Draws an image span centred vertically inside the line's ascent-to-descent box instead of
 * resting on the baseline. draw works out a vertical offset from the paint's font metrics and the
 * drawable's bounds, moves the canvas there, paints the drawable and restores the canvas.
 */
package com.veldavan.face.nfc.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.veldavan.face.log.RecordService;

/**
 * span文本中心对齐
 *
 */

public class DtfCenteredImageSpan extends ImageSpan {

    private final Drawable drawable;

    public DtfCenteredImageSpan(Drawable drawable) {
        super(drawable, ALIGN_BASELINE);

        this.drawable = drawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        if (canvas == null) {
            return;
        }
        try {
            canvas.save();

            Paint.FontMetricsInt fm = paint.getFontMetricsInt();

            // Example: with ascent -20, descent 6 and bounds height 16, the offset is (26-16)/2 -
            // 20 + y = y-15. The image then covers y-15..y+1, leaving 5px above and below it
            // inside the font box y-20..y+6.
            int transY = (fm.descent - fm.ascent - drawable.getBounds().height()) / 2 + fm.ascent + y;

            canvas.translate(x, transY);

            drawable.draw(canvas);

            canvas.restore();

        } catch (Throwable tr) {
            RecordService.getInstance().recordException(tr);
        }
    }
}
