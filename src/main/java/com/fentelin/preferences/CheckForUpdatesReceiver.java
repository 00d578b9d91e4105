/*
 * Maps four update broadcast actions onto the matching UpdateListener callbacks, passing progress
 * as an integer extra.
 */
package com.fentelin.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Relays update-status broadcasts to the receiving context when that context implements
 * UpdateListener, else to the listener set by the screen that registered it; with neither, every
 * broadcast is ignored.
 */
public class CheckForUpdatesReceiver extends BroadcastReceiver {
    public interface UpdateListener {
        void onUpdateProgress(int progress);
        void onUpdateCompleted();
        void onUpdateCancelled();
        void onUpdateFailed();
    }

    public UpdateListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Leave before reading the intent when there is no target, because the dispatch below
        // calls the listener without a null check.
        if (!(context instanceof UpdateListener) && listener == null) {
            return;
        }
        if (intent == null) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }
        // A receiving context that implements UpdateListener wins over the field, so the field is
        // used only when the context does not qualify.
        UpdateListener updateListener = context instanceof UpdateListener ? (UpdateListener)context : listener;
        if ("fentelin.intent.action.UPDATE_PROGRESS".equals(intent.getAction())) {
            // A progress broadcast without the "progress" extra reports 0. Actions other than
            // these four fall through and do nothing.
            updateListener.onUpdateProgress(intent.getIntExtra("progress", 0));
        } else if ("fentelin.intent.action.UPDATE_FAILED".equals(intent.getAction())) {
            updateListener.onUpdateFailed();
        } else if ("fentelin.intent.action.UPDATE_CANCELLED".equals(intent.getAction())) {
            updateListener.onUpdateCancelled();
        } else if ("fentelin.intent.action.UPDATE_COMPLETED".equals(intent.getAction())) {
            updateListener.onUpdateCompleted();
        }
    }
}
