package com.google.android.gms.internal.ads_identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy that sends calls to a remote binder, marked with descriptor o.
 */
public class zza implements IInterface {

   // the binder for the remote service
   public final IBinder n;
   // the descriptor of the remote service
   public final String o;


   public zza(IBinder binder, String descriptor) {
      this.n = binder;
      this.o = descriptor;
   }

   /**
    * Sends data and returns the reply, which the caller must recycle. The data parcel is recycled
    * here on every path.
    */
   public final Parcel transactAndReadException(int code, Parcel data) throws RemoteException {
      Parcel parcel = Parcel.obtain();
      try {
         n.transact(code, data, parcel, 0);
         // Rethrows any exception the remote side wrote into the reply, before the reply is handed
         // out.
         parcel.readException();
      } catch (RuntimeException runtimeException) {
         parcel.recycle();
         throw runtimeException;
      } finally {
         data.recycle();
      }
      return parcel;
   }

   @Override
   public IBinder asBinder() {
      return n;
   }

   // create a new parcel with the current descriptor as the
   //  interface token parameter
   public final Parcel obtainAndWriteInterfaceToken() {
      Parcel parcel = Parcel.obtain();
      parcel.writeInterfaceToken(o);
      return parcel;
   }
}
