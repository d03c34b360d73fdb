package com.calvirio.hifiapps.guihelper.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rotary control drawn as a wheel seen from its edge: a sideways drag turns it, and its marks
 * move with the turn. The angle is in degrees and not limited to one turn; with only positive
 * values it stops at 0. The listener is told of every change, from a drag or from
 * setDegreesAngle (also when the value stays the same), so it can refresh its label.
 */
public class HorizontalWheelView extends View {
    public interface Listener {
        void onAngleChanged(double angleDegrees);
    }

    /** One mark every 10 degrees around the wheel. */
    private static final int MARK_STEP_DEGREES = 10;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    private double angleDegrees = 0;
    private boolean onlyPositiveValues = false;
    private float lastX;

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOnlyPositiveValues(boolean onlyPositiveValues) {
        this.onlyPositiveValues = onlyPositiveValues;
    }

    public double getDegreesAngle() {
        return angleDegrees;
    }

    public void setDegreesAngle(double degrees) {
        angleDegrees = onlyPositiveValues && degrees < 0 ? 0 : degrees;
        invalidate();
        if (listener != null) {
            listener.onAngleChanged(angleDegrees);
        }
    }

    /**
     * The wheel's front half spans the width, so a drag of half the width at the centre turns it
     * by one radian: moving right turns it up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                double turn = Math.toDegrees((event.getX() - lastX) / (getWidth() / 2.0));
                lastX = event.getX();
                setDegreesAngle(angleDegrees + turn);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Marks on the front half of the wheel, crowded and faded towards the edges; the fixed
     * centre line shows where the angle is read.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        canvas.drawColor(Color.DKGRAY);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        double first = Math.ceil((angleDegrees - 90) / MARK_STEP_DEGREES) * MARK_STEP_DEGREES;
        for (double mark = first; mark < angleDegrees + 90; mark += MARK_STEP_DEGREES) {
            double a = Math.toRadians(angleDegrees - mark);
            float x = (float) (w / 2 * (1 + Math.sin(a)));
            paint.setColor(Color.argb((int) (255 * Math.cos(a)), 255, 255, 255));
            float inset = mark % 90 == 0 ? h / 8 : h / 4;
            canvas.drawLine(x, inset, x, h - inset, paint);
        }
        paint.setColor(Color.rgb(255, 160, 0));
        canvas.drawLine(w / 2, 0, w / 2, h, paint);
    }
}
