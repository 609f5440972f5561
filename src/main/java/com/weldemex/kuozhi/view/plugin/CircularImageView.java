/*
 * Clips every draw of the ImageView to a circle centred in the view, with a radius of half the
 * shorter side. One Path is reused, so drawing allocates no new path.
 */
package com.weldemex.kuozhi.view.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to the largest circle that fits in the view.
 */
public class CircularImageView extends ImageView {

    private final Path mClipPath = new Path();

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        mClipPath.reset();
        // For a 120×80 view: centre (60, 40), radius 40, so the circle touches top and bottom and
        // the side strips stay undrawn.
        mClipPath.addCircle(width / 2, height / 2, Math.min(width, height) / 2, Path.Direction.CW);
        // save and restore limit the clip to the image; anything drawn after onDraw returns is not
        // clipped.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
