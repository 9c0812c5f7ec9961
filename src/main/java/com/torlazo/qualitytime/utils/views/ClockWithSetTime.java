/*
 * Draws a static analog face: setTime stores the values and invalidates, and onDraw sizes
 * everything from the largest circle fitting inside the padding, so the clock scales with the
 * view. Each tick and hand is one drawRadial call from a clockwise angle.
 */
package com.torlazo.qualitytime.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * An analog clock that does not tick by itself: it shows whatever time was last given to
 * setTime. Hours may be given as 0-11 or 0-23; only the 12-hour position matters.
 */
public class ClockWithSetTime extends View {

    private int mHours;
    private int mMinutes;
    private int mSeconds;

    private Paint mDialPaint;
    private Paint mRimPaint;
    private Paint mTickPaint;
    private Paint mHandPaint;
    private Paint mSecondPaint;

    public ClockWithSetTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDialPaint.setColor(Color.WHITE);
        mDialPaint.setStyle(Paint.Style.FILL);

        mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRimPaint.setColor(Color.DKGRAY);
        mRimPaint.setStyle(Paint.Style.STROKE);

        mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTickPaint.setColor(Color.DKGRAY);
        mTickPaint.setStrokeCap(Paint.Cap.ROUND);

        mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandPaint.setColor(Color.BLACK);
        mHandPaint.setStrokeCap(Paint.Cap.ROUND);

        mSecondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSecondPaint.setColor(Color.RED);
        mSecondPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Sets the time shown and redraws. The hour is taken modulo 12.
     */
    public void setTime(int hours, int minutes, int seconds) {
        // The double modulo keeps negative hours in range, since Java's % keeps the sign: -1 gives
        // -1, then 11, then 11; 23 gives 11.
        mHours = ((hours % 12) + 12) % 12;
        mMinutes = minutes;
        mSeconds = seconds;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Fits the dial to the shorter side, e.g. a 200 x 120 content area gives radius 60.
        float radius = Math.min(w, h) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;

        // The rim is 5% of the radius, at least 1 px; the radius shrinks by half of it so the
        // stroke, centred on the circle, stays inside. Radius 60 gives rim 3 and radius 58.5.
        float rim = Math.max(1f, radius * 0.05f);
        radius -= rim / 2f;

        // Dial
        canvas.drawCircle(cx, cy, radius, mDialPaint);
        mRimPaint.setStrokeWidth(rim);
        canvas.drawCircle(cx, cy, radius, mRimPaint);

        // Hour ticks
        mTickPaint.setStrokeWidth(Math.max(1f, radius * 0.04f));
        for (int i = 0; i < 12; i++) {
            drawRadial(canvas, cx, cy, i * 30f, radius * 0.8f, radius * 0.92f, mTickPaint);
        }

        // Hands
        float hourAngle = (mHours + mMinutes / 60f) * 30f;
        // Hour hand: 30 degrees per hour plus the minutes' share; minute hand: 6 per minute plus
        // the seconds' share; e.g. 3:30:00 gives 105 and 180. The second hand steps in whole
        // 6-degree jumps.
        float minuteAngle = (mMinutes + mSeconds / 60f) * 6f;
        float secondAngle = mSeconds * 6f;

        mHandPaint.setStrokeWidth(Math.max(2f, radius * 0.08f));
        drawRadial(canvas, cx, cy, hourAngle, 0, radius * 0.5f, mHandPaint);

        mHandPaint.setStrokeWidth(Math.max(1.5f, radius * 0.05f));
        drawRadial(canvas, cx, cy, minuteAngle, 0, radius * 0.75f, mHandPaint);

        mSecondPaint.setStrokeWidth(Math.max(1f, radius * 0.02f));
        // A negative start gives the second hand a short tail past the centre.
        drawRadial(canvas, cx, cy, secondAngle, -radius * 0.1f, radius * 0.85f, mSecondPaint);

        canvas.drawCircle(cx, cy, Math.max(2f, radius * 0.06f), mHandPaint);
    }

    /**
     * Draws a line along the given clockwise angle from 12 o'clock, between two distances from
     * the centre.
     */
    private void drawRadial(Canvas canvas, float cx, float cy, float degrees,
                            float from, float to, Paint paint) {
        // x uses sin and y uses -cos because 0 degrees points up and screen y grows downward: 90
        // degrees lands at (cx + to, cy), 3 o'clock.
        double rad = Math.toRadians(degrees);
        float sin = (float) Math.sin(rad);
        float cos = (float) Math.cos(rad);
        canvas.drawLine(cx + from * sin, cy - from * cos, cx + to * sin, cy - to * cos, paint);
    }
}
