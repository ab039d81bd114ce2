/*
 * Draws the countdown as a white arc whose length is progress out of MAX, with the number centred
 * inside it. setProgress stores the value and asks for a redraw.
 */
package io.companionapp.companion.Custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing the seconds left of the "are you OK?" countdown, with the number in its middle.
 */
public class CircleProgress extends View {
    /**
     * The value that fills the whole ring; it is also the starting progress.
     */
    public static final int MAX = 15;

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress = MAX;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(12 * context.getResources().getDisplayMetrics().density);
        ring.setColor(0xFFFFFFFF);
        text.setColor(0xFFFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke width keeps the thick ring from being cut off at the view's
        // edges.
        float inset = ring.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The arc starts at twelve o'clock (−90°) and sweeps clockwise. For example, progress 5
        // gives 360 × 5 / 15 = 120°.
        canvas.drawArc(bounds, -90, 360f * progress / MAX, false, ring);
        text.setTextSize(getHeight() / 3f);
        // Moving the baseline down by 0.7 of the text size, halved, roughly centres the digits
        // vertically.
        canvas.drawText(Integer.toString(progress), getWidth() / 2f, (getHeight() + text.getTextSize() * 0.7f) / 2, text);
    }
}
