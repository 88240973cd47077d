package com.veldavan.face.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.camera.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK's screens: styles the status bar and asks for the camera permission.
 */
public class FaceBaseActivity extends Activity {

    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA};
    private static final int PERMISSION_REQUEST_CODE = 1;

    protected boolean hasKeyboard;
    protected boolean isActivityLight;
    protected boolean needTransparentBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayUtil.fixStatusBar(getWindow(), ToygerConfig.getInstance().isEnableImmersive(),
                isActivityLight, hasKeyboard, needTransparentBar);
    }

    /**
     * Returns true when every required permission is held; otherwise asks for them and returns
     * false, and the answer arrives in onRequestPermissionsEnd.
     */
    public boolean checkAndRequestPermissions() {
        if (deniedPermissions().isEmpty()) {
            return true;
        }
        requestPermissions(REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions are checked again, as an interrupted request answers with empty arrays.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            onRequestPermissionsEnd(deniedPermissions());
        }
    }

    /** Called with the required permissions still not held once the user has answered. */
    public void onRequestPermissionsEnd(List<String> hasDenyList) {
    }

    private List<String> deniedPermissions() {
        List<String> denied = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
