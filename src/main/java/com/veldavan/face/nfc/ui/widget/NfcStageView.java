/*
 * Two-step progress header: the document step is shown as the current stage and the face step as
 * not yet started, with a line between them. The constructors inflate the layout and look up the
 * child views. setup must be called afterwards to apply the global show/hide switch, the shared
 * guide colour config and the localized step titles.
 */
package com.veldavan.face.nfc.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldavan.face.camera.utils.DisplayUtil;
import com.veldavan.face.config.GuideConfig;
import com.veldavan.face.nfc.R;
import com.veldavan.face.ui.UICustomParams;
import com.veldavan.face.utils.CustomConfigUtil;
import com.veldavan.face.utils.MultiLangUtils;
import com.veldavan.face.utils.ResourceUtil;

/**
 * nfc-上部指示器
 *
 */

public class NfcStageView extends FrameLayout {

    private TextView imgStageDocVerify, imgStageFaceVerify;
    private TextView txtStageDocVerify, txtStageFaceVerify;
    private View stageLine;

    public NfcStageView(Context context) {
        super(context);
        init();
    }

    public NfcStageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NfcStageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from every constructor, so the views are resolved before setup can run. An id missing
     * from the layout leaves its field null, and the later null checks allow for that.
     */
    private void init() {
        inflate(getContext(), R.layout.dtf_nfc_section_layout_stage, this);

        imgStageDocVerify = findViewById(R.id.img_stage_doc_verify);
        txtStageDocVerify = findViewById(R.id.txt_stage_doc_verify);
        imgStageFaceVerify = findViewById(R.id.img_stage_face_verify);
        txtStageFaceVerify = findViewById(R.id.txt_stage_face_verify);
        stageLine = findViewById(R.id.nfc_stage_line);
    }

    /**
     * When progress display is switched off, the view is set to GONE, so it takes no layout space,
     * and nothing else is applied. Otherwise colours are applied first and then the titles. The
     * titles are set even when the config is null.
     */
    public void setup() {
        //流程进度展示总开关
        if (!UICustomParams.AUTH_WORKFLOW_PROGRESS_SHOW) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        GuideConfig guideConfig = CustomConfigUtil.guideConfig;
        applyConfig(guideConfig);

        // Each title is looked up by a language key together with a string resource id for the
        // same text.
        String docVerifyText = MultiLangUtils.getNFCLanguageValue(getContext(), "stageDocVerify", R.string.dtf_nfc_stage_doc_verify);
        setDocVerifyText(docVerifyText);
        String faceVerifyText = MultiLangUtils.getNFCLanguageValue(getContext(), "stageFaceVerify", R.string.dtf_nfc_stage_face_verify);
        setFaceVerifyText(faceVerifyText);
    }

    /**
     * A null config changes nothing, so the layout's own drawables and colours stay in place.
     */
    private void applyConfig(GuideConfig guideConfig) {
        if (guideConfig == null) {
            return;
        }

        //当前
        if (imgStageDocVerify != null) {
            imgStageDocVerify.setBackgroundResource(R.drawable.dtf_nfc_stage_selected_icon);
            //描边：主色20%透明度颜色
            Drawable drawable = imgStageDocVerify.getBackground().mutate();
            // Only a GradientDrawable is recoloured and given a stroke. Other background types
            // keep their resource colours, but the index text colour below is still applied.
            if (drawable instanceof GradientDrawable) {
                //第一个标签背景颜色——当前阶段
                int stepsActiveColor = guideConfig.getStepsActiveColor(getContext(), ResourceUtil.getColorResourceID("dtf_color_nfc_main_color"));
                GradientDrawable ds = (GradientDrawable) drawable;
                ds.setColor(stepsActiveColor);
                //计算边框颜色透明度
                int strokeColor = DisplayUtil.setAlphaToColor(stepsActiveColor, 0.2f);
                // The 10dp stroke width is converted to pixels for the screen density.
                ds.setStroke(DisplayUtil.dip2px(getContext(), 10.0f), strokeColor);
            }
            //下标颜色
            imgStageDocVerify.setTextColor(guideConfig.getStepsIndexTextColor(getContext(), android.R.color.white));
        }
        if (txtStageDocVerify != null) {
            //第一个标签文字颜色——当前阶段
            txtStageDocVerify.setTextColor(guideConfig.getStepsActiveTitleColor(getContext(), ResourceUtil.getColorResourceID("dtf_color_nfc_main_color")));
        }

        //未开始
        if (imgStageFaceVerify != null) {
            imgStageFaceVerify.setBackgroundResource(R.drawable.dtf_nfc_stage_default_icon);

            // Mutated for the same reason as the first badge. No stroke is set for the waiting
            // stage.
            Drawable mBackground = imgStageFaceVerify.getBackground().mutate();
            if (mBackground instanceof GradientDrawable) {
                //第二个标签背景颜色——未开始阶段
                int defaultColor = guideConfig.getStepsWaitColor(getContext(), R.color.dtf_nfc_stage_default);
                GradientDrawable mDefaultDs = (GradientDrawable) mBackground;
                mDefaultDs.setColor(defaultColor);
            }
            //下标颜色
            imgStageFaceVerify.setTextColor(guideConfig.getStepsIndexTextColor(getContext(), android.R.color.white));
        }
        if (txtStageFaceVerify != null) {
            //第二个标签文字颜色——未开始阶段
            txtStageFaceVerify.setTextColor(guideConfig.getStepsTitleColor(getContext(), R.color.dtf_nfc_stage_text_default));
        }

        if (stageLine != null) {
            //分割线:未开始阶段
            stageLine.setBackgroundColor(guideConfig.getStepsWaitColor(getContext(), R.color.dtf_nfc_stage_line_default));
        }
    }

    /**
     * Null-checked like applyConfig, because the view may be missing from the layout.
     */
    private void setDocVerifyText(String text) {
        if (txtStageDocVerify != null) {
            txtStageDocVerify.setText(text);
        }
    }

    private void setFaceVerifyText(String text) {
        if (txtStageFaceVerify != null) {
            txtStageFaceVerify.setText(text);
        }
    }
}
