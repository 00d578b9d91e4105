// Stand-in for the payment SDK's fund source model.
package com.elnerio.android.lib.e;

public class FundSource {
    private FundSourceStatus status = FundSourceStatus.INACTIVE;

    public void setStatus(FundSourceStatus status) {
        this.status = status;
    }
}
