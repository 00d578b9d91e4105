// Stand-in for the payment SDK's session: no session is ever opened, so there are no dialogs, fund sources or token.
package com.elnerio.android.lib.c;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.b.c.ConfirmDialog;
import com.elnerio.android.lib.b.c.FundSourceDialog;
import com.elnerio.android.lib.b.c.PayPalDialog;
import com.elnerio.android.lib.b.c.SecurityDialog;
import com.elnerio.android.lib.e.FundSource;
import com.elnerio.android.lib.e.SessionToken;

import java.util.List;

public class SessionManager {
    private static final SessionManager instance = new SessionManager();
    private CheckoutActivity activity;

    public static SessionManager getInstance() {
        return instance;
    }

    public void setActivity(CheckoutActivity activity) {
        this.activity = activity;
    }

    public int getStatus() {
        return 0;
    }

    public List<FundSource> getFundSources() {
        return null;
    }

    public SessionToken getSessionToken() {
        return null;
    }

    public FundSourceDialog getFundSourceDialog() {
        return null;
    }

    public PayPalDialog getPayPalDialog() {
        return null;
    }

    public SecurityDialog getSecurityDialog() {
        return null;
    }

    public ConfirmDialog getConfirmDialog() {
        return null;
    }

    public void closeDialogs() {
    }

    public void refresh() {
    }

    public void showError(String message) {
        if (activity != null) {
            activity.showError(message);
        }
    }
}
