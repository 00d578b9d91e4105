// Stand-in for the Google Maps SDK class RuntimeRemoteException (plain map, no tiles).
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {
    public RuntimeRemoteException(RemoteException e) {
        super(e);
    }
}
