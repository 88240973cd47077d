package com.veldavan.face.utils;

import com.veldavan.face.config.GuideConfig;

/**
 * The look the integrating app configures.
 */
public class CustomConfigUtil {

    /** The progress indicator colours, or null for the resource colours. */
    public static GuideConfig guideConfig;
}
