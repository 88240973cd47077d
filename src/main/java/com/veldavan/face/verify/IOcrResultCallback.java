package com.veldavan.face.verify;

/**
 * The integrating app's listener for the OCR flow.
 */
public interface IOcrResultCallback {

    /** The OCR screen has opened. */
    void init();
}
