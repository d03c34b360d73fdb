package com.calvirio.hifiapps.audio_spa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Live spectrum display of the recorder. The bounds are in data units: left and right in Hz, top
 * and bottom in dB. Show mode 0 has the spectrum plotted on the UI thread (plotSpectrum), show
 * mode 1 has it stored from the recording thread (storeSpectrum); both redraw the view.
 */
public class AnalyzeView extends View {
	private final RectF bounds = new RectF(0, 0, 24000, -120);
	private int showMode = 0;
	private double binHz = 1;
	private double spectrumMs = 0;
	private int sampleRate = 48000;
	private int fftLength = 2048;
	private double[] spectrum;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AnalyzeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RectF getBounds() {
		return new RectF(bounds);
	}

	public void setBounds(RectF bounds) {
		this.bounds.set(bounds);
		postInvalidate();
	}

	/** Bins of sampleRate / fftLength Hz; the level axis runs from maxLevelDb down by 120 dB. */
	public void setupAxes(int sampleRate, int fftLength, double maxLevelDb) {
		this.sampleRate = sampleRate;
		this.fftLength = fftLength;
		binHz = sampleRate / (double) fftLength;
		bounds.top = (float) maxLevelDb;
		bounds.bottom = bounds.top - 120;
		postInvalidate();
	}

	/** Each spectrum averages this many frames, which hop by half the FFT length. */
	public void setTimeMultiplier(int frames) {
		spectrumMs = frames * (fftLength / 2) * 1000.0 / sampleRate;
	}

	public int getShowMode() {
		return showMode;
	}

	public synchronized void storeSpectrum(double[] spectrum) {
		this.spectrum = spectrum.clone();
		postInvalidate();
	}

	public void plotSpectrum(double[] spectrum) {
		storeSpectrum(spectrum);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		canvas.drawColor(Color.BLACK);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		for (int i = 1; i < 10; i++) {
			canvas.drawLine(w * i / 10f, 0, w * i / 10f, h, paint);
		}
		for (int i = 1; i < 6; i++) {
			canvas.drawLine(0, h * i / 6f, w, h * i / 6f, paint);
		}
		if (spectrum != null && bounds.right > bounds.left && bounds.top > bounds.bottom) {
			Path path = new Path();
			for (int k = 0; k < spectrum.length; k++) {
				float x = (float) ((k * binHz - bounds.left) / (bounds.right - bounds.left) * w);
				float y = (float) ((bounds.top - spectrum[k]) / (bounds.top - bounds.bottom) * h);
				y = Math.max(0, Math.min(h, y));
				if (k == 0) path.moveTo(x, y);
				else path.lineTo(x, y);
			}
			paint.setColor(Color.GREEN);
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
		canvas.drawText(String.format(Locale.ENGLISH, "%.0f..%.0f Hz  %.0f..%.0f dB  %.1f Hz/bin  %.0f ms",
				bounds.left, bounds.right, bounds.bottom, bounds.top, binHz, spectrumMs), 4, paint.getTextSize() + 2, paint);
	}
}
