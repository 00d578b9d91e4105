/*
 * Passes the stored int to d() on field a of the holder, cast to c0.e_2.a_2; when a is null,
 * nothing is delivered.
 */
package app.async;

import app.async.c_2;
import app.async.m_2;

public class IntResultRunnable implements Runnable {
    public final m_2 callbackHolder;
    public final int value;

    public IntResultRunnable(c_2 handler, m_2 callbackHolder, int value) {
        this.callbackHolder = callbackHolder;
        this.value = value;
    }

    @Override
    public void run() {
        b0.e_2.c_2 fontCallback = ((c0.e_2.a_2) callbackHolder).a;
        if (fontCallback != null) {
            fontCallback.d(value);
        }
    }
}
