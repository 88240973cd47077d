package com.veldavan.face.ocr.api;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * The OCR screen's content. Its layout holds a SurfaceView with the id dtf_ocr_camera_preview,
 * where capture shows the camera preview.
 */
public interface IDTOCRContentFragment {

    /** What the content asks of the OCR screen. */
    interface OCRCallback {

        /** Starts the camera preview. */
        void startCapture();

        /**
         * Takes the current preview frame as the photo; detectArea is the detection frame in
         * fractions (0 to 1) of the preview's width and height.
         */
        void takePhoto(RectF detectArea);

        /** Lets the user pick a photo. */
        void choosePhoto();

        /** Leaves the screen. */
        void exit();
    }

    /** Answers a message box; both receive the box's code. */
    interface MessageBoxListener {

        void onConfirm(String code);

        void onCancel(String code);
    }

    void setOCRCallback(OCRCallback ocrCallback);

    void onVerifyBegin();

    void onBackPressed();

    /**
     * A photo is ready: from the camera with its detection area in the picture's pixels, or
     * picked ("photo") with a null area.
     */
    void onPhotoTakenCompleted(Bitmap output, RectF detectAreaRect, String source);

    void onMessageBoxShow(String title, String message, String confirm, String cancel, String code,
                          MessageBoxListener listener);

    /** The camera permission is held. */
    void onPermissionGranted();
}
