package com.veldavan.face;

import android.content.Context;

/**
 * The SDK's settings for the current flow, handed in by the integrating app.
 */
public class ToygerConfig {

    private static final ToygerConfig INSTANCE = new ToygerConfig();

    private Context context;
    private boolean enableImmersive;
    private String flowCode;

    public static ToygerConfig getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    /** The integrating app's context, which the SDK reads its texts with. */
    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isEnableImmersive() {
        return enableImmersive;
    }

    /** Whether the SDK's screens lay out under a transparent status bar. */
    public void setEnableImmersive(boolean enableImmersive) {
        this.enableImmersive = enableImmersive;
    }

    /** Names the step of the flow now running, such as "ocrFront". */
    public void setFlowCode(String flowCode) {
        this.flowCode = flowCode;
    }
}
