/*
 * Reads a text-appearance style into size, color, style, font and shadow settings, and applies
 * them to a TextPaint. The font is resolved in tiers: a font resource loaded through
 * FontResources, then a typeface created from the family name, then a generic family chosen by
 * typefaceIndex. The fields font and fontResolved are the shared state that stops this work from
 * being repeated. applyFont paints the fallback at once when the resource isn't ready, and a
 * PaintFontCallback wrapped in a FontLoadCallback delivers the real font to the paint later.
 */
package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import app.callbacks.FontRetrievalCallback;
import app.fonts.FontResources;
import app.styles.Styleable;

public class TextAppearance {
	private static final String TAG = "TextAppearance";
	  public Typeface font;
	  public boolean fontResolved = false;
	  public float textSize;
	  public final ColorStateList textColor;

	  public final int textStyle;
	  public final int typefaceIndex;
		public final int fontId;
		public final String fontFamily;

	  private final ColorStateList shadowColorUnused = null;
	  public final ColorStateList shadowColor;
	  public final float shadowDx;
	  public final float shadowDy;
	  public final float shadowRadius;

		public final boolean hasLetterSpacing;
	  public final float letterSpacing;

	public TextAppearance (Context context,int defStyle) {
		TypedArray appearance =
				context.obtainStyledAttributes (defStyle, Styleable.TextAppearance);
		// Indices are positions in Styleable.TextAppearance. A missing size or style yields 0,
		// while typefaceIndex defaults to 1, which resolveTypeface maps to sans serif.
		this.textSize = appearance.getDimension (0,0.0f);
		this.textColor = TextAppearanceResources
				.getColorStateList (context,appearance,3);
		TextAppearanceResources.getColorStateList (context,appearance,4);
		TextAppearanceResources.getColorStateList (context,appearance,5);
		this.textStyle = appearance.getInt (2,0);
		this.typefaceIndex = appearance.getInt (1,1);
		// Index 12 wins over 10 when both are set. The chosen index supplies both the resource id,
		// which is 0 for a plain string, and the family string.
		int fontFamilyId = appearance.hasValue (12)
				? 12
				: 10;
		this.fontId = appearance.getResourceId (fontFamilyId,0);
		this.fontFamily = appearance.getString (fontFamilyId);
		appearance.getBoolean (14,false);
		this.shadowColor = TextAppearanceResources
				.getColorStateList (context,appearance,6);
		this.shadowDx = appearance.getFloat (7,0.0f);
		this.shadowDy = appearance.getFloat (8,0.0f);
		this.shadowRadius = appearance.getFloat (9,0.0f);
		appearance.recycle ( );

		TypedArray attributes =
				context.obtainStyledAttributes (defStyle, Styleable.TextAppearanceLetterSpacing);
		// This records whether the attribute is set at all, so that applyFontToPaint leaves the
		// paint's spacing untouched when it is absent.
		this.hasLetterSpacing = attributes.hasValue (0);
		this.letterSpacing = attributes.getFloat (0,0.0f);
		attributes.recycle ( );
}

	  /**
	   * Assigns font only while it is still null, first from the family name and then from
	   * typefaceIndex, so a font that is already loaded is kept.
	   */
	  public final void resolveTypeface() {
        if (font ==null) {
            if (fontFamily != null) {
		                font = Typeface.create (fontFamily,textStyle);
	          }
        }
        if (font == null) {
            // Example: typefaceIndex 3 with textStyle BOLD gives a bold monospace typeface, while
            // any value outside 1 to 3 gives the platform default.
            switch (typefaceIndex) {
		                case 1 :
                    font = Typeface.SANS_SERIF;
                    break;
                case 2 :
                    font = Typeface.SERIF;
                    break;
                case 3 :
                    font = Typeface.MONOSPACE;
                    break;
                default :
                    font = Typeface.DEFAULT;
                    break;
            }
            font = Typeface.create (font,textStyle);
	        }
    }

	/**
     * Loads the font synchronously, falling back to the resolved typeface.
	     */
	    public Typeface loadFont (final Context context) {
       if (fontResolved) {
            return font;
        }
        if (!context.isRestricted ( )) {
            // A restricted context skips this lookup. A missing or unsupported resource is ignored
            // silently and other exceptions are logged; in each case font keeps its prior value
            // and resolveTypeface fills it if it is null.
            try {

		                font = FontResources.getFont (context,fontId);
	              if (font != null) {
                    font = Typeface.create (font,textStyle);
                }
            } catch (UnsupportedOperationException |
                             Resources.NotFoundException e) {
            } catch (Exception e) {
			                Log.d (
                        TAG,"Error loading font " + fontFamily,
		                       e
		             );
            }
        }
				resolveTypeface ( );

		        // The font is resolved, either loaded or from the fallback
		        fontResolved = true;
        return font;
    }

	/**
	 * Loads the font and reports the result to the given callback.
	     */
	public void fetchFontAsync (
	    Context context,
	    FontRetrievalCallback fontCallback) {
	        // An available font is loaded synchronously. Otherwise the fallback goes into font
	        // first, so callers have a typeface while the load runs.
	        if (isFontAvailable (context)) {
	            loadFont (context);
		        } else {
				            resolveTypeface ( );
	
					}
		        final int fontFamilyResourceId = fontId;
		        if (fontFamilyResourceId==0) {
		            // If this TextAppearance has no font family resource,
		            // we're done loading the font.
            fontResolved = true;
        }
        // This is the immediate path: the callback receives the current font with the flag true,
        // and no FontLoadCallback is created.
        if (fontResolved) {
            fontCallback.onFontRetrieved (font,true);
            return;
        }
        try {
		            FontResources.FontCallback callback =
				                    new FontLoadCallback (this,
					                        fontCallback
                    );
		            ThreadLocal<TypedValue> typedValueCache = FontResources.tempTypedValue;
		            if (context.isRestricted ( )) {
		                // A restricted context hands reason -4 to failAsync instead of starting a
		                // load.
		                callback.failAsync (-4,null);
		            } else {
		                FontResources.loadFont (
                        context,
		                       fontFamilyResourceId,
				                    new TypedValue ( ),
		                       0 ,
                        callback,
                        null,
			                    false,
			                    false
				    );
		            }
        } catch (Resources.NotFoundException e) {
            // Resource not found, use the fallback font.
		            fontResolved = true;
            // Both failure paths set fontResolved, so later loadFont calls return the fallback at
            // once instead of retrying. The reason passed is 1 here and -3 below.
            fontCallback.onFontRetrievalFailed (
		                    1
            );
        } catch (Exception e) {
            // Something went wrong loading the font. Use fallbacks instead.
		            Log.d (
                    TAG,"Error loading font "
                            + fontFamily,e
            );
		            fontResolved = true;
            fontCallback.onFontRetrievalFailed (
		                    -3
            );
        }
    }

	  /**
	   * Probes by calling FontResources.loadFont with no callback and the last flag true. It
	   * returns false for a zero id, for a restricted context, or when the call returns null.
	   */
	  public final boolean isFontAvailable (Context context) {
		        final int fontFamilyResourceId = fontId;
		        Typeface tf = null;
		if (fontFamilyResourceId!=0) {
		    ThreadLocal<TypedValue> typedValueCache = FontResources.tempTypedValue;
		    if (!context.isRestricted ()) {
                tf = FontResources.loadFont (
                        context,
                        fontFamilyResourceId,
                        new TypedValue(),
                        0,
                        null,
                        null,
                        false,
                        true
                );
		    }
        }
        return tf != null;
    }

	/**
	 * Colors are picked for the paint's drawableState, falling back to each list's default color.
	 * A missing text color gives black, and a missing shadow color gives transparent, so the
	 * shadow layer is still set but draws nothing.
	 */
	public void applyToPaint (
					  Context context,TextPaint textPaint,
			    FontRetrievalCallback fontCallback){
        applyFont (context,textPaint,fontCallback);
        ColorStateList textColor = this.textColor;
		        textPaint.setColor (
                textColor != null
		                    ? textColor.getColorForState (
				                    textPaint.drawableState,
		                       textColor.getDefaultColor ( )
		              )
                : Color.BLACK
        );

        float shadowRadius = this.shadowRadius;
        float shadowDx = this.shadowDx;
        float shadowDy = this.shadowDy;
        ColorStateList shadowColor = this.shadowColor;
        textPaint.setShadowLayer (
                shadowRadius,shadowDx,shadowDy,
                shadowColor != null
		                    ? shadowColor.getColorForState (
				                    textPaint.drawableState,
		                   shadowColor.getDefaultColor ( )
		          )
                : Color.TRANSPARENT
        );
    }

    /**
     * A ready font is applied directly. Otherwise the fallback is applied now, and the
     * PaintFontCallback later reapplies the final font to this same paint.
     */
    public void applyFont (
			 Context context,TextPaint textPaint, FontRetrievalCallback fontCallback) {
        if (isFontAvailable (context)) {
            applyFontToPaint (textPaint,loadFont (context));
        } else {
		            resolveTypeface ( );

		            applyFontToPaint (textPaint,font);

		            fetchFontAsync (context,
		                       new PaintFontCallback (this,textPaint,fontCallback)
		           );
        }
    }

	  /**
	   * Only the style bits that the typeface lacks are faked. Example: textStyle 3 (bold and
	   * italic) with a bold typeface (style 1) gives 3 & ~1 = 2, so there is no fake bold and the
	   * skew is -0.25.
	   */
	  public void applyFontToPaint (TextPaint textPaint, Typeface tf ) {
		textPaint.setTypeface (tf);
		int fakeStyle = textStyle & ~tf.getStyle ( );
		textPaint.setFakeBoldText ((fakeStyle & Typeface.BOLD) != 0);
		textPaint.setTextSkewX ((fakeStyle & Typeface.ITALIC) != 0 ? -0.25f : 0);
		textPaint.setTextSize (textSize) ;
	    	if (hasLetterSpacing) {
	        	textPaint.setLetterSpacing (letterSpacing);
	  	}
	}
}
