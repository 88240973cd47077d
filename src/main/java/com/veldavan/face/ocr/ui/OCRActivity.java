/*
 * Runs the OCR capture screen. onCreate links a presenter to this activity and to a content
 * fragment, taken from custom config or the default class. The fragment then drives the UI through
 * the presenter's callbacks. Back presses, photo results and permission outcomes are passed to the
 * fragment or the presenter, and gallery picks return through onActivityResult as the "photo"
 * source. On destroy, pending presenter work is cleared, the time since the presenter started is
 * logged and the OCR custom config is released.
 */
package com.veldavan.face.ocr.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.camera.utils.DisplayUtil;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ocr.OCRConst;
import com.veldavan.face.ocr.OCRCustomConfigUtil;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.api.IDTOCRContentFragment;
import com.veldavan.face.ocr.ui.Fragment.OCRContentFragment;
import com.veldavan.face.ocr.ui.Fragment.OCRTakePhotoPresenter;
import com.veldavan.face.ocr.verify.DTFOcrFacade;
import com.veldavan.face.ui.FaceBaseActivity;
import com.veldavan.face.utils.MiscUtil;
import com.veldavan.face.utils.MultiLangUtils;
import com.veldavan.face.verify.IOcrResultCallback;

import java.util.List;

import ocrverify.OCRPresenter;
import ocrverify.PermissionDialogListener;

/**
 * OCR识别主页面
 *
 */
public class OCRActivity extends FaceBaseActivity {

    /**
     * Request code used by choosePhoto and checked in onActivityResult.
     */
    public static final int CHOOSE_REQUEST = 188;

    private final OCRPresenter ocrPresenter = new OCRPresenter();
    private Fragment ocrContentFragment;
    /**
     * Not set in this class. When it is true, the next time the window gains focus the permissions
     * are checked again and the flag is cleared.
     */
    public boolean fromSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the flag is already set while the base activity sets
        // itself up.
        hasKeyboard = true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtf_activity_ocr);
        // The presenter gets this activity and a new photo presenter before any fragment callback
        // can reach it.
        ocrPresenter.activity = this;
        ocrPresenter.takePhotoPresenter = new OCRTakePhotoPresenter();

        // 页面初始化
        IOcrResultCallback ocrResultCallback = DTFOcrFacade.ocrListener;

        if (ocrResultCallback != null) {
            ocrResultCallback.init();
        }

        ToygerConfig.getInstance().setFlowCode("ocrFront");

        Fragment fragment = getOCRContentFragment();

        if (fragment != null) {
            if (fragment instanceof IDTOCRContentFragment) {
                IDTOCRContentFragment ocrFragment = (IDTOCRContentFragment) fragment;

                if (ocrContentFragment == null) {
                    ocrContentFragment = fragment;
                }

                // The link runs both ways: the presenter reports to the fragment as its UI
                // callback, and the fragment sends events back through the presenter's OCR
                // callback.
                ocrPresenter.uiCallBack = ocrFragment;
                ocrFragment.setOCRCallback(ocrPresenter.ocrCallback);

                if (ocrPresenter.uiCallBack != null) {
                    ocrPresenter.uiCallBack.onVerifyBegin();
                }

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ocrPresenter.handler.removeCallbacks(null);
        ocrPresenter.handler.removeMessages(0);
        ocrPresenter.pendingData = null;

        // Milliseconds since the presenter's startTime, logged as the cost of this screen.
        String duration = Long.toString(System.currentTimeMillis() - ocrPresenter.startTime);
        RecordService.getInstance().recordEvent(2, "destroyOCRActivity", "cost", duration);
        OCRCustomConfigUtil.getInstance().release();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called. Leaving the screen is left to the fragment's
        // handler, and with no UI callback a back press does nothing.
        if (ocrPresenter.uiCallBack != null) {
            ocrPresenter.uiCallBack.onBackPressed();
        }
    }

    public void fixStatusBar(boolean isStatusBarLightMode, boolean needTranslateBar) {
        isActivityLight = isStatusBarLightMode;
        hasKeyboard = needTranslateBar;
        DisplayUtil.fixStatusBar(getWindow(), ToygerConfig.getInstance().isEnableImmersive(),
                isStatusBarLightMode, hasKeyboard, super.needTransparentBar);
    }

    /**
     * Uses the configured fragment class, or OCRContentFragment when none is set or the class is
     * not a Fragment subclass. The tag joins the activity's simple name, the container id and the
     * class's toString, for example "OCRActivity:<id>:class ...OCRContentFragment". A fragment the
     * manager already holds under that tag is reattached rather than created again.
     */
    public Fragment getOCRContentFragment() {
        int containerViewId = R.id.fl_ocr_content_container;
        Fragment fragment = null;
        Class fragmentClass = OCRCustomConfigUtil.getInstance().getOcrContentFragment();

        if (fragmentClass != null && !Fragment.class.isAssignableFrom(fragmentClass)) {
            fragmentClass = null;
        }

        if (fragmentClass == null) {
            fragmentClass = OCRContentFragment.class;
        }

        try {
            String fragmentTag = getClass().getSimpleName() + ":" + containerViewId + ":" + fragmentClass;
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragment = fragmentManager.findFragmentByTag(fragmentTag);

            if (fragment != null) {
                fragmentTransaction.attach(fragment);
            } else {
                // The class needs an accessible no-argument constructor. If it has none,
                // newInstance throws, the catch logs the error and null is returned.
                fragment = (Fragment) fragmentClass.newInstance();

                if (fragment instanceof IDTOCRContentFragment) {
                    fragmentTransaction.replace(containerViewId, fragment, fragmentTag);

                } else {
                    // A class that does not implement IDTOCRContentFragment is logged and the flow
                    // exits with Z7001. The instance is still returned but is never added to the
                    // container, and onCreate then skips the wiring.
                    RecordService.getInstance().recordEvent(4, "invalidOCRContentFragment", "errMsg", fragment.getClass().getName());
                    invalidFragmentExit();
                }
            }

            // commitAllowingStateLoss lets the commit go through after the activity state has been
            // saved, where a plain commit would throw.
            fragmentTransaction.commitAllowingStateLoss();

        } catch (Exception e) {
            RecordService.getInstance().recordEvent(2, "OCRContentFragmentInit", "msg", RecordService.getStackTraceString(e));
        }

        return fragment;
    }

    public void invalidFragmentExit() {
        ocrPresenter.exitWithError("Z7001");
    }

    /**
     * Does nothing unless a UI callback is set. Camera shots are cropped from the presenter's full
     * captured bitmap to the detect area, and gallery photos are kept whole. Any other source is
     * logged and leaves croppedBitmap unchanged. The fragment is notified in every case.
     */
    public void onPhotoTakeCompleted(Bitmap output, RectF detectAreaRect, String source) {
        if (ocrPresenter.uiCallBack != null) {
            if ("camera".equals(source)) {
                Bitmap capturedBitmap = ocrPresenter.takePhotoPresenter.getBitmapTaken();
                ocrPresenter.croppedBitmap = MiscUtil.cropBitmap(capturedBitmap, detectAreaRect);

            } else if ("photo".equals(source)) {
                ocrPresenter.croppedBitmap = output;

            } else {
                RecordService.getInstance().recordEvent(4, "ocrSourceError", "source", TextUtils.isEmpty(source) ? "NULL" : source);
            }

            ocrPresenter.uiCallBack.onPhotoTakenCompleted(output, detectAreaRect, source);
        }
    }

    @Override
    public void onRequestPermissionsEnd(List<String> hasDenyList) {
        super.onRequestPermissionsEnd(hasDenyList);

        // A non-empty deny list means at least one permission was refused. A null or empty list is
        // treated as all permissions granted.
        if (hasDenyList != null && hasDenyList.size() > 0) {
            RecordService.getInstance().recordEvent(2, "ocrError", "status", "No permission");

            if (ocrPresenter.uiCallBack != null) {
                // 显示没有权限框
                String content = MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(),
                        R.string.dtf_ocr_camera_permission_warm_tip, "dialogNoPermissionTitle");
                String contentMsg = MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(),
                        R.string.dtf_camera_permission_open_hint, "dialogNoPermissionMsg");
                String cancel = MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(),
                        R.string.dtf_permission_setting_refuse, "dialogNoPermissionCancel");
                String confirm = MultiLangUtils.getDocLanguageValue(ToygerConfig.getInstance().getContext(),
                        R.string.dtf_permission_setting, "dialogNoPermissionToSet");

                // The dialog is given the code Z1019, and a PermissionDialogListener that holds
                // the presenter and handles the user's choice.
                ocrPresenter.uiCallBack.onMessageBoxShow(content, contentMsg, confirm, cancel, "Z1019", new PermissionDialogListener(ocrPresenter));
            }
        } else {
            // In the transition stage, capture starts directly. In any other stage, the fragment
            // is told that permissions were granted.
            if (OCRConst.OCRStage.DTFOCRVerifyTransition.equals(ocrPresenter.stage)) {
                ocrPresenter.startCapture();

            } else {
                if (ocrPresenter.uiCallBack != null) {
                    ocrPresenter.uiCallBack.onPermissionGranted();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap;

        if (requestCode == CHOOSE_REQUEST && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();

            if (uri != null) {
                try {
                    ParcelFileDescriptor parcelFileDescriptor =
                            getContentResolver().openFileDescriptor(uri, "r");

                    // BitmapFactory returns null for data it cannot decode, and that null is then
                    // passed on as the photo.
                    bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                    parcelFileDescriptor.close();

                    // Gallery images have no detect area, so the rectangle is null and the source
                    // is "photo".
                    onPhotoTakeCompleted(bitmap, null, "photo");

                } catch (Exception e) {
                    RecordService.getInstance().recordException(e);
                }
            }
        }
    }

    public void choosePhoto() {
        Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(choosePhotoIntent, CHOOSE_REQUEST);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once after returning from settings. The flag is cleared whether or not the check
        // passes, and capture starts only when checkAndRequestPermissions returns true.
        if (fromSettings && hasFocus) {
            if (checkAndRequestPermissions()) {
                ocrPresenter.startCapture();
            }

            fromSettings = false;
        }
    }
}
