package com.veldavan.face.config;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

/**
 * The progress indicator colours the integrating app sets, each a "#RRGGBB" string. A colour
 * left unset falls back to the resource colour the caller names.
 */
public class GuideConfig {

    /** Badge of the current stage. */
    public String stepsActiveColor;
    /** Number inside the badges. */
    public String stepsIndexTextColor;
    /** Title of the current stage. */
    public String stepsActiveTitleColor;
    /** Badge of a stage not started, and the divider. */
    public String stepsWaitColor;
    /** Title of a stage not started. */
    public String stepsTitleColor;

    public int getStepsActiveColor(Context context, int defaultColorRes) {
        return colorOf(stepsActiveColor, context, defaultColorRes);
    }

    public int getStepsIndexTextColor(Context context, int defaultColorRes) {
        return colorOf(stepsIndexTextColor, context, defaultColorRes);
    }

    public int getStepsActiveTitleColor(Context context, int defaultColorRes) {
        return colorOf(stepsActiveTitleColor, context, defaultColorRes);
    }

    public int getStepsWaitColor(Context context, int defaultColorRes) {
        return colorOf(stepsWaitColor, context, defaultColorRes);
    }

    public int getStepsTitleColor(Context context, int defaultColorRes) {
        return colorOf(stepsTitleColor, context, defaultColorRes);
    }

    private static int colorOf(String customColor, Context context, int defaultColorRes) {
        return TextUtils.isEmpty(customColor) ? context.getColor(defaultColorRes) : Color.parseColor(customColor);
    }
}
