package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method reads its result from the reply and then recycles it.
 */
public final class zzg extends zza implements zze {

   @Override
   public final boolean C0(boolean flag) throws RemoteException {
      Parcel data = o0();
      data.writeInt(1);
      Parcel reply = D0(2, data);
      boolean result = reply.readInt() != 0;
      reply.recycle();
      return result;
   }

   @Override
   public final boolean b() throws RemoteException {
      Parcel reply = D0(6, o0());
      boolean result = reply.readInt() != 0;
      reply.recycle();
      return result;
   }

   public zzg(IBinder iBinder) {
      // The descriptor must match the remote side, which checks it with enforceInterface.
      super(iBinder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
   }

   @Override
   public final String z0() throws RemoteException {
      Parcel reply = D0(1, o0());
      String result = reply.readString();
      reply.recycle();
      return result;
   }
}
