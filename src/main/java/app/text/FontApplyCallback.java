package app.text;

import android.graphics.Typeface;

import app.callbacks.FontRetrievalCallback;
import app.widget.TextHelper;
import app.widget.TextHelperTarget;

/**
 * Applies a loaded typeface to the target's text helper.
 */
public final class FontApplyCallback extends FontRetrievalCallback {

    public final ApplyTarget target;
    public boolean applied;
    public final Typeface typeface;

    public FontApplyCallback(ApplyTarget target, Typeface typeface) {
	      super(5);
        this.typeface = typeface;
        this.target = target;
    }

    /**
     * On failure the typeface given at construction is applied instead, so the helper still
     * receives a font.
     */
    @Override
    public void onFontRetrievalFailed(int reason) {
        applyFont(typeface);
    }

    @Override
    public void onFontRetrieved(Typeface tf, boolean fontResolvedSynchronously) {
        applyFont(tf);
    }

    /**
     * Applies the typeface unless this callback has been flagged; flags the helper's current callback
     * and recalculates the helper only if the typeface changed.
     */
    public final void applyFont(Typeface tf) {
        // Once this callback is flagged, every later result is ignored.
        if (!applied) {
            // The target must also be a TextHelperTarget, or the cast throws ClassCastException.
            TextHelper helper = ((TextHelperTarget) target).helper;

            // Flags whichever callback the helper currently holds. If that is this callback, it
            // applies at most once.
            FontApplyCallback current = helper.fontCallback;
	          if (current != null) {
                current.applied = true;
            }
            // Compares by reference, and recalculate() runs only when the typeface actually
            // changed.
            boolean changed = helper.typeface != tf;
            if (changed) {
                helper.typeface = tf;
            }
	          if (changed) {
                helper.recalculate ();
            }
        }
    }

    /**
     * Target whose text helper receives the typeface.
     */
    public interface ApplyTarget {


    }
}
