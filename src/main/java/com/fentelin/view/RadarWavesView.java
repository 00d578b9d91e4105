/*
 * Animates up to three concentric arcs that repeatedly grow outward and fade. layoutBeams derives
 * three circle bounds from the view size, beam angle and stroke width, sorts them and copies them
 * into targetRects; onDraw strokes each arc as a wider gray pass under a colored one, then
 * advances a one-second cycle. Setters clamp their input and lay the beams out again once
 * drawingRect is filled.
 */
package com.fentelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.util.Arrays;
import java.util.Comparator;

public class RadarWavesView extends View {

	public float density = 1.0f;

	public Rect drawingRect = new Rect();
	/**
	 * After layoutBeams these are sorted smallest area first, so a wave count of n draws the n
	 * innermost arcs.
	 */
	public RectF[] beamRects = new RectF[3];
	/**
	 * Null until layoutBeams runs, and onDraw reads its length, so a layout pass must come before
	 * the first draw.
	 */
	public RectF[] targetRects;

	public Paint strokePaint;
	public Paint textPaint;

	public float startAngle;
	public float beamWidth;
	public float beamScale;

	public int scaledStrokeWidth;
	public int radius;
	public int color;
	public int strokeWidth;
	public int waveCount;
	public int gravity;

	public float alpha = 1.0f;
	/**
	 * Per-frame inset: 0 until the first reset, then -1, which widens each rect by 1 px per side
	 * per frame.
	 */
	public float shrink = 0.0f;
	public long lastFrameTime = 0L;
	/**
	 * Seconds into the current cycle; passing 1.0 starts a new one.
	 */
	public float elapsed = 0.0f;

	public RadarWavesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		for (int x = 0; x < beamRects.length; x++) {
			beamRects[x] = new RectF();
		}

		// Default values
		this.color = 0xffde2600;
		this.strokeWidth = 16;
		this.gravity = Gravity.LEFT;

		this.strokePaint = new Paint();
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setStrokeCap(Paint.Cap.ROUND);

		this.setBeamWidth(60.0f);
		
		this.textPaint = new Paint();
		this.textPaint.setColor(0xffffffff);
		this.textPaint.setStyle(Paint.Style.STROKE);
		this.textPaint.setStrokeWidth(0.0f);
		this.textPaint.setTextSize(16.0f);

		this.waveCount = 3;

		this.applyDensity();

	}

	/* Comparator used for sorting beams depending on size */
	public final class AreaComparator implements Comparator<RectF> {

		@Override
		public int compare(RectF rectA, RectF rectB) {

			float aSize = rectA.width() * rectA.height();
			float bSize = rectB.width() * rectB.height();
			return (aSize > bSize) ? 1 : (aSize < bSize ? -1 : 0);
		}

	}

	public final void layoutBeams() {

		// The radius lets an arc of beamWidth fit the smaller side: a 300x200 view with beamScale
		// 1.0 and a 32 px stroke gives 200 - 64 = 136.
		this.getDrawingRect(drawingRect);

		// Calculate distance overlap to maintain beam width
		this.radius = (int) (Math.min(drawingRect.height(),
				drawingRect.width()) / beamScale)
				- (scaledStrokeWidth * 2);

		// Each circle's centre comes out at right - radius - hOffset, so all three are concentric;
		// LEFT puts it at x 0 and RIGHT lets the outer arc touch the right edge.
		float dOverlap;
		int hOffset;

		// If the start of the rightmost is beyond the left side of the view
		if (((drawingRect.right - radius) < (drawingRect.left + scaledStrokeWidth)) ) {
			// When the outer circle would start left of the stroke margin, gravity is ignored and
			// the circles are spaced a third of the width apart.
			hOffset = scaledStrokeWidth;
			dOverlap = drawingRect.width() / 3;
		} else {
			dOverlap = (drawingRect.right - (drawingRect.right - radius) - drawingRect.left) / 3.0f;
			switch (this.gravity) {
			case Gravity.LEFT:
				hOffset = drawingRect.right - radius;
				break;
			case Gravity.RIGHT:
				hOffset = 0;
				break;
			case Gravity.CENTER:
			default:
				hOffset = (drawingRect.right - radius) / 2;
				break;
			}

		}

		// In the example with LEFT, hOffset 164 and dOverlap about 45.3 give radii 136, 90 and 45,
		// centred at x 0.
		for (int x = 0; x < 3; x++) {
			int transposedRadius = (int) (radius - (x * dOverlap));
			beamRects[x].right = (int) ((drawingRect.right - (x * dOverlap)))
					- hOffset;
			beamRects[x].left = beamRects[x].right - (transposedRadius * 2);
			beamRects[x].top = drawingRect.exactCenterY() - transposedRadius;
			beamRects[x].bottom = drawingRect.exactCenterY() + transposedRadius;

		}
		Arrays.sort(beamRects, new AreaComparator());

		// Fresh copies are needed because onDraw insets beamRects in place.
		targetRects = new RectF[beamRects.length];
		for (int x = 0; x < targetRects.length; x++) {
			targetRects[x] = new RectF(beamRects[x]);
		}

	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (changed) {
			this.applyDensity();
			this.layoutBeams();
		}
	}

	public final void applyDensity() {
		this.density = this.getContext().getResources().getDisplayMetrics().density;
		this.strokePaint.setColor(color);
		// The stroke width is in dp: 16 at density 2.0 gives 32 px.
		this.scaledStrokeWidth = (int) (this.strokeWidth * this.density);
		this.strokePaint.setStrokeWidth(scaledStrokeWidth);
	}

	public int getStrokeWidth() {
		return this.strokeWidth;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		/* Wider gray pass drawn beneath the colored arcs */
		strokePaint.setStrokeWidth(scaledStrokeWidth + 3);
		// alpha becomes the top byte: at 0.5 the gray is 0x7F4D4D4D, drawn 3 px wider than the
		// colored stroke.
		strokePaint.setColor(((int) (alpha * 255) << 24) + 0x4d4d4d);

		// waveCount is clamped to 1..3, which keeps the index within beamRects.
		for (int x = 0; x < waveCount; x++) {
			canvas.drawArc(beamRects[x], startAngle, beamWidth, false,
					strokePaint);
		}
		// Keeps the RGB of color and replaces its alpha, e.g. 0xffde2600 at alpha 0.5 becomes
		// 0x7fde2600.
		strokePaint.setColor(((int) (alpha * 255) << 24) | (this.color & 0x00ffffff));
		strokePaint.setStrokeWidth(scaledStrokeWidth);

		for (int x = 0; x < waveCount; x++) {
			canvas.drawArc(beamRects[x], startAngle, beamWidth, false,
					strokePaint);
		}

		// Advance the wave animation, frame time capped at one second
		long currentTime = SystemClock.uptimeMillis();
		// lastFrameTime starts at 0, so the first frame's dt is capped to 1000 and fills the whole
		// first cycle.
		long dt = currentTime - lastFrameTime;
		dt = (dt > 1000L) ? 1000L : dt;
		lastFrameTime = currentTime;

		elapsed += (float) (dt / 1000.0);
		// A reset restores the targets shrunk by 12 px per side; later frames grow them again
		// while alpha falls toward 0.
		if (elapsed > 1.0f) {
			elapsed = 0.0f;
			shrink = -1.0f;
			for (int x = 0; x < targetRects.length; x++) {
				beamRects[x].set(targetRects[x]);
				beamRects[x].inset(shrink * -12, shrink * -12);
			}
		} else {
			for (int x = 0; x < targetRects.length; x++) {
				beamRects[x].inset(shrink, shrink);
			}
		}
		/* Simple alpha fade */
		alpha = 1.0f - (elapsed);
		this.invalidate();

	}

	public final void setWaveCount(int value) {
		// Clamped into 1..3, e.g. 0 becomes 1 and 5 becomes 3.
		if (value < 1) {
			value = 1;
		} else if (value > 3) {
			value = 3;
		}
		this.waveCount = value;
		this.invalidate();
	}

	public final void setGravity(int value) {
		if (value == Gravity.LEFT || value == Gravity.RIGHT
				|| value == Gravity.CENTER) {
			this.gravity = value;
			// A layout pass at the same size does not lay the beams out again, so it is done here.
			if (!drawingRect.isEmpty()) this.layoutBeams();
			this.invalidate();
		}
	}

	public float getBeamWidth() {
		return beamWidth;
	}

	public final void setBeamWidth(float width) {
		// Clamped to 15..180 degrees; startAngle centres the arc on 0 degrees and beamScale is the
		// unit chord, e.g. 60 gives 330 and 1.0.
		this.beamWidth = width > 180 ? 180 : (width < 15) ? 15 : width;
		this.startAngle = 360 - (beamWidth / 2);
		this.beamScale = (float) Math.sin((this.beamWidth * Math.PI)
				/ 360) * 2.0f;
		Math.abs((Math
				.cos((this.beamWidth * Math.PI) / 360)));
		
		if (!drawingRect.isEmpty()) {
			this.layoutBeams();
			this.invalidate();
		}

	}

	public final void setColor(int value) {
		this.color = value;
		this.strokePaint.setColor(value);
		this.invalidate();
	}

	public final int getColor() {
		return this.color;
	}

	public final int getWaveCount() {
		return this.waveCount;
	}

	public void setStrokeWidth(int pixels) {
		this.strokeWidth = pixels;
		scaledStrokeWidth = (int) (pixels * density);
		strokePaint.setStrokeWidth(scaledStrokeWidth);
		
		if (!drawingRect.isEmpty()) {
			this.layoutBeams();
			this.invalidate();
		}

	}

}
