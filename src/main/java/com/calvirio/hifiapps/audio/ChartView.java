/*
 * Draws waveform traces of short sample arrays as a fading history: each setSamplesPLAY or
 * setSamplesRCV call turns the whole array into line segments spanning the view width and appends
 * them to a list of at most six traces. onDraw paints that list oldest first with rising alpha, so
 * newer traces are more opaque, and each call moves the next trace of its kind down by its own
 * offset. Sample rate, channel count and array length together give durationMs. A size change
 * drops the history because the stored segments were laid out for the old width.
 */
package com.calvirio.hifiapps.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvirio.sp_setup.R;

import java.util.LinkedList;

public class ChartView extends View {
    private static final String TAG = ChartView.class.getSimpleName();
    private short[] samples;
    private int sampleRate;

    private int channels;
    private int durationMs;
    private int height;
    private int width;
    private int alpha;
    private int alphaStep = 0x24;
    private LinkedList<float[]> lineBuffers;
    private Paint linePaint;
    private Paint fillPaint;

    private float centerY;
    private TextPaint textPaint;
    private Rect bounds;
    private int markerPosition;
    private Paint markerPaint;
    private int recOffset = 0;
    private int playOffset = 0; 
    private float xScale;
    private boolean clearEnabled = true;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context, attrs, 0);

    }

    /**
     * Integer math truncates: 44100 mono samples at 44100 Hz give 1000 ms, 22049 give 499 ms; 1000
     * * frames stays within int only up to 2147483 frames.
     */
    public static int computeDurationMs(int nSamples, int sampleRate, int nChannels) {
        int frames = nSamples / nChannels;
        return 1000 * frames / sampleRate;
    }

    private void updateDuration() {
        // Duration is recomputed only once samples exist and rate and channels are non-zero; until
        // then it keeps its previous value.
        if (samples != null && sampleRate != 0 && channels != 0) {
            durationMs = computeDurationMs(samples.length, sampleRate, channels);
        }
    }

    public static float resolveTextSize(Context context, int attr) {
        // Resolves the theme attribute to a style and reads that style's textSize; -1 is returned
        // when the style defines none.
        TypedValue val = new TypedValue();
        context.getTheme().resolveAttribute(attr, val, true);
        int[] textSizeAttr = new int[]{android.R.attr.textSize};
        TypedArray typedArray = context.obtainStyledAttributes(val.data, textSizeAttr);
        float textSize = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
        return textSize;
    }

    private void initPaints(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ChartView, defStyle, 0);
        // Index order in R.styleable.ChartView: 0 line colour, 1 fill colour, 2 line width, 3
        // timeline colour, 4 text colour.
        float lineWidth = a.getFloat(2, 1.0f);
        int lineColor = a.getColor(0, ContextCompat.getColor(context, R.color.default_chart));
        int fillColor = a.getColor(1, ContextCompat.getColor(context, R.color.default_chartFill));
        int timelineColor = a.getColor(3, ContextCompat.getColor(context, R.color.default_playback_indicator));
        int txtColor = a.getColor(4, ContextCompat.getColor(context, R.color.default_timecode));
        a.recycle();
        // Set up a default TextPaint object
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(txtColor);
        textPaint.setTextSize(resolveTextSize(getContext(), android.R.attr.textAppearanceSmall));
        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        fillPaint.setColor(fillColor);

        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws one-pixel hairlines regardless of scaling.
        markerPaint.setStrokeWidth(0.0f);
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(timelineColor);

    }

    private void appendLines(int offset, String who) {
        if (lineBuffers == null) {
            lineBuffers = new LinkedList<>();
        }
        // Builds the new list from a copy and swaps the reference in, reusing the oldest array
        // once six traces are held, so onDraw keeps iterating whichever list it already had.
        LinkedList<float[]> buffered = new LinkedList<>(lineBuffers);
        // Each trace holds four floats (x0, y0, x1, y1) per pixel column.
        float[] lines = buffered.size() == 6 ? buffered.removeFirst() : new float[width * 4];
        final short[] samples0 = samples;
        fillLines(samples0, lines, offset, who);
        buffered.addLast(lines);
        lineBuffers = buffered;
        // postInvalidate lets calls from a non-UI thread request a redraw.
        postInvalidate();

    }

    void fillLines(short[] samples0, float[] out, int offset, String who) {
        int outP = 0;
        float lastX = -1;
        float lastY = -1;
        for (int x = 0; x < width; x++) {
            // Columns sample the array at even steps: 500 px over 44100 samples read index 22050
            // at x = 250.
            int i = (int) ((1.0f * x / width) * samples0.length);
            short sample = samples0[i];
            // Full-scale positive sits at the top of the trace's band, zero at its centre, full
            // negative at its bottom: with height 400 and offset 0, a sample of 16384 lands at y =
            // 100.
            float y = offset + centerY - (sample / (float) Short.MAX_VALUE) * centerY;
            if ("PLAY".equalsIgnoreCase(who)) {
                System.out.println("drawRecordingChart NEW " + who + ": centerY=" + (centerY - offset) + ", index=" + i + ", x=" + x + ", y=" + y + ", sample=" + (int) sample + "\t" + sample);
            }

            // The first column has no predecessor, so width columns give width - 1 segments.
            if (lastX != -1) {
                out[outP++] = lastX;
                out[outP++] = lastY;
                out[outP++] = x;
                out[outP++] = y;
            }
            lastX = x;
            lastY = y;
        }
    }
    
    public int getChannels() {
        return channels;
    }

    public int getMarkerPosition() {
        return markerPosition;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public short[] getSamples() {
        return samples;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lineBuffers != null) {
            // Alpha restarts at 0x24 each frame and rises by 0x24 per trace, so six traces get 36
            // through 216, the newest being the most opaque.
            alpha = alphaStep;
            for (float[] lines : lineBuffers) {
                linePaint.setAlpha(alpha);
                canvas.drawLines(lines, linePaint);
                alpha += alphaStep;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Pixels per millisecond of the current samples.
        xScale = width / (1.0f * durationMs);
        centerY = height / 2f;

        bounds = new Rect(0, 0, width, height);
        // Stored traces were sized and placed for the old width, so they are dropped.
        if (lineBuffers != null) {
            lineBuffers.clear();
        }
    }

    public void setChannels(int channels) {
        this.channels = channels;
        updateDuration();
    }

    public void setClear(boolean clear) {
        this.clearEnabled = clear;
    }

    public void setMarkerPosition(int markerPosition) {
        this.markerPosition = markerPosition;
        postInvalidate();
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        updateDuration();
    }
    public void setSamplesPLAY(short[] samples0) {
        this.samples = samples0;
        updateDuration();
        appendLines(playOffset, "PLAY");
        // Each call moves the next trace down by a tenth of the height, e.g. 40 px for a 400 px
        // view. The offset returns to the top once it reaches the height.
        playOffset += height / 10;
        if (playOffset >= height) {
            playOffset = 0;
        }
    }
    public void setSamplesRCV(short[] samples0) {
        this.samples = samples0;
        updateDuration();
        appendLines(recOffset, "REC");
        // Received traces step down through their own offset, independent of playback traces.
        recOffset += height / 10;
        if (recOffset >= height) {
            recOffset = 0;
        }
    }
}
