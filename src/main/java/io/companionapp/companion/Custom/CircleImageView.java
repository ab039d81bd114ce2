/*
 * Draws the image clipped to the largest circle centred in the view, with an optional disc in the
 * app's colour behind it. Each onDraw rebuilds the clip path from the current size, clips the
 * canvas, paints the disc when the filled flag is set, and then lets ImageView draw inside the
 * clip. changeMode only stores the flag and asks for a redraw.
 */
package io.companionapp.companion.Custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.companionapp.companion.R;

/**
 * An ImageView drawn inside a circle. changeMode(true) gives the circle the app's colour behind
 * the image; changeMode(false) draws the image clipped to the circle alone.
 */
public class CircleImageView extends ImageView {
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private boolean filled;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setColor(context.getResources().getColor(R.color.app_fore));
    }

    public void changeMode(boolean filled) {
        this.filled = filled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shorter side sets the size: a 100×60 view gets a circle of radius 30 centred at (50,
        // 30).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // Clipping comes before any drawing so the disc and the image both stay inside the circle.
        canvas.clipPath(clip);
        if (filled) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, background);
        }
        // The image is drawn after the disc, so it sits on top of it.
        super.onDraw(canvas);
    }
}
