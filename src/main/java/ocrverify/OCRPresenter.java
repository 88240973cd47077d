package ocrverify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.veldavan.face.log.RecordService;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ocr.ui.OCRActivity;
import com.veldavan.face.ocr.ui.Fragment.OCRTakePhotoPresenter;

/**
 * Runs the OCR screen's flow: starts capture, takes and hands on the photos, and leaves the
 * screen. It is the content's OCR callback.
 */
public class OCRPresenter implements IDTOCRContentFragment.OCRCallback {

    /** The result extra holding the code the screen exited with. */
    public static final String EXTRA_ERROR_CODE = "errorCode";

    public OCRActivity activity;
    public OCRTakePhotoPresenter takePhotoPresenter;
    /** The screen's content, once it is added. */
    public IDTOCRContentFragment uiCallBack;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The detection area (fractions of the preview) of the photo being taken. */
    public RectF pendingData;
    public final long startTime = System.currentTimeMillis();
    /** The last photo, cropped to the detection area when it came from the camera. */
    public Bitmap croppedBitmap;
    public OCRConst.OCRStage stage;

    public final IDTOCRContentFragment.OCRCallback ocrCallback = this;

    @Override
    public void takePhoto(RectF detectArea) {
        stage = OCRConst.OCRStage.DTFOCRVerifyTransition;
        pendingData = detectArea;
        // Posted, so that leaving the screen (which clears the handler) drops the photo.
        takePhotoPresenter.takePicture(() -> handler.post(this::onPictureTaken));
    }

    @Override
    public void choosePhoto() {
        activity.choosePhoto();
    }

    @Override
    public void exit() {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    private void onPictureTaken() {
        Bitmap picture = takePhotoPresenter.getBitmapTaken();
        RectF detectArea = new RectF(pendingData);
        Matrix toPicture = new Matrix();
        toPicture.setScale(picture.getWidth(), picture.getHeight());
        toPicture.mapRect(detectArea);
        pendingData = null;
        stage = OCRConst.OCRStage.DTFOCRVerifyCapture;
        activity.onPhotoTakeCompleted(picture, detectArea, "camera");
    }

    /**
     * Starts the camera preview on the content's preview surface.
     */
    @Override
    public void startCapture() {
        stage = OCRConst.OCRStage.DTFOCRVerifyCapture;
        SurfaceView cameraPreview = activity.findViewById(R.id.dtf_ocr_camera_preview);
        takePhotoPresenter.startPreview(cameraPreview.getHolder());
    }

    /**
     * Records the code and ends the screen with it in the result (extra EXTRA_ERROR_CODE).
     */
    public void exitWithError(String code) {
        RecordService.getInstance().recordEvent(4, "ocrExitWithError", "code", code);
        activity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR_CODE, code));
        activity.finish();
    }
}
