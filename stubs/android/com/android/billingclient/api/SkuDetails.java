// Stand-in for Play Billing's SkuDetails (com.android.billingclient:billing 4.x).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject parsedJson;

    /**
     * An empty productId is accepted here, while Play Billing throws.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }
}
