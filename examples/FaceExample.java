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
import android.text.SpannableString;
import android.text.Spanned;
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
 * Shows the face SDK's NFC stage indicator, centered image span and OCR screen under Robolectric
 * (mvn test -Dtest=FaceExample).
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
        layOut(stageView, 360, 64);
        TextView docBadge = stageView.findViewById(com.veldavan.face.nfc.R.id.img_stage_doc_verify);
        TextView faceBadge = stageView.findViewById(com.veldavan.face.nfc.R.id.img_stage_face_verify);
        TextView docTitle = stageView.findViewById(com.veldavan.face.nfc.R.id.txt_stage_doc_verify);
        TextView faceTitle = stageView.findViewById(com.veldavan.face.nfc.R.id.txt_stage_face_verify);
        System.out.printf("Stage 1: badge %s, number %s, title \"%s\" in %s%n", badgeColor(docBadge),
                hex(docBadge.getCurrentTextColor()), docTitle.getText(), hex(docTitle.getCurrentTextColor()));
        System.out.printf("Stage 2: badge %s, number %s, title \"%s\" in %s%n", badgeColor(faceBadge),
                hex(faceBadge.getCurrentTextColor()), faceTitle.getText(), hex(faceTitle.getCurrentTextColor()));

        // A text line with a 20 x 12 icon centered on it.
        TextView textView = new TextView(app);
        textView.setTextSize(20);
        ColorDrawable icon = new ColorDrawable(0xFF1677FF);
        icon.setBounds(0, 0, 20, 12);
        SpannableString text = new SpannableString("  Hold the card still");
        text.setSpan(new DtfCenteredImageSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
        layOut(textView, 360, 100);
        DtfCenteredImageSpan span = text.getSpans(0, 1, DtfCenteredImageSpan.class)[0];
        android.text.Layout layout = textView.getLayout();
        int baseline = layout.getLineBaseline(0);
        float[] iconTop = new float[1];
        span.draw(new Canvas() {
            @Override
            public void translate(float dx, float dy) {
                iconTop[0] = dy;
                super.translate(dx, dy);
            }
        }, text, 0, 1, 0, layout.getLineTop(0), baseline, layout.getLineBottom(0), textView.getPaint());
        android.graphics.Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
        System.out.printf("Span: icon drawn from y=%.0f to %.0f; the font spans %d to %d around baseline %d%n",
                iconTop[0], iconTop[0] + 12, baseline + metrics.ascent, baseline + metrics.descent, baseline);

        // The OCR screen: it asks for the camera; the answer is no, so the warning box shows.
        OCRActivity activity = Robolectric.buildActivity(OCRActivity.class).setup().get();
        idle();
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        System.out.println("Permission asked: " + Arrays.toString(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("Denied -> box \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
        shadowActivity.clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowActivity.getNextStartedActivity();
        System.out.println("Settings button opens " + settings.getAction() + " " + settings.getData());

        // Back from the settings with the permission: capture starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onWindowFocusChanged(true);
        Camera camera = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "ocrPresenter"), "takePhotoPresenter"), "camera");
        System.out.println("Granted -> camera preview running: " + shadowOf(camera).isPreviewing());

        // Choose photo: the picker answers with a 200 x 120 PNG.
        File png = new File(app.getCacheDir(), "card.png");
        ImageIO.write(new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        activity.findViewById(R.id.dtf_ocr_choose_photo).performClick();
        Intent pick = shadowActivity.getNextStartedActivityForResult().intent;
        shadowActivity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        System.out.println("Chosen photo (" + pick.getAction() + ") shown at " + shownSize(activity));

        // Take photo: the camera hands over a 640 x 480 preview frame, cropped to the detection frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
        View preview = activity.findViewById(R.id.dtf_ocr_camera_preview);
        View detectFrame = activity.findViewById(R.id.dtf_ocr_detect_frame);
        activity.findViewById(R.id.dtf_ocr_take_photo).performClick();
        idle();
        System.out.printf("Preview %dx%d with frame %dx%d at (%d,%d); camera frame %dx%d -> photo shown at %s%n",
                preview.getWidth(), preview.getHeight(), detectFrame.getWidth(), detectFrame.getHeight(),
                detectFrame.getLeft(), detectFrame.getTop(), size.width, size.height, shownSize(activity));
    }

    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String badgeColor(TextView badge) {
        return hex(((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
    }

    private static String hex(int color) {
        return String.format("#%08X", color);
    }

    private static String shownSize(Activity activity) {
        Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.dtf_ocr_photo)).getDrawable()).getBitmap();
        return photo.getWidth() + "x" + photo.getHeight();
    }
}
