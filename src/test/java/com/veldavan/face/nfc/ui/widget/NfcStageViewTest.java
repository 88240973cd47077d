/*
 * Checks through Robolectric how NfcStageView.setup styles its stage badges and titles from the
 * static CustomConfigUtil.guideConfig, the UICustomParams progress switch and the
 * MultiLangUtils.nfcTexts map, and how DtfCenteredImageSpan places its drawable and handles a
 * failing draw. Every test writes those statics before building a view, and reset puts them back
 * after each test.
 */
package com.veldavan.face.nfc.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.veldavan.face.config.GuideConfig;
import com.veldavan.face.nfc.R;
import com.veldavan.face.ui.UICustomParams;
import com.veldavan.face.utils.CustomConfigUtil;
import com.veldavan.face.utils.MultiLangUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NfcStageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, because the three statics are shared by the whole process; a guide
     * config, a hidden switch or a text override left behind would change whichever test runs
     * next.
     */
    @After
    public void reset() {
        CustomConfigUtil.guideConfig = null;
        UICustomParams.AUTH_WORKFLOW_PROGRESS_SHOW = true;
        MultiLangUtils.nfcTexts.clear();
    }

    @Test
    public void setupShowsStagesInGuideColoursAndTexts() {
        GuideConfig guideConfig = new GuideConfig();
        guideConfig.stepsActiveColor = "#FF6A00";
        guideConfig.stepsWaitColor = "#B0B0B0";
        CustomConfigUtil.guideConfig = guideConfig;
        MultiLangUtils.nfcTexts.put("stageFaceVerify", "Selfie");
        NfcStageView view = new NfcStageView(context);
        // setup reads the statics when it is called, so they must be written before this call.
        view.setup();

        // The document stage badge gets the active colour and the face stage badge the waiting
        // colour, read back as the fill of each GradientDrawable background.
        assertEquals(0xFFFF6A00, badgeColor(view, R.id.img_stage_doc_verify));
        assertEquals(0xFFB0B0B0, badgeColor(view, R.id.img_stage_face_verify));
        // Colours the app left unset come from the resources.
        assertEquals(context.getColor(R.color.dtf_color_nfc_main_color), title(view, R.id.txt_stage_doc_verify).getCurrentTextColor());
        assertEquals("Selfie", title(view, R.id.txt_stage_face_verify).getText().toString());
    }

    @Test
    public void withoutGuideConfigTheResourceColoursStay() {
        CustomConfigUtil.guideConfig = new GuideConfig();
        CustomConfigUtil.guideConfig.stepsWaitColor = "#B0B0B0";
        // A first view is set up with a waiting colour, then a second with no guide config; the
        // second one shows the resource colour and the default text, not what the first view
        // applied.
        new NfcStageView(context).setup();
        CustomConfigUtil.guideConfig = null;
        NfcStageView view = new NfcStageView(context);
        view.setup();

        assertEquals(context.getColor(R.color.dtf_nfc_stage_default), badgeColor(view, R.id.img_stage_face_verify));
        assertEquals("Face check", title(view, R.id.txt_stage_face_verify).getText().toString());
    }

    @Test
    public void progressSwitchOffHidesTheView() {
        UICustomParams.AUTH_WORKFLOW_PROGRESS_SHOW = false;
        NfcStageView view = new NfcStageView(context);
        view.setup();

        assertEquals(View.GONE, view.getVisibility());
        // With the switch off, the view is gone and the document title is still empty, so setup
        // does not fill the texts in that case.
        assertEquals("", title(view, R.id.txt_stage_doc_verify).getText().toString());
    }

    @Test
    public void spanDrawsItsDrawableCenteredOnTheLine() {
        ColorDrawable icon = new ColorDrawable();
        icon.setBounds(0, 0, 20, 12);
        Paint paint = new Paint();
        paint.setTextSize(40);
        var metrics = paint.getFontMetricsInt();
        float[] iconTop = new float[1];
        // This Canvas only records the dy passed to translate, which the assertion below takes as
        // the icon's top.
        Canvas canvas = new Canvas() {
            @Override
            public void translate(float dx, float dy) {
                iconTop[0] = dy;
            }
        };
        // The arguments are text "x", range 0 to 1, x 5, top 0, baseline y 100 and bottom 120,
        // with an icon 12 high; if ascent were -37 and descent 10, the line middle would be 100 +
        // (-27)/2 = 86.5, so the expected top is 80.5, within 1.
        new DtfCenteredImageSpan(icon).draw(canvas, "x", 0, 1, 5, 0, 100, 120, paint);

        // The icon's middle sits at the middle of the font's ascent-to-descent span.
        assertEquals(100 + (metrics.ascent + metrics.descent) / 2f, iconTop[0] + 6, 1);

        // A failure while drawing goes to RecordService.
        new DtfCenteredImageSpan(icon).draw(canvas, "x", 0, 1, 5, 0, 100, 120, null);
        // A null Paint makes draw fail without throwing to the test; the NullPointerException text
        // appears in the first RecordService log entry.
        assertTrue(ShadowLog.getLogsForTag("RecordService").get(0).msg.contains("NullPointerException"));
    }

    /**
     * Throws ClassCastException if the view's background is not a GradientDrawable.
     */
    private static int badgeColor(View view, int id) {
        return ((GradientDrawable) view.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    private static TextView title(View view, int id) {
        return view.findViewById(id);
    }
}
