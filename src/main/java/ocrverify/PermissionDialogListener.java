package ocrverify;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.veldavan.face.ocr.api.IDTOCRContentFragment;

/**
 * Answers the no-permission message box: the settings button opens this app's settings page
 * (capture starts on return once the permission is held), cancel leaves with the box's code.
 */
public class PermissionDialogListener implements IDTOCRContentFragment.MessageBoxListener {

    private final OCRPresenter presenter;

    public PermissionDialogListener(OCRPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onConfirm(String code) {
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", presenter.activity.getPackageName(), null));
        presenter.activity.startActivity(settings);
        presenter.activity.fromSettings = true;
    }

    @Override
    public void onCancel(String code) {
        presenter.exitWithError(code);
    }
}
