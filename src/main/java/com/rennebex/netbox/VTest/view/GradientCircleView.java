/*
 * Sizes a circular arc to the view in onSizeChanged and draws it in onDraw with a sweep
 * proportional to percent. The paint's stroke, gradient and arc bounds are rebuilt on every size
 * change, so onDraw only reads them, and setPercent invalidates to trigger a redraw.
 */
package com.rennebex.netbox.VTest.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.rennebex.netbox.utils.Helper;

/**
 * Draws a gradient arc that fills up according to the set percent.
 */
public class GradientCircleView extends View {

    private Paint mPaint;

    private RectF rectF;
    /**
     * Fraction of the full arc, 0 by default.
     */
    private float percent = 0f;
    static final float SWEEP_ANGLE = 270;

    public GradientCircleView(Context context) {
        super(context);
        init();
    }

    public GradientCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GradientCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GradientCircleView(Context context, AttributeSet attrs, int defStyleAttr,
        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] colorList = new int[2];
        colorList[0] = Color.rgb(100, 200, 255);
        colorList[1] = Color.rgb(50, 255, 230);
        // Horizontal gradient from light blue at the left edge to aqua at the right, laid along
        // the view's middle.
        LinearGradient shader = new LinearGradient(0, h / 2, w, h / 2, colorList, null,
            Shader.TileMode.CLAMP);
        float lateral = w / 2;
        float longitudinal = h / 2;
        float strokeWidth = Helper.dpToPixel(21, this.getContext());
        mPaint.setStrokeWidth(strokeWidth);
        // Inset by half the stroke so the stroke stays inside the view; e.g. w 400, h 300, stroke
        // 60 gives radius 150 - 30 = 120 and bounds (80, 30, 320, 270).
        float radius = Math.min(lateral, longitudinal) - strokeWidth / 2;
        rectF = new RectF(lateral - radius, longitudinal - radius, lateral + radius, longitudinal
            + radius);
        mPaint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float sweepAngle = (percent * SWEEP_ANGLE);
        // Starts at 135 degrees clockwise from three o'clock, the lower left; percent 0.5 sweeps
        // 135 degrees and ends at the top, percent 1 ends at 405, the lower right.
        canvas.drawArc(rectF, 135, sweepAngle, false, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setPercent(double percent) {
        setPercent((float) percent);
    }

    public void setPercent(float percent) {
        // Only the upper end is capped; a negative percent is stored as is.
        this.percent = percent >= 1 ? 1 : percent;
        invalidate();
    }
}
