/*
 * Drives OCRActivity with Robolectric through the camera permission request, capture, photo
 * picking, the denial dialog and leaving the screen. Results are read from the shadow activity,
 * from the camera the presenter holds and from RecordService log lines. open builds and sets up
 * the activity once ToygerConfig has the application context, and it can grant the camera first;
 * answerPermission replays the activity's last permission request with a chosen answer. Two pieces
 * of static state are shared by every test: the OCRCustomConfigUtil singleton holds the content
 * fragment class, and CountingContent keeps its counts in static fields. reset clears both after
 * each test.
 */
package com.veldavan.face.ocr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.ocr.OCRCustomConfigUtil;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.ui.Fragment.OCRContentFragment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ocrverify.OCRPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OCRActivityTest {

    /**
     * A content fragment whose onVerifyBegin only counts and skips the base behaviour, while
     * onPermissionGranted counts and then runs the base behaviour; tests read the static counters
     * to see how often the activity calls each one.
     */
    public static class CountingContent extends OCRContentFragment {
        static int grants;
        static int begins;

        @Override
        public void onVerifyBegin() {
            begins++;
        }

        @Override
        public void onPermissionGranted() {
            grants++;
            super.onPermissionGranted();
        }
    }

    private ActivityController<OCRActivity> controller;
    private OCRActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Releases the singleton config and zeroes the counters, so a configured fragment class or a
     * count cannot carry over to the next test.
     */
    @After
    public void reset() {
        OCRCustomConfigUtil.getInstance().release();
        CountingContent.grants = 0;
        CountingContent.begins = 0;
    }

    private void open(boolean cameraAllowed) {
        // Set before buildActivity(...).setup(), because setup creates the activity in that same
        // call.
        ToygerConfig.getInstance().setContext(app);
        if (cameraAllowed) {
            // With the permission granted up front, the activity finds it already held; without
            // it, the activity requests it and the test answers through answerPermission.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(OCRActivity.class).setup();
        activity = controller.get();
        // Runs the tasks posted to the main looper, so work queued during setup has finished
        // before the test asserts.
        idle();
    }

    private void answerPermission(boolean allow) {
        // Takes the request code and permissions from the activity's own last request, so the
        // reply matches what the activity asked for.
        var request = shadowOf(activity).getLastRequestedPermission();
        if (allow) {
            // Also records the grant in the shadow application, so the activity's later permission
            // checks agree with the result passed below.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private Camera camera() {
        // Reaches the camera by reflection through the private ocrPresenter field and the camera
        // field of its takePhotoPresenter; renaming either field breaks these tests.
        OCRPresenter presenter = ReflectionHelpers.getField(activity, "ocrPresenter");
        return ReflectionHelpers.getField(presenter.takePhotoPresenter, "camera");
    }

    private String shownSize() {
        // Assumes dtf_ocr_photo holds a BitmapDrawable and returns its bitmap size as "WxH".
        Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.dtf_ocr_photo)).getDrawable()).getBitmap();
        return photo.getWidth() + "x" + photo.getHeight();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionStartsCaptureAndThePhotoSourceDecidesWhatIsShown() {
        open(false);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fl_ocr_content_container) instanceof OCRContentFragment);
        assertTrue(ShadowLog.getLogsForTag("RecordService").stream().anyMatch(log -> log.msg.startsWith("ocrVerifyBegin ")));
        answerPermission(true);
        assertTrue(shadowOf(camera()).isPreviewing());

        // One 640 x 480 preview frame at 12 bits per pixel: 640 * 480 * 3 / 2 = 460800 bytes.
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        activity.findViewById(R.id.dtf_ocr_take_photo).performClick();
        idle();
        // The 240 x 160 frame of the 320 x 240 preview, on the 640 x 480 picture.
        assertEquals("480x320", shownSize());

        // An unknown source is recorded, and the content still shows the photo.
        activity.onPhotoTakeCompleted(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), null, "scanner");
        assertEquals("30x20", shownSize());
        assertTrue(ShadowLog.getLogsForTag("RecordService").stream().anyMatch(log -> log.msg.equals("ocrSourceError source=scanner")));
    }

    @Test
    public void choosePhotoShowsThePickedImageWhole() throws Exception {
        open(true);
        File png = new File(activity.getCacheDir(), "card.png");
        // Writes a real 200 x 120 PNG into the cache directory, so the Uri returned below points
        // at a file the activity can decode.
        ImageIO.write(new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        activity.findViewById(R.id.dtf_ocr_choose_photo).performClick();
        // The click starts a picker for a result; the test takes that intent and answers RESULT_OK
        // with the file Uri as its data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // The picked image is shown at its full 200 x 120 size, while the camera photo above was
        // shown cropped.
        assertEquals("200x120", shownSize());
    }

    @Test
    public void deniedPermissionShowsTheBoxWhoseButtonsLeadToSettingsOrExit() {
        open(false);
        answerPermission(false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Camera permission needed", shadowOf(dialog).getTitle().toString());
        // Clears activities started earlier, so the next one read is the one started by the
        // positive button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent opens this app's details page through a package: data URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Back with the permission: capture starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Regaining window focus makes the activity check the permission again; it is granted now,
        // so the preview starts.
        activity.onWindowFocusChanged(true);
        assertTrue(shadowOf(camera()).isPreviewing());

        // Revoking the permission and denying again brings the dialog back, this time for the exit
        // path.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        answerPermission(false);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The negative button finishes the activity with Z1019 under OCRPresenter.EXTRA_ERROR_CODE
        // in the result intent.
        assertEquals("Z1019", shadowOf(activity).getResultIntent().getStringExtra(OCRPresenter.EXTRA_ERROR_CODE));
    }

    @Test
    public void inTheTransitionStageAGrantRestartsCaptureWithoutTheContent() {
        // Configured before open, so the activity creates a CountingContent as its content.
        OCRCustomConfigUtil.getInstance().setOcrContentFragment(CountingContent.class);
        open(false);
        assertEquals(1, CountingContent.begins);
        answerPermission(true);
        assertEquals(1, CountingContent.grants);
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        activity.findViewById(R.id.dtf_ocr_take_photo).performClick();
        // After a photo was taken and the preview stopped, a second grant restarts the preview,
        // yet grants stays 1, so the content is not told again.
        camera().stopPreview();
        answerPermission(true);

        assertEquals(1, CountingContent.grants);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void invalidConfiguredContentExitsWithZ7001() {
        // The plain android.app.Fragment is not an OCRContentFragment, and the activity finishes
        // at once with Z7001.
        OCRCustomConfigUtil.getInstance().setOcrContentFragment(Fragment.class);
        open(true);
        assertTrue(activity.isFinishing());
        assertEquals("Z7001", shadowOf(activity).getResultIntent().getStringExtra(OCRPresenter.EXTRA_ERROR_CODE));
    }

    @Test
    public void backLeavesAndLeavingRecordsTheCostAndReleasesTheConfiguration() {
        // A configured class is set here so the test can check below that destroying the activity
        // releases it to null.
        OCRCustomConfigUtil.getInstance().setOcrContentFragment(OCRContentFragment.class);
        open(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Taking the lifecycle to destroy logs a destroyOCRActivity cost= line and releases the
        // configuration.
        controller.pause().stop().destroy();
        assertTrue(ShadowLog.getLogsForTag("RecordService").stream().anyMatch(log -> log.msg.startsWith("destroyOCRActivity cost=")));
        assertNull(OCRCustomConfigUtil.getInstance().getOcrContentFragment());
    }
}
