package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Local binder stub. Subclasses handle incoming calls by overriding dispatchTransaction.
 */
public class zaa extends Binder implements IInterface {

   public zaa(String descriptor) {
      attachInterface(this, descriptor);
   }

   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean returnValue = false;
      if (code > 16777215) {
         // codes above the user range go to the default handling
         returnValue = super.onTransact(code, data, reply, flags);
      } else {
         // throws if the caller used another interface descriptor
         data.enforceInterface(getInterfaceDescriptor());
      }
      if (returnValue) {
         return true;
      }
      // Reached after the descriptor check passes, or when the default handling declined a code.
      // The default dispatchTransaction declines every call.
      return dispatchTransaction(code, data, reply, flags);
   }

   @Override
   public IBinder asBinder() {
      return this;
   }

   public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
      return false;
   }
}
