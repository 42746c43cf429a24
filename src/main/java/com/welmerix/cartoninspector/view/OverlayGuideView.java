/*
 * Draws a bitmap scaled to fit inside the view in one of three modes, chosen by whichever setter
 * ran last. Each setter swaps the mode, bitmap and defect list, then calls invalidate. onDraw
 * first stores the fitted image area in drawRect through computeFitRect. normToView then maps
 * normalized boxes into that area, both for drawing and for hit-testing taps. onTouchEvent reads
 * drawRect as the last onDraw left it, so taps only line up with boxes after at least one draw
 * with the current bitmap.
 */
package com.welmerix.cartoninspector.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welmerix.cartoninspector.vision.VisionEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom overlay view drawing inspection guides and defect boxes:
 * - HARD: red box + red filled label badge
 * - WARN: amber box + amber filled label badge
 * - ROI: blue border
 * - CALIB strip: green
 * - Reference mode: blue box displayed on captured photo
 * - Touch detection to handle taps on defect boxes
 */
public class OverlayGuideView extends View {

    // Modes
    public static final int MODE_PREVIEW_AR = 0;
    public static final int MODE_REVIEW_REF = 1;
    public static final int MODE_REVIEW_RES = 2;

    /**
     * Decides both what onDraw paints and whether onTouchEvent consumes touches.
     */
    private int mode = MODE_PREVIEW_AR;
    /**
     * Alpha from 0 to 200 applied to the preview ghost bitmap; setGhostOpacityPercent keeps it in
     * that range.
     */
    private int ghostAlpha = 70;

    private Bitmap displayBitmap;
    /**
     * Setters store the caller's list reference, and both drawing and touch handling iterate it
     * directly.
     */
    private List<VisionEngine.Defect> defects = new ArrayList<>();
    private VisionEngine.RoiConfig roiConfig;

    /**
     * Fitted image area from the last onDraw, shared by normToView and onTouchEvent.
     */
    private final RectF drawRect = new RectF();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Paint hardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint warnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint refBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint roiPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint calibPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgeTxt = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnDefectTapListener tapListener;

    public interface OnDefectTapListener {
        void onDefectTapped(VisionEngine.Defect defect);
    }

    public OverlayGuideView(Context context) {
        super(context);
        init();
    }

    public OverlayGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Hard defect: red
        hardPaint.setStyle(Paint.Style.STROKE);
        hardPaint.setColor(Color.rgb(239, 68, 68));
        hardPaint.setStrokeWidth(5f);

        // Warn defect: amber
        warnPaint.setStyle(Paint.Style.STROKE);
        warnPaint.setColor(Color.rgb(245, 158, 11));
        warnPaint.setStrokeWidth(4f);

        // Reference mode: blue box
        refBoxPaint.setStyle(Paint.Style.STROKE);
        refBoxPaint.setColor(Color.rgb(59, 130, 246));
        refBoxPaint.setStrokeWidth(4f);

        // ROI: translucent blue
        roiPaint.setStyle(Paint.Style.STROKE);
        roiPaint.setColor(Color.argb(180, 59, 130, 246));
        roiPaint.setStrokeWidth(3f);

        // Calib strip: green
        calibPaint.setStyle(Paint.Style.STROKE);
        calibPaint.setColor(Color.argb(210, 34, 197, 94));
        calibPaint.setStrokeWidth(3f);

        // Badge background
        badgeBg.setStyle(Paint.Style.FILL);

        // Badge text
        badgeTxt.setColor(Color.WHITE);
        badgeTxt.setTextSize(24f);
        badgeTxt.setFakeBoldText(true);
    }

    public void setOnDefectTapListener(OnDefectTapListener listener) {
        this.tapListener = listener;
    }

    public void setPreviewGuide(Bitmap referenceBitmap, VisionEngine.RoiConfig roi) {
        mode = MODE_PREVIEW_AR;
        displayBitmap = referenceBitmap;
        roiConfig = roi;
        defects = new ArrayList<>();
        invalidate();
    }

    public void setGhostOpacityPercent(int percent) {
        // Maps a percent onto 0..255 and caps it at 200: 50 gives 127.5, rounded to 128; 100 gives
        // 255, capped to 200; negative values give 0.
        ghostAlpha = Math.max(0, Math.min(200, Math.round(percent * 2.55f)));
        invalidate();
    }

    public void setReferenceView(Bitmap refPhoto, List<VisionEngine.Defect> defectList) {
        mode = MODE_REVIEW_REF;
        displayBitmap = refPhoto;
        // A null list becomes an empty one, so the draw and touch loops never see null.
        defects = defectList != null ? defectList : new ArrayList<>();
        invalidate();
    }

    public void setReviewResult(Bitmap sourceBitmap, List<VisionEngine.Defect> defectList) {
        mode = MODE_REVIEW_RES;
        displayBitmap = sourceBitmap;
        defects = defectList != null ? defectList : new ArrayList<>();
        invalidate();
    }

    /**
     * Uniform scale that keeps the aspect ratio inside the view minus pad on each side. For a
     * 1000x800 view, a 400x400 bitmap and pad 0.05: avail is 0.9 and scale is min(2.25, 1.8) =
     * 1.8. The image is then 720x720 at left 140, top 40. Math.max(1, …) avoids division by zero
     * for a zero-sized bitmap.
     */
    private void computeFitRect(int bw, int bh, float pad) {
        float cw = getWidth();
        float ch = getHeight();
        float avail = 1f - pad * 2;
        float scale = Math.min(
                cw * avail / Math.max(1, bw),
                ch * avail / Math.max(1, bh));
        float dw = bw * scale, dh = bh * scale;
        float left = (cw - dw) * 0.5f, top = (ch - dh) * 0.5f;
        drawRect.set(left, top, left + dw, top + dh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mode == MODE_PREVIEW_AR) {
            if (displayBitmap != null && !displayBitmap.isRecycled()) {
                // Preview keeps a 5% margin, while the review modes use 2%.
                computeFitRect(displayBitmap.getWidth(), displayBitmap.getHeight(), 0.05f);

                // Ghost overlay — controlled by slider
                if (ghostAlpha > 0) {
                    bitmapPaint.setAlpha(ghostAlpha);
                    canvas.drawBitmap(displayBitmap, null, drawRect, bitmapPaint);
                }

                // Blue ROI border
                canvas.drawRect(drawRect, roiPaint);

                // CALIB strip
                if (roiConfig != null && roiConfig.calibStrip != null && roiConfig.calibStrip.length == 4) {
                    RectF cr = normToView(roiConfig.calibStrip);
                    canvas.drawRect(cr, calibPaint);
                }
            }
            // Preview paints no background, so everything outside the ghost stays transparent.
            return;
        }

        // Dark background
        int bgR, bgG, bgB;
        if (mode == MODE_REVIEW_REF) {
            bgR = 24; bgG = 32; bgB = 48;
        } else {
            bgR = 15; bgG = 23; bgB = 42;
        }
        canvas.drawColor(Color.rgb(bgR, bgG, bgB));

        // The background is filled before this check, so review modes show a solid color even with
        // no bitmap.
        if (displayBitmap == null || displayBitmap.isRecycled()) return;

        computeFitRect(displayBitmap.getWidth(), displayBitmap.getHeight(), 0.02f);

        // bitmapPaint is shared with the preview ghost, so its alpha must be reset to full here.
        bitmapPaint.setAlpha(255);
        canvas.drawBitmap(displayBitmap, null, drawRect, bitmapPaint);

        for (VisionEngine.Defect defect : defects) {
            if (defect.bboxNorm == null) continue;
            RectF viewBox = normToView(defect.bboxNorm);
            // Outset slightly for visibility
            viewBox.inset(-6, -6);

            // Any severity other than exactly "HARD", including null, gets the amber styling.
            boolean isHard = "HARD".equals(defect.severity);

            if (mode == MODE_REVIEW_REF) {
                // Reference mode: blue box
                canvas.drawRect(viewBox, refBoxPaint);
                badgeBg.setColor(Color.rgb(37, 99, 235));
            } else {
                // Evaluation mode: red/amber box
                Paint boxPaint = isHard ? hardPaint : warnPaint;
                canvas.drawRect(viewBox, boxPaint);
                badgeBg.setColor(isHard ? Color.rgb(220, 38, 38) : Color.rgb(217, 119, 6));
            }

            // Filled label badge with ID
            float ty1 = Math.max(drawRect.top + 4, viewBox.top - 30);
            float ty2 = ty1 + 28;
            // The badge width is fixed at 42 px whatever the length of the id text.
            canvas.drawRect(viewBox.left, ty1, viewBox.left + 42, ty2, badgeBg);
            canvas.drawText("#" + defect.id, viewBox.left + 5, ty1 + 21, badgeTxt);
        }
    }

    /**
     * Returns a new RectF on each call, so callers can inset it without touching drawRect.
     */
    private RectF normToView(float[] nb) {
        return new RectF(
                drawRect.left + nb[0] * drawRect.width(),
                drawRect.top + nb[1] * drawRect.height(),
                drawRect.left + nb[2] * drawRect.width(),
                drawRect.top + nb[3] * drawRect.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Preview returns false so touches reach views beneath. Review modes consume touches even
        // when there are no defects.
        if (mode == MODE_PREVIEW_AR || defects.isEmpty()) return mode != MODE_PREVIEW_AR;

        // Returning true for ACTION_DOWN is what lets this view receive the later ACTION_UP that
        // is checked here.
        if (event.getAction() == MotionEvent.ACTION_UP && tapListener != null) {
            float tx = event.getX();
            float ty = event.getY();
            // The tap target grows by 24 px per side, more than the 6 px drawing outset, so taps
            // just outside a visible box still count.
            final float hitSlop = 24f;
            // When boxes overlap, the first matching defect in list order wins.
            for (VisionEngine.Defect defect : defects) {
                if (defect.bboxNorm == null) continue;
                RectF viewBox = normToView(defect.bboxNorm);
                viewBox.inset(-hitSlop, -hitSlop);
                if (viewBox.contains(tx, ty)) {
                    tapListener.onDefectTapped(defect);
                    return true;
                }
            }
        }
        return true;
    }
}
