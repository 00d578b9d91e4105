/*
 * Runs the callable on whatever thread calls run(), then posts the result to the handler's thread
 * and passes it to the callback there. If call() throws any Exception, the callback receives null
 * instead.
 */
package app.async;

import android.os.Handler;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;

public class CallableResultRunnable<T> implements Runnable {
    public Callable<T> callable;
    public Consumer<T> callback;
    public Handler handler;

    public CallableResultRunnable(Handler handler, Callable<T> callable, Consumer<T> callback) {
        this.callable = callable;
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void run() {
        T result = null;

        try {
            result = callable.call();
        } catch (Exception e) {
            // the result stays null
        }

        // Copied into finals so the anonymous Runnable can capture them.
        final Consumer<T> callback = this.callback;
        final T value = result;

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.accept(value);
            }
        });
    }
}
