package com.solvania.sdk.AutoML;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The oval face frame of the capture screen: dims everything in its bounds outside an oval that
 * fills them, leaving the oval clear over the camera preview. Its bounds are the region of
 * interest the capture screen reads, and its background shows the frame's state.
 */
public class FocusView extends View {

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path hole = new Path();
    private final RectF oval = new RectF();

    public FocusView(Context context) {
        this(context, null);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        dimPaint.setStyle(Paint.Style.FILL);
        hole.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        oval.set(0, 0, getWidth(), getHeight());
        hole.reset();
        hole.addOval(oval, Path.Direction.CW);
        canvas.drawPath(hole, dimPaint);
    }
}
