package com.veldavan.face.ocr;

/**
 * Constants of the OCR flow.
 */
public class OCRConst {

    /** The stages of the OCR screen. */
    public enum OCRStage {
        /** The camera preview runs and a photo can be taken. */
        DTFOCRVerifyCapture,
        /** A photo was taken and is being turned into the picture. */
        DTFOCRVerifyTransition
    }
}
