/*
 * Gives the OCR screen a content of its own, which the screen drives through the
 * IDTOCRContentFragment methods while the content answers through OCRCallback. The view wires both
 * buttons to the callback, and onViewCreated starts capture at once when the camera permission is
 * already held. A photo comes back through onPhotoTakenCompleted and is cropped to the detection
 * frame. setOCRCallback has to run before the view is created, and the hosting activity has to be
 * a FaceBaseActivity, because onViewCreated casts to it.
 */
package com.veldavan.face.ocr.ui.Fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ui.FaceBaseActivity;
import com.veldavan.face.utils.MiscUtil;

/**
 * The OCR screen's default content: the camera preview with its detection frame, a take-photo
 * and a choose-photo button, and the photo taken.
 */
public class OCRContentFragment extends Fragment implements IDTOCRContentFragment {

    /**
     * Set by the OCR screen; every button, back press and permission grant is passed on through
     * it.
     */
    private OCRCallback ocrCallback;
    private View cameraPreview;
    private View detectFrame;
    private ImageView photoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dtf_fragment_ocr_content, container, false);
        cameraPreview = content.findViewById(R.id.dtf_ocr_camera_preview);
        detectFrame = content.findViewById(R.id.dtf_ocr_detect_frame);
        photoView = content.findViewById(R.id.dtf_ocr_photo);
        // The detection area is measured at click time, so it follows the layout as it is shown
        // then.
        content.findViewById(R.id.dtf_ocr_take_photo).setOnClickListener(view -> ocrCallback.takePhoto(detectArea()));
        content.findViewById(R.id.dtf_ocr_choose_photo).setOnClickListener(view -> ocrCallback.choosePhoto());
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Otherwise the answer comes through onPermissionGranted or the no-permission box.
        if (((FaceBaseActivity) getActivity()).checkAndRequestPermissions()) {
            onPermissionGranted();
        }
    }

    /** The detection frame in fractions of the preview, which fills their shared parent. */
    private RectF detectArea() {
        // Example: a 1000 by 2000 preview with a frame at left 100, top 500, right 900 and bottom
        // 1000 gives (0.1, 0.25, 0.9, 0.5).
        float width = cameraPreview.getWidth();
        float height = cameraPreview.getHeight();
        return new RectF(detectFrame.getLeft() / width, detectFrame.getTop() / height,
                detectFrame.getRight() / width, detectFrame.getBottom() / height);
    }

    @Override
    public void setOCRCallback(OCRCallback ocrCallback) {
        this.ocrCallback = ocrCallback;
    }

    @Override
    public void onVerifyBegin() {
        // Level 2 is Log.VERBOSE; the class name tells this content apart from a custom one.
        RecordService.getInstance().recordEvent(2, "ocrVerifyBegin", "content", getClass().getName());
    }

    @Override
    public void onBackPressed() {
        ocrCallback.exit();
    }

    @Override
    public void onPhotoTakenCompleted(Bitmap output, RectF detectAreaRect, String source) {
        // A camera photo is cropped to its area, which is already in the picture's pixels; a
        // picked photo has no area and is shown whole.
        photoView.setImageBitmap(detectAreaRect == null ? output : MiscUtil.cropBitmap(output, detectAreaRect));
    }

    @Override
    public void onMessageBoxShow(String title, String message, String confirm, String cancel, String code,
                                 MessageBoxListener listener) {
        // The box cannot be cancelled, so it closes only through one of its two buttons, and each
        // button answers the listener with the box's code.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(confirm, (dialog, which) -> listener.onConfirm(code))
                .setNegativeButton(cancel, (dialog, which) -> listener.onCancel(code))
                .show();
    }

    @Override
    public void onPermissionGranted() {
        // Reached either from onViewCreated or from the screen once a permission request is
        // granted.
        ocrCallback.startCapture();
    }
}
