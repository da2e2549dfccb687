/*
 * Each setter stores its value and calls invalidate so that the next onDraw repaints; setProgress
 * clamps its value to 0 to 100, and with round edges on, the fill's corner radius is half the
 * view's height.
 */
package com.natasa.progressviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the progressviews LineProgressBar, which no registry here serves: a horizontal bar
 * filled to its progress (0 to 100) in its progress colour, with its text drawn over it.
 */
public class LineProgressBar extends View {
    public static Context mContext;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private String text = "";
    private int progressColor = Color.GREEN;
    private int textColor = Color.WHITE;
    private float textSize = 40;
    private boolean roundEdge = true;

    public LineProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRoundEdgeProgress(boolean roundEdge) {
        this.roundEdge = roundEdge;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float right = getWidth() * progress / 100f;
        float radius = roundEdge ? getHeight() / 2f : 0;
        mPaint.setColor(progressColor);
        canvas.drawRoundRect(new RectF(0, 0, right, getHeight()), radius, radius, mPaint);
        mPaint.setColor(textColor);
        mPaint.setTextSize(textSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        float baseline = (getHeight() - mPaint.descent() - mPaint.ascent()) / 2;
        canvas.drawText(text, getWidth() / 2f, baseline, mPaint);
    }
}
