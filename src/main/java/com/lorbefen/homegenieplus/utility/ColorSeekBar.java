/*
 * A horizontal color slider view: a rounded bar filled with a gradient through a list of seed
 * colors, and a circular thumb filled with the color under it. Touch events move thumbX.
 * updateColorSlider keeps it inside the padded bar, recomputes the thumb color through pickColor
 * and requests a redraw, and onDraw then paints the bar and thumb. init reads the styled
 * attributes and derives the thumb radii, view height and side padding from them. onSizeChanged
 * builds the gradient over the same padded span that pickColor uses, so the drawn colors and the
 * reported colors match. setColor moves the thumb to the position whose color is closest to a
 * given one, and the listener is notified on each touch down, move and up.
 */
package com.lorbefen.homegenieplus.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.lorbefen.homegenieplus.R;

public class ColorSeekBar extends View {
    private OnColorChangeListener colorChangeListener;
    /**
     * Horizontal center of the thumb in pixels; it is clamped into the bar on the first paint.
     */
    private float thumbX = 24.0F;
    /**
     * Lower bound for thumbRadius, however thin the bar is.
     */
    private float minThumbRadius = 16.0F;
    /**
     * Default seed colors, replaced when the colorSeeds attribute is set.
     */
    private int[] colorSeeds = {Color.parseColor("#FF0001"), Color.parseColor("#FFFF00"), Color.parseColor("#00FF00"), Color.parseColor("#00FFFF"), Color.parseColor("#0000FF"), Color.parseColor("#FF00FF"), Color.parseColor("#FF0000")};
    /**
     * View height returned by onMeasure; init recomputes it as three thumb-border radii.
     */
    private int canvasHeight = 60;
    private int barHeight = 20;
    private final RectF rectf = new RectF();
    private final Paint rectPaint = new Paint();
    private final Paint thumbBorderPaint = new Paint();
    private final Paint thumbPaint = new Paint();
    private float thumbBorderRadius;
    private float thumbRadius = 16.0F;
    /**
     * The original radii are kept so that releasing a touch can undo the 1.25x enlargement applied
     * on press.
     */
    private float originalThumbRadius;
    private float originalThumbBorderRadius;
    private float thumbBorder = 4.0F;
    private float barCornerRadius;
    /**
     * Both paddings are set to thumbBorderRadius in init, so the thumb stays fully inside the view
     * at either end of the bar.
     */
    private float paddingStart;
    private float paddingEnd;
    private float thumbY = canvasHeight / 2.0F;
    /**
     * The width is only known after layout, so onDraw runs updateColorSlider once to place the bar
     * and clamp the thumb.
     */
    private boolean firstPaint;

    public ColorSeekBar(Context context) {
        super(context);
        // These defaults are all overwritten by init, which derives the radii and padding from the
        // styled attributes.
        thumbBorderRadius = originalThumbBorderRadius = minThumbRadius + 4.0F;
        this.originalThumbRadius = minThumbRadius;
        this.barCornerRadius = 8.0F;
        this.firstPaint = true;
        this.paddingStart = 30.0F;
        this.paddingEnd = 30.0F;
        this.init(context, null);
    }

    public ColorSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        thumbBorderRadius = originalThumbBorderRadius = minThumbRadius + 4.0F;
        this.originalThumbRadius = minThumbRadius;
        this.barCornerRadius = 8.0F;
        this.firstPaint = true;
        this.paddingStart = 30.0F;
        this.paddingEnd = 30.0F;
        this.init(context, attrs);
    }

    public ColorSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbBorderRadius = originalThumbBorderRadius = minThumbRadius + 4.0F;
        this.originalThumbRadius = minThumbRadius;
        this.barCornerRadius = 8.0F;
        this.firstPaint = true;
        this.paddingStart = 30.0F;
        this.paddingEnd = 30.0F;
        this.init(context, attrs);
    }

    /**
     * Euclidean distance over the red, green and blue channels, ignoring alpha; it ranges from 0
     * to about 441.7, e.g. pure red against black gives 255.
     */
    private float colorDistance(int c1, int c2) {
        return (float) Math.sqrt(Math.pow(Color.red(c1) - Color.red(c2), 2.0D) + Math.pow(Color.blue(c1) - Color.blue(c2), 2.0D) + Math.pow(Color.green(c1) - Color.green(c2), 2.0D));
    }

    private void init(Context context, AttributeSet attrs) {
        this.setDrawingCacheEnabled(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorSeekBar);

        // A resource id of 0 means the attribute is absent, so the default seeds are kept.
        int resArray = a.getResourceId(R.styleable.ColorSeekBar_colorSeeds, 0);
        if (resArray != 0) {
            // In the layout editor the array is read as strings and parsed; at runtime it is read
            // as colors, and entries that are not defined become black.
            if (!this.isInEditMode()) {
                TypedArray colorIntegerList = context.getResources().obtainTypedArray(resArray);
                this.colorSeeds = new int[colorIntegerList.length()];

                for (int i = 0; i < this.colorSeeds.length; ++i) {
                    this.colorSeeds[i] = colorIntegerList.getColor(i, Color.BLACK);
                }

                colorIntegerList.recycle();
            } else {
                String[] colorStringList = context.getResources().getStringArray(resArray);
                this.colorSeeds = new int[colorStringList.length];

                for (int i = 0; i < colorStringList.length; ++i) {
                    this.colorSeeds[i] = Color.parseColor(colorStringList[i]);
                }
            }
        }

        this.barCornerRadius = a.getDimension(R.styleable.ColorSeekBar_corners, 8.0F);
        // The dimension defaults are in pixels.
        this.barHeight = (int) a.getDimension(R.styleable.ColorSeekBar_barHeight, 20.0F);
        this.thumbBorder = a.getDimension(R.styleable.ColorSeekBar_thumbBorder, 4.0F);
        int colorBorder = a.getColor(R.styleable.ColorSeekBar_thumbBorderColor, Color.BLACK);
        a.recycle();
        this.rectPaint.setAntiAlias(true);
        this.thumbBorderPaint.setAntiAlias(true);
        this.thumbBorderPaint.setColor(colorBorder);
        this.thumbPaint.setAntiAlias(true);
        // The thumb radius is half the bar height but at least 16. For example, a bar 20 high
        // gives 10, raised to 16; with a border of 4 the border radius is 20, the height is 60,
        // thumbY is 30 and each padding is 20.
        this.thumbRadius = this.barHeight / 2.0F;
        if (this.thumbRadius < this.minThumbRadius) {
            this.thumbRadius = this.minThumbRadius;
        }

        this.thumbBorderRadius = this.thumbRadius + this.thumbBorder;
        // Three border radii leave room for the pressed thumb: with a border radius of 20, the
        // enlarged radius is 25, a 50 px circle inside a 60 px view.
        this.canvasHeight = (int) (this.thumbBorderRadius * 3.0F);
        this.thumbY = this.canvasHeight / 2.0F;
        this.originalThumbRadius = this.thumbRadius;
        this.originalThumbBorderRadius = this.thumbBorderRadius;
        this.paddingStart = this.thumbBorderRadius;
        this.paddingEnd = this.thumbBorderRadius;
    }

    private int mix(int start, int end, float position) {
        // Linear blend of one color channel, e.g. mix(0, 255, 0.5) = 0 + round(127.5) = 128.
        return start + Math.round(position * (end - start));
    }

    private int pickColor(float position, int viewWidth) {
        float bgWidth = viewWidth - (this.paddingStart + this.paddingEnd);
        // Maps x onto 0..1 across the padded bar. With width 340 and padding 20 on each side,
        // bgWidth is 300 and x = 95 gives 0.25.
        position = (position - this.paddingStart) / bgWidth;
        float p;
        if (position <= 0.0F) {
            return this.colorSeeds[0];
        } else if (position >= 1.0F) {
            return this.colorSeeds[this.colorSeeds.length - 1];
        } else {
            // interpolate between the two nearest color seeds
            p = position * (this.colorSeeds.length - 1);
            int i = (int) p;
            p -= i;
            int startSeed = this.colorSeeds[i];
            int endSeed = this.colorSeeds[i + 1];
            int a = this.mix(Color.alpha(startSeed), Color.alpha(endSeed), p);
            int r = this.mix(Color.red(startSeed), Color.red(endSeed), p);
            int g = this.mix(Color.green(startSeed), Color.green(endSeed), p);
            int b = this.mix(Color.blue(startSeed), Color.blue(endSeed), p);
            return Color.argb(a, r, g, b);
        }
    }

    private void updateColorSlider() {
        float start = this.paddingStart;
        float end = this.getWidth() - this.paddingEnd;
        // The bar is centered vertically in the canvas, running from paddingStart to width minus
        // paddingEnd.
        this.rectf.set(start, this.canvasHeight / 2.0F - this.barHeight / 2.0F, end, this.canvasHeight / 2.0F + this.barHeight / 2.0F);
        // Touch positions outside the bar are pinned to its ends, so the thumb never leaves the
        // gradient.
        if (this.thumbX < start) {
            this.thumbX = start;
        } else if (this.thumbX > end) {
            this.thumbX = end;
        }

        int pickedColor = this.pickColor(this.thumbX, this.getWidth());
        // setColor with an RGB value makes the paint opaque, so the seed's alpha is applied
        // afterwards with setAlpha.
        this.thumbPaint.setColor(Color.rgb(Color.red(pickedColor), Color.green(pickedColor), Color.blue(pickedColor)));
        this.thumbPaint.setAlpha(Color.alpha(pickedColor));
        // Requests onDraw so the moved or recolored thumb is repainted.
        this.invalidate();
    }

    public int getColor() {
        // Recomputed from the current thumb position and width rather than cached.
        return this.pickColor(this.thumbX, this.getWidth());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.firstPaint) {
            this.firstPaint = false;
            this.updateColorSlider();
        }

        if (canvas != null) {
            canvas.drawRoundRect(this.rectf, this.barCornerRadius, this.barCornerRadius, this.rectPaint);
            // The border circle is drawn first and the fill on top, leaving a ring thumbBorder
            // wide.
            canvas.drawCircle(this.thumbX, this.thumbY, this.thumbBorderRadius, this.thumbBorderPaint);
            canvas.drawCircle(this.thumbX, this.thumbY, this.thumbRadius, this.thumbPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is always canvasHeight whatever the parent asks for; the width takes the size
        // from the spec.
        int height = this.canvasHeight;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        this.setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The seeds are spaced evenly across the padded bar, as pickColor reads them; the shader
        // is rebuilt on every size change.
        LinearGradient gradient = new LinearGradient(this.paddingStart, 0.0F, width - this.paddingEnd, 0.0F, this.colorSeeds, null, Shader.TileMode.CLAMP);
        this.rectPaint.setShader(gradient);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            // A null event is reported as handled.
            return true;
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // pressed: enlarge the thumb
                    this.thumbBorderRadius = this.originalThumbBorderRadius * 1.25F;
                    this.thumbRadius = this.originalThumbRadius * 1.25F;
                    // The raw touch x is stored; updateColorSlider clamps it into the bar.
                    this.thumbX = event.getX();
                    this.updateColorSlider();
                    if (this.colorChangeListener != null)
                        this.colorChangeListener.onColorChangeListener(this.getColor());
                    break;
                case MotionEvent.ACTION_UP:
                    // released: restore the thumb size
                    this.thumbBorderRadius = this.originalThumbBorderRadius;
                    this.thumbRadius = this.originalThumbRadius;
                    this.updateColorSlider();
                    if (this.colorChangeListener != null)
                        this.colorChangeListener.onColorChangeListener(this.getColor());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Stops a scrolling parent from taking over the gesture while the thumb is
                    // dragged.
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    this.thumbX = event.getX();
                    this.updateColorSlider();
                    if (this.colorChangeListener != null)
                        this.colorChangeListener.onColorChangeListener(this.getColor());
            }

            // Every action is reported as handled, so the view keeps receiving the rest of the
            // gesture.
            return true;
        }
    }

    public void setColor(int color) {
        // Tries every x from 1 to width - 1 and keeps the closest match; the strict less-than
        // keeps the leftmost of equal matches. Before layout the width is 0 or 1, pos stays -1 and
        // the thumb does not move. The listener is not notified.
        int pos = -1;
        // Above any possible RGB distance (at most about 441.7), so the first sample always wins.
        float best = Integer.MAX_VALUE;

        // find the position whose color is closest to the given one
        for (int x = 1; x < this.getWidth(); ++x) {
            int c = this.pickColor(x, this.getWidth());
            float d = this.colorDistance(color, c);
            if (d < best) {
                best = d;
                pos = x;
            }
        }

        if (pos != -1) {
            this.thumbX = pos;
            this.updateColorSlider();
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }

    public interface OnColorChangeListener {
        /**
         * Receives the ARGB color picked at the thumb's position.
         */
        void onColorChangeListener(int color);
    }
}
