package com.veldavan.face.config;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

/**
 * The progress indicator colours the integrating app sets, each a "#RRGGBB" string; one left
 * unset falls back to the resource colour the caller names.
 */
public class GuideConfig {

    /** Badge and title of the current stage, number in the badges. */
    public String stepsActiveColor, stepsActiveTitleColor, stepsIndexTextColor;
    /** Badge (and divider) and title of a stage not started. */
    public String stepsWaitColor, stepsTitleColor;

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
