// Stand-in for the payment SDK's token task: there is no session token to send.
package com.elnerio.android.lib.c;

import android.app.Activity;

import com.elnerio.android.lib.e.SessionToken;

public class TokenTask {
    public TokenTask(Activity activity, String code, SessionToken token) {
    }

    public void execute() {
    }
}
