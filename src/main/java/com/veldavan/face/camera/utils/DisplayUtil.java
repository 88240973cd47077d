package com.veldavan.face.camera.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colour, size and status bar helpers.
 */
public class DisplayUtil {

    /**
     * Returns the colour with its alpha replaced by the given one (0 transparent to 1 opaque).
     */
    public static int setAlphaToColor(int color, float alpha) {
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }

    public static int dip2px(Context context, float dipValue) {
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Styles the status bar: immersive lays the content out under a transparent bar, lightMode
     * draws dark status icons, hasKeyboard resizes the window for the soft keyboard and
     * needTransparentBar makes the bar transparent.
     */
    public static void fixStatusBar(Window window, boolean immersive, boolean lightMode,
                                    boolean hasKeyboard, boolean needTransparentBar) {
        int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (immersive) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        if (lightMode) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(systemUiFlags);

        if (immersive || needTransparentBar) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        window.setSoftInputMode(hasKeyboard ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
