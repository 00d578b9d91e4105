// Stand-in for the payment SDK's fund source states.
package com.elnerio.android.lib.e;

public enum FundSourceStatus {
    INACTIVE, PENDING
}
