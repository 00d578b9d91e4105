// Stand-in for the payment SDK's PayPal fund source model.
package com.elnerio.android.lib.e;

public class PayPalFundSource extends FundSource {
}
