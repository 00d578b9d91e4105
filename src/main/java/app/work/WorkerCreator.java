/*
 * Builds a ListenableWorker by reflection from a class name, calling its (Context,
 * WorkerParameters) constructor. Returns null when the class is missing or can't be instantiated.
 */
package app.work;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.lang.reflect.Constructor;

import app.work.e_2;

public abstract class WorkerCreator {
    public static final String TAG = e_2.e("WorkerFactory");

    public final ListenableWorker createWorker(Context context, String workerSpec, WorkerParameters params) {
        Class<? extends ListenableWorker> clazz = null;

        try {
            // asSubclass throws ClassCastException for a class that isn't a ListenableWorker; only
            // ClassNotFoundException is caught here.
            clazz = Class.forName(workerSpec).asSubclass(ListenableWorker.class);
        } catch (ClassNotFoundException e) {
            e_2.c().b(TAG, "Class not found: " + workerSpec);
        }

        if (clazz != null) {
            try {
                // Any reflective failure here, including a missing constructor or one that throws,
                // goes to e_2.c().b and yields null.
                Constructor<? extends ListenableWorker> con = clazz.getDeclaredConstructor(Context.class, WorkerParameters.class);
                ListenableWorker obj = con.newInstance(context, params);

                return obj;
            } catch (Exception e) {
                e_2.c().b(TAG, "Could not instantiate " + workerSpec, e);
            }
        }

        return null;
    }
}
