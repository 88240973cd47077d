package com.veldavan.face.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers.
 */
public class MiscUtil {

    /**
     * Returns the part of the bitmap inside the rectangle (in the bitmap's pixels), rounded to
     * whole pixels and kept within the bitmap.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, RectF rect) {
        Rect area = new Rect();
        rect.round(area);
        area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
    }
}
