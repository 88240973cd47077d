package com.veldavan.face.ui;

/**
 * Switches the integrating app sets for the SDK's screens.
 */
public class UICustomParams {

    /** Whether the workflow progress indicator is shown. */
    public static boolean AUTH_WORKFLOW_PROGRESS_SHOW = true;
}
