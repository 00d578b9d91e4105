/*
 * Sits between a font load and a caller's callback. When a typeface arrives, it is applied to the
 * stored TextPaint through the owner's applyFontToPaint, and then the result is forwarded.
 * Failures are only forwarded, so the paint keeps the typeface it already had.
 */
package app.text;

import android.graphics.Typeface;
import android.text.TextPaint;

import app.callbacks.FontRetrievalCallback;

/**
 * Apply the font to the given text paint when the font is loaded
 */
public class PaintFontCallback extends FontRetrievalCallback {
	public final TextAppearance owner;
	public final TextPaint paint;
	public final FontRetrievalCallback delegate;

	public PaintFontCallback (TextAppearance owner,TextPaint paint,FontRetrievalCallback delegate) {
		super (5);
		this.owner = owner;
		this.paint = paint;
		this.delegate = delegate;
	}

	@Override
	public void onFontRetrievalFailed(int reason) { delegate.onFontRetrievalFailed (reason); }

	@Override
	public void onFontRetrieved(Typeface tx,boolean synth) {
		owner.applyFontToPaint (paint,tx);
		delegate.onFontRetrieved (tx,synth);
	}
}
