/*
 * Client proxy for zze over a binder. Each method writes the interface token into a new parcel and
 * sends it with its own code (1 for getId, 2 for C0, 6 for b). transactAndReadException checks the
 * reply for a remote exception, and then the result is read and the reply recycled.
 */
package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class zzg extends zza implements zze {

   @Override
   public final boolean C0(boolean flag) throws RemoteException {
      Parcel data = obtainAndWriteInterfaceToken();
      data.writeInt(1);
      Parcel reply = transactAndReadException(2, data);
      // Any nonzero int reads as true.
      boolean result = reply.readInt() != 0;
      reply.recycle();
      return result;
   }

   @Override
   public final boolean b() throws RemoteException {
      Parcel reply = transactAndReadException(6, obtainAndWriteInterfaceToken());
      boolean result = reply.readInt() != 0;
      reply.recycle();
      return result;
   }

   public zzg(IBinder iBinder) {
      // This descriptor is written as the interface token of every outgoing parcel.
      super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
   }

   @Override
   public final String getId() throws RemoteException {
      Parcel reply = transactAndReadException(1, obtainAndWriteInterfaceToken());
      String result = reply.readString();
      reply.recycle();
      return result;
   }
}
