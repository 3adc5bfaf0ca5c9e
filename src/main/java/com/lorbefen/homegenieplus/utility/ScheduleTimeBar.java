/*
 * Draws a one-day timeline. The upper half is a grey strip with green marks at each scheduled
 * occurrence, the lower half has 24 hour ticks with labels, and a blinking current-time bar is
 * drawn on top. setOccurrences stores the data, works out the millisecond time of the bar's left
 * edge, and drops the cached bitmap. The next onDraw then renders the static part once into an
 * offscreen bitmap. Later frames reuse that bitmap and only repaint the indicator, re-invalidating
 * every second while occurrences are set.
 */
package com.lorbefen.homegenieplus.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.lorbefen.homegenie.core.data.ScheduleOccurrences;
import com.lorbefen.homegenieplus.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ScheduleTimeBar extends View {

    /**
     * Used to parse the start date, to build the midnight fallback and to read the current time.
     * setTimeZone only assigns this field, so it must be called before setOccurrences for the
     * start date to use the new zone.
     */
    private TimeZone timeZone = TimeZone.getDefault();
    private ScheduleOccurrences scheduleOccurrences;
    private Paint paintBackground = new Paint();
    private Paint paintOccurrence = new Paint();
    private Paint paintIndicator = new Paint();
    private Paint paintIndicatorAlt = new Paint();
    private Bitmap offscreenBitmap;
    /**
     * Epoch milliseconds at the bar's left edge. Occurrence positions are measured from this
     * value.
     */
    private Long startDate;

    public ScheduleTimeBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's accent colour so the current-time indicator matches the app theme.
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int appThemeColor = typedValue.data;

        this.paintBackground.setColor(Color.GRAY);
        this.paintBackground.setStrokeWidth(1f);
        this.paintOccurrence.setColor(Color.GREEN);
        this.paintOccurrence.setStrokeWidth(1f);
        this.paintIndicator.setColor(appThemeColor);
        this.paintIndicator.setStrokeWidth(1f);
        this.paintIndicatorAlt.setColor(Color.WHITE);
        this.paintIndicatorAlt.setStrokeWidth(1f);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setOccurrences(ScheduleOccurrences occurrences)
    {
        this.scheduleOccurrences = occurrences;
        // When the start date cannot be parsed (null result), the bar falls back to today's local
        // midnight in the view's time zone.
        Date d = Util.parseUtcDateString(occurrences.StartDate, this.timeZone);
        if (d != null) {
            this.startDate = d.getTime();
        } else {
            Calendar todayStart = Calendar.getInstance(this.timeZone);
            todayStart.set(Calendar.HOUR_OF_DAY, 0);
            todayStart.set(Calendar.MINUTE, 0);
            todayStart.set(Calendar.SECOND, 0);
            todayStart.set(Calendar.MILLISECOND, 0);
            this.startDate = todayStart.getTimeInMillis();
        }
        // Clearing the cache is what forces onDraw to rebuild the static layer from the new
        // occurrences.
        this.offscreenBitmap = null;
        // Schedules the redraw through the message queue after 100 ms instead of invalidating
        // immediately.
        this.postInvalidateDelayed(100);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Leaves a 2 px inset on each side. This matches the (2, 2) offset where the bitmap is
        // drawn.
        float width = getWidth() - 4;
        float height = getHeight() - 4;

        if (offscreenBitmap == null && scheduleOccurrences != null) {

            // The bitmap is built once and then reused. It is rebuilt only after setOccurrences
            // clears it.
            offscreenBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.RGB_565);
            Canvas offscreenCanvas = new Canvas(offscreenBitmap);

            float middle = height / 2f;

            offscreenCanvas.drawRect(0, 0, width, middle, paintBackground);

            // One minute's width, but never less than 4 px. For example, width 1000 gives
            // 1000/1440 ≈ 0.69, which is raised to 4.
            float occurrenceWidth = Math.max(width / (24 * 60), 1);
            if (occurrenceWidth < 4) occurrenceWidth = 4;

            for (Long occurrence : this.scheduleOccurrences.Occurrences) {
                // The fraction of a day since startDate, scaled to the width. An occurrence 6 h
                // after start on a 1000 px bar begins at 0.25 × 1000 = 250. Times outside the day
                // land outside the bitmap and are clipped.
                float occurrenceStart = ((occurrence - startDate) / 86400000f) * width;
                offscreenCanvas.drawRect(occurrenceStart, 0, occurrenceStart + occurrenceWidth, middle, paintOccurrence);
            }

            // paintOccurrence is reused for the tick lines and hour labels, so its stroke and text
            // size are changed only after the marks are drawn.
            paintOccurrence.setStrokeWidth(3f);
            // The label size scales with the view width in dp, divided by 46.
            float textSize = ((Util.pxToDp(this.getContext(), this.getWidth()) / 46f));
            paintOccurrence.setTextSize(Util.dpToPx(getContext(), (int) textSize));
            int hour = 0;
            // Steps by 1/24 of the width, labelling each tick with its hour starting at 0.
            for (float i = 0; i < width; i += width / 24) {
                offscreenCanvas.drawLine(i, middle, i, height, paintOccurrence);
                offscreenCanvas.drawText(String.valueOf(hour), i + Util.dpToPx(this.getContext(), 3), height - Util.dpToPx(this.getContext(), 2), paintOccurrence);
                hour++;
            }
        }

        if (offscreenBitmap != null) {
            canvas.drawBitmap(offscreenBitmap, 2, 2, null);
        }

        if (scheduleOccurrences != null) {
            // draw the moving current-time indicator
            int seconds = Util.getSecondsSinceMidnight(Calendar.getInstance(this.timeZone));
            // Measured from the current local midnight rather than from startDate. At noon, 43200
            // s maps to width / 2.
            float posX = seconds * (width / 86400f);
            float quarterHeight = height / 4f;
            float indicatorTop = quarterHeight + Util.dpToPx(this.getContext(), 2);
            float indicatorWidth = Util.dpToPx(this.getContext(), 1);
            // The paint alternates between the accent colour and white on even and odd seconds,
            // which makes the indicator blink.
            canvas.drawRect(posX - indicatorWidth, indicatorTop, posX + indicatorWidth, indicatorTop * 2f, seconds % 2 == 0 ? paintIndicator : paintIndicatorAlt);
            if (scheduleOccurrences.Occurrences.isEmpty()) {
                // An empty schedule dims the whole view to 35% opacity. Any occurrence restores it
                // to full opacity.
                this.setAlpha(0.35f);
            } else {
                this.setAlpha(1.00f);
            }
            // Each draw queues the next invalidate 1 s later, forming a once-per-second redraw
            // loop while occurrences are set.
            postDelayed(this::invalidate, 1000);
        }

        super.onDraw(canvas);
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
