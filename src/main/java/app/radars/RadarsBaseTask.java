/*
 * AsyncTask base whose subclasses each supply a label through getTaskName().
 */
package app.radars;

import android.os.AsyncTask;

public abstract class RadarsBaseTask<A, B, C> extends AsyncTask<A, B, C> {
    public abstract String getTaskName();
}
