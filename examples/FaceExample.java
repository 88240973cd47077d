import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.GuideConfig;
import com.veldavan.face.nfc.ui.widget.DtfCenteredImageSpan;
import com.veldavan.face.nfc.ui.widget.NfcStageView;
import com.veldavan.face.ocr.R;
import com.veldavan.face.ocr.ui.OCRActivity;
import com.veldavan.face.utils.CustomConfigUtil;
import com.veldavan.face.utils.MultiLangUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shows the NFC stage indicator, the centered image span and the OCR screen under Robolectric:
 * mvn test -Dtest=FaceExample
 */
@RunWith(RobolectricTestRunner.class)
public class FaceExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ToygerConfig.getInstance().setContext(app);

        // The stage indicator with the integrating app's colours and one custom text.
        GuideConfig guideConfig = new GuideConfig();
        guideConfig.stepsActiveColor = "#FF6A00";
        guideConfig.stepsWaitColor = "#B0B0B0";
        CustomConfigUtil.guideConfig = guideConfig;
        MultiLangUtils.nfcTexts.put("stageFaceVerify", "Selfie check");
        NfcStageView stageView = new NfcStageView(app);
        stageView.setup();
        printStage(stageView, R.id.img_stage_doc_verify, R.id.txt_stage_doc_verify);
        printStage(stageView, R.id.img_stage_face_verify, R.id.txt_stage_face_verify);

        // A laid-out text line with a 20 x 12 icon centered on it.
        TextView textView = new TextView(app);
        textView.setTextSize(20);
        ColorDrawable icon = new ColorDrawable(0xFF1677FF);
        icon.setBounds(0, 0, 20, 12);
        DtfCenteredImageSpan span = new DtfCenteredImageSpan(icon);
        SpannableString text = new SpannableString("  Hold the card still");
        text.setSpan(span, 0, 1, 0);
        textView.setText(text);
        textView.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        textView.layout(0, 0, 360, textView.getMeasuredHeight());
        Layout layout = textView.getLayout();
        int baseline = layout.getLineBaseline(0);
        float[] iconTop = new float[1];
        span.draw(new Canvas() {
            @Override
            public void translate(float dx, float dy) {
                iconTop[0] = dy;
            }
        }, text, 0, 1, 0, layout.getLineTop(0), baseline, layout.getLineBottom(0), textView.getPaint());
        var metrics = textView.getPaint().getFontMetricsInt();
        System.out.printf("Span: icon at y=%.0f..%.0f, font at %d..%d around baseline %d%n",
                iconTop[0], iconTop[0] + 12, baseline + metrics.ascent, baseline + metrics.descent, baseline);

        // The OCR screen asks for the camera; denied, it shows the no-permission box.
        OCRActivity activity = Robolectric.buildActivity(OCRActivity.class).setup().get();
        idle();
        ShadowActivity shadowActivity = shadowOf(activity);
        var request = shadowActivity.getLastRequestedPermission();
        System.out.println("Permission asked: " + Arrays.toString(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("Denied: box \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
        shadowActivity.clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("Settings button opens " + shadowActivity.getNextStartedActivity().getDataString());

        // Back from the settings with the permission: capture starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onWindowFocusChanged(true);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "ocrPresenter"), "takePhotoPresenter"), "camera");
        System.out.println("Granted: camera preview running " + shadowOf(camera).isPreviewing());

        // Choose photo: the picker answers with a 200 x 120 PNG.
        File png = new File(app.getCacheDir(), "card.png");
        ImageIO.write(new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        activity.findViewById(R.id.dtf_ocr_choose_photo).performClick();
        Intent pick = shadowActivity.getNextStartedActivityForResult().intent;
        shadowActivity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        System.out.println("Chosen 200x120 PNG, shown at " + shownSize(activity));

        // Take photo: a 640 x 480 preview frame, cropped to the detection frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        activity.findViewById(R.id.dtf_ocr_take_photo).performClick();
        idle();
        View preview = activity.findViewById(R.id.dtf_ocr_camera_preview);
        View detectFrame = activity.findViewById(R.id.dtf_ocr_detect_frame);
        System.out.printf("Camera frame %dx%d, detection frame %dx%d of preview %dx%d, shown at %s%n", size.width,
                size.height, detectFrame.getWidth(), detectFrame.getHeight(), preview.getWidth(), preview.getHeight(),
                shownSize(activity));
    }

    private static void printStage(View stageView, int badgeId, int titleId) {
        TextView badge = stageView.findViewById(badgeId);
        TextView title = stageView.findViewById(titleId);
        int badgeColor = ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor();
        System.out.printf("Stage %s: badge #%08X, number #%08X, title \"%s\" in #%08X%n", badge.getText(), badgeColor,
                badge.getCurrentTextColor(), title.getText(), title.getCurrentTextColor());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownSize(Activity activity) {
        Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.dtf_ocr_photo)).getDrawable()).getBitmap();
        return photo.getWidth() + "x" + photo.getHeight();
    }
}
