/*
 * Callbacks a radar task reports to: progress counts, failure with a status and exception,
 * completion with a result, and cancellation.
 */
package app.radars;

public interface RadarsTaskListener {

    void onProgress(RadarsBaseTask<?, ?, ?> task, int progress);
    void onFailed(RadarsBaseTask<?, ?, ?> task, int status, Exception error);
    void onFinished(RadarsBaseTask<?, ?, ?> task, Object result);
    void onCancelled(RadarsBaseTask<?, ?, ?> task);

}
