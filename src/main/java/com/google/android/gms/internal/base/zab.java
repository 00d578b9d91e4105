package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy for calls that return no value but can still report remote errors.
 */
public class zab implements IInterface {

   // the binder for the remote service
   public final IBinder n;
   // the descriptor of the remote service
   public final String o;


   public zab(IBinder binder, String descriptor) {
      this.n = binder;
      this.o = descriptor;
   }

   // sends a parcel to the remote binder
   public final void transactAndReadExceptionReturnVoid(int code, Parcel data) throws RemoteException {
      // The reply is read only for a remote exception. Both parcels are recycled even when
      // transact throws.
      Parcel parcel = Parcel.obtain();
      try {
         n.transact(code, data, parcel, 0);
         parcel.readException();
      } finally {
         data.recycle();
         parcel.recycle();
      }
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
