package com.veldavan.face.ocr.ui.Fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.veldavan.face.log.RecordService;

/**
 * Runs the camera preview on a surface and takes the current preview frame as the picture.
 */
public class OCRTakePhotoPresenter implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private Camera camera;
    private boolean capturing;
    private byte[] previewFrame;
    private Bitmap bitmapTaken;

    /**
     * Opens the camera if needed and shows its preview on the holder's surface. The preview is
     * shown again whenever the surface is created anew.
     */
    public void startPreview(SurfaceHolder holder) {
        capturing = true;
        holder.addCallback(this);
        try {
            if (camera == null) {
                camera = Camera.open();
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            RecordService.getInstance().recordException(e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        previewFrame = data;
    }

    /**
     * Takes the latest preview frame as the picture, restarts the preview (taking a picture
     * stops it) and then runs onTaken.
     */
    public void takePicture(Runnable onTaken) {
        camera.takePicture(null, null, (data, takingCamera) -> {
            Camera.Size size = camera.getParameters().getPreviewSize();
            bitmapTaken = nv21ToBitmap(previewFrame, size.width, size.height);
            camera.startPreview();
            onTaken.run();
        });
    }

    /** The whole picture last taken. */
    public Bitmap getBitmapTaken() {
        return bitmapTaken;
    }

    /**
     * Converts an NV21 frame (the preview's default format: the luma plane, then interleaved
     * V and U at half resolution) into an opaque bitmap.
     */
    private static Bitmap nv21ToBitmap(byte[] frame, int width, int height) {
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int luma = frame[row * width + column] & 0xFF;
                int chromaIndex = width * height + (row / 2) * width + (column & ~1);
                int v = (frame[chromaIndex] & 0xFF) - 128;
                int u = (frame[chromaIndex + 1] & 0xFF) - 128;
                pixels[row * width + column] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float channel) {
        return Math.max(0, Math.min(255, Math.round(channel)));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (capturing) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /** Frees the camera for other apps while the surface is gone. */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
