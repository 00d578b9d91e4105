/*
 * Draws a road-sign badge: a filled circle or rounded rectangle with a thin dark outline, an
 * optional coloured rim sized from the radius, and centred text. onLayout derives the centre and
 * radius from the view's drawing rect, and onDraw reads those with the public style fields. One
 * Paint is reused, and its colour, style, stroke width and text size are reset before each shape.
 * Most setters store a value and request a redraw.
 */
package com.fentelin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class SpeedLimitView extends View {
	public int signBackgroundColor;
	public int signRimColor;
	/**
	 * Fraction of radius, not pixels: at radius 48 the default 0.16 gives a 7.68 px rim stroke.
	 */
	public float signRimWidth;
	public String signText;
	public int signTextColor;
	/**
	 * 0 selects the round sign and 1 the rounded rectangle; setSignShape folds any other value to
	 * 0.
	 */
	public int signShape;
	public Paint paint;
	
	public boolean useSpeedLimitText = false;
	
	/**
	 * Filled in onLayout; drawingRectF is shrunk by cumulative insets during onDraw.
	 */
	public Rect drawingRect = new Rect();
	public RectF drawingRectF = new RectF();
	public float density;
	public int centerX;
	public int centerY;
	/**
	 * Only set by onLayout, so it stays 0 until the first changed layout.
	 */
	public int radius;

	public SpeedLimitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Centre alignment makes the x passed to drawText the text's horizontal middle.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		signTextColor = 0xFF696A6D;
		signRimColor = 0xFFFF0000|0xFF000000;
		signBackgroundColor = 0xFFFFFFFF;
		signRimWidth = 0.16f;
		signShape = 0;
		density = getResources().getDisplayMetrics().density;
	}
	
	public String getText() {
		return signText;
	}
	
	public void setText(String signText) {
		// Delegates so this path also triggers a redraw.
		setSignText(signText);
	}
	
	public String getSignText() {
		return getText();
	}

	@Override
	public void onDraw(Canvas canvas) {
		//default shape
		if (signShape == 0) {
			//fill background
			paint.setColor(signBackgroundColor);
			paint.setStyle(Paint.Style.FILL);
			// Kept 1.5 px inside so the 2 px outline at radius+1 sits just beyond the fill.
			canvas.drawCircle(centerX, centerY, radius-1.5f, paint);
			
			//draw outside
			paint.setColor(0x99000000);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2f);
			canvas.drawCircle(centerX, centerY, radius+1, paint);
			
			//draw rim
			if (signRimWidth > 0) {
				paint.setStyle(Paint.Style.STROKE);
				float _rimWidth = signRimWidth*radius;
				paint.setStrokeWidth(_rimWidth);
				paint.setColor(signRimColor);
				// Strokes are centred on the path, so pulling it in by half the width keeps the
				// rim's outer edge at radius: 48 - 3.84 = 44.16, spanning 40.32 to 48.
				canvas.drawCircle(centerX, centerY, radius - (_rimWidth/2), paint);
				
				//inside of the rim
				paint.setColor(0x40000000);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(4f);
				canvas.drawCircle(centerX, centerY, radius - _rimWidth, paint);
			}
			
			//draw text
			if (signText != null) {
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(radius * 0.85f);
				paint.setColor(signTextColor);
				// The y argument is the baseline; at radius 48 the text size is 40.8 and the
				// baseline sits 14 px below centre, so digits look vertically centred.
				canvas.drawText(signText, centerX, centerY + radius * 0.29167f, paint);
			}
			
			return;
		}
		
		//speed limit shape
		if (signShape == 1) {
			//fill background
			paint.setColor(signBackgroundColor);
			paint.setStyle(Paint.Style.FILL);
			// Restart from drawingRect because insets from the previous draw persist in
			// drawingRectF.
			drawingRectF.set(drawingRect);
			//inset
			drawingRectF.inset(2, 2);
			// Corner radius is one sixteenth of the current height, recomputed after each inset.
			canvas.drawRoundRect(drawingRectF, drawingRectF.height()/16, drawingRectF.height()/16, paint);
			
			//draw outside
			paint.setColor(0xB0000000);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2f);
			// Growing back by 1 px centres the 2 px outline on the fill's outer edge.
			drawingRectF.inset(-1, -1);
			canvas.drawRoundRect(drawingRectF, drawingRectF.height()/16, drawingRectF.height()/16, paint);
			
			//draw rim
			if (signRimWidth > 0) {
				paint.setStyle(Paint.Style.STROKE);
				float _rimWidth = signRimWidth*radius;
				paint.setStrokeWidth(_rimWidth);
				paint.setColor(signRimColor);
				//inset
				drawingRectF.inset(_rimWidth * 1.15f, _rimWidth * 1.15f);
				canvas.drawRoundRect(drawingRectF, drawingRectF.height()/16, drawingRectF.height()/16, paint);
				
				//inside of the rim
				paint.setColor(0x40000000);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(4f);
				//inset
				drawingRectF.inset(2, 2);
				canvas.drawRoundRect(drawingRectF, drawingRectF.height()/16, drawingRectF.height()/16, paint);
			}
			
			//draw text
			if (signText != null) {
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(radius * 0.85f);
				paint.setColor(signTextColor);
				// Stacks two half-size lines above the number. At text size 40.8, SPEED sits on
				// centerY - 20.4 and LIMIT on centerY + 2, both at 20.4. The full size is then
				// restored for the number at centerY + 40.8 - 5*density.
				if (useSpeedLimitText) {
					float textSize = paint.getTextSize();
					paint.setTextSize(textSize/2f);
					canvas.drawText("SPEED", centerX, centerY - textSize/2f, paint);
					canvas.drawText("LIMIT", centerX, centerY + 2, paint);
					paint.setTextSize(textSize);
					canvas.drawText(signText, centerX, centerY + textSize - 5*density, paint);
				} else {
					canvas.drawText(signText, centerX, centerY + radius * 0.29167f, paint); // as on the round sign
				}
			}
			
			return;
		}
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Geometry is recomputed only when size or position changed.
		if (changed) {
			density = getResources().getDisplayMetrics().density;
			getDrawingRect(drawingRect);
			centerX = drawingRect.centerX();
			centerY = drawingRect.centerY();

			//largest padding, scaled by density
			int extraSpace = (int) (
					density * Math.max(
							Math.max(getPaddingBottom(), getPaddingTop()), 
							Math.max(getPaddingLeft(), getPaddingRight()))
				);

			radius = Math.min(
					drawingRect.width(), 
					drawingRect.height()
				)/2 - extraSpace;
			// Clamped so a small or heavily padded view still gets a positive radius.
			if (radius < 1) radius = 1;
		}
	}
	
	public void setSignBackgroundColor(int signBackgroundColor) {
		this.signBackgroundColor = signBackgroundColor;
		invalidate();
	}
	public void setSignRimColor(int signRimColor) {
		this.signRimColor = signRimColor;
		invalidate();
	}
	public void setSignRimWidth(float signRimWidth) {
		this.signRimWidth = signRimWidth;
		invalidate();
	}
	public void setSignShape(int signShape) {
		// Anything but 1 maps to 0, so onDraw always takes one of its two branches.
		if (signShape != 1) this.signShape = 0;
		else this.signShape = 1;
	}
	public void setSignText(String signText) {
		this.signText = signText;
		invalidate();
	}
	public void setSignTextColor(int signTextColor) {
		this.signTextColor = signTextColor;
		invalidate();
	}
	
	public void setSignUseSpeedLimitText(boolean useSpeedLimitText) {
		this.useSpeedLimitText = useSpeedLimitText;
	}
}
