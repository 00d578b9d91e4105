/*
 * Hosts the donation screen and keeps a billing connection open for the activity's lifetime,
 * opened with BillingHelper.connect in onCreate and closed with BillingHelper.disconnect in
 * onDestroy. When setup reports a result that BillingHelper.isResultOk rejects, the first fragment
 * in the fragment manager is cast to DonateFragment and told to lock Google Play.
 */
package com.fentelin.preferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.fentelin.R;
import com.fentelin.fragments.preferences.DonateFragment;

import app.billing.BillingHelper;
import app.radar.BaseActivity;
import app.billing.BillingCallback;
import com.android.billingclient.api.BillingResult;

public class DonateActivity extends BaseActivity implements DonateFragment.DonateInterface {
    public com.android.billingclient.api.BillingClient billingClient;

    @Override
    @SuppressLint("DefaultLocale")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_donate_activity);
        billingClient = BillingHelper.connect(DonateActivity.this, new BillingCallback() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                // A setup result arriving while the activity is finishing is ignored.
                if (!isFinishing()) {
                    // onDestroy nulls billingClient, so a setup result arriving after destruction
                    // takes no action.
                    if (billingClient != null && !BillingHelper.isResultOk(DonateActivity.this, billingResult, false)) {
                        ((DonateFragment) (getSupportFragmentManager().getFragments().get(0))).lockGooglePlay();
                    }
                }
            }

            @Override
            public void onBillingDisconnected() {
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        BillingHelper.disconnect(billingClient);
        // Clearing the field is what stops the setup callback from acting once the activity is
        // destroyed.
        billingClient = null;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDonate(int googlePlayAmount, String gv) {

    }
}
