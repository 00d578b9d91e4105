/*
 * Passes the stored Typeface to e() on field a of the holder, cast to c0.e_2.a_2; when a is null,
 * nothing happens.
 */
package app.async;

import android.graphics.Typeface;

import app.async.c_2;
import app.async.m_2;

public class TypefaceResultRunnable implements Runnable {
    public final m_2 callbackHolder;
    public final Typeface typeface;

    public TypefaceResultRunnable(c_2 handler, m_2 callbackHolder, Typeface typeface) {
        this.callbackHolder = callbackHolder;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        b0.e_2.c_2 fontCallback = ((c0.e_2.a_2) callbackHolder).a;
        if (fontCallback != null) {
            fontCallback.e(typeface);
        }
    }
}
