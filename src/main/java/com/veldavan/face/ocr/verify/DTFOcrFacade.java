package com.veldavan.face.ocr.verify;

import com.veldavan.face.verify.IOcrResultCallback;

/**
 * Entry point of the OCR flow for the integrating app.
 */
public class DTFOcrFacade {

    /** The integrating app's listener, or null. */
    public static IOcrResultCallback ocrListener;
}
