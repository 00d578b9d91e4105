// Stand-in for the payment SDK's session token model.
package com.elnerio.android.lib.e;

public class SessionToken {
    private String code;

    public String getCode() {
        return code;
    }
}
