package com.veldavan.face.ocr;

/**
 * The OCR screen's configuration by the integrating app.
 */
public class OCRCustomConfigUtil {

    private static final OCRCustomConfigUtil INSTANCE = new OCRCustomConfigUtil();

    private Class ocrContentFragment;

    public static OCRCustomConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The class of the screen's content, or null for the default content. */
    public Class getOcrContentFragment() {
        return ocrContentFragment;
    }

    /** Sets the content: a Fragment implementing IDTOCRContentFragment, public no-argument constructor. */
    public void setOcrContentFragment(Class ocrContentFragment) {
        this.ocrContentFragment = ocrContentFragment;
    }

    /** Drops the configuration once the screen is left. */
    public void release() {
        ocrContentFragment = null;
    }
}
