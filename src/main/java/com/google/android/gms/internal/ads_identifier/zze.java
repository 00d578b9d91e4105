/*
 * Declares three remote calls, two returning booleans and getId returning a string. Each can throw
 * RemoteException.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface zze extends IInterface {

   boolean C0(boolean flag) throws RemoteException;

   boolean b() throws RemoteException;

   String getId() throws RemoteException;
}
