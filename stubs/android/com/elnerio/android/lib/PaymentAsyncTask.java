// Stand-in for the payment SDK's payment task: there is no payment service, so it never approves; the checkout ends unpaid.
package com.elnerio.android.lib;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

public class PaymentAsyncTask extends AsyncTask<Object, Void, Void> {
    private final Activity activity;

    public PaymentAsyncTask(Context context, Activity activity, int mode) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Object... tasks) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
