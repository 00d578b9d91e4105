/*
 * Bridges FontResources and a FontRetrievalCallback. On success it stores the loaded typeface,
 * with the owner's textStyle applied, in the owning TextAppearance. On failure the owner's
 * existing font is kept. Either way it marks the owner resolved and forwards the outcome.
 */
package app.text;

import android.graphics.Typeface;

import app.callbacks.FontRetrievalCallback;
import app.fonts.FontResources;

/**
 * Stores the loaded font in the owning {@link TextAppearance} and forwards the result.
 */
public class FontLoadCallback extends FontResources.FontCallback {
	public final TextAppearance owner;
	public final FontRetrievalCallback delegate;

	public FontLoadCallback (
			TextAppearance owner,FontRetrievalCallback delegate) {
		this.owner = owner;
		this.delegate = delegate;
	}

	@Override
	   public void onFontRetrievalFailed(int reason) {
		owner.fontResolved = true;
		delegate.onFontRetrievalFailed (reason);
	}

	@Override
	public void onFontRetrieved(
			Typeface typeface) {
		this.owner.font = Typeface.create (typeface,this.owner.textStyle);
		this.owner.fontResolved = true;
		// This passes false, whereas the immediate path in fetchFontAsync passes true.
		this.delegate.onFontRetrieved ( this.owner.font,false);
	}
}
