/*
 * Binder IPC contract for asking a service for a user token, with the answer delivered later
 * through an IAccountResultListener object instead of a return value. A client wraps the service's
 * IBinder with Stub.asInterface, which returns the local object when caller and service share a
 * process and a Proxy otherwise. The Proxy packs the listener's binder under transaction code 1,
 * and the service-side Stub.onTransact unpacks it and calls its own getUserToken. A process-wide
 * fallback, registered once through setDefaultImpl, receives calls that the remote side reports it
 * did not handle.
 */
package ai.nreal.nebula.account;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccountManager extends IInterface {
    void getUserToken(IAccountResultListener iAccountResultListener) throws RemoteException;

    abstract class Stub extends Binder implements IAccountManager {
        /**
         * Every request carries this string as its first token, and enforceInterface checks it on
         * receipt, so both processes must use exactly the same value.
         */
        private static final String DESCRIPTOR = "ai.nreal.nebula.account.IAccountManager";
        static final int TRANSACTION_getUserToken = 1;

        private static class Proxy implements IAccountManager {
            public static IAccountManager sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void getUserToken(IAccountResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null listener travels as a null binder, and the receiving Stub passes null
                    // on to getUserToken because asInterface returns null for it.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // transact returns false when the remote end did not handle the code. Only in
                    // that case, and only if a default implementation is registered, is the call
                    // run locally on that default. Otherwise readException rethrows any exception
                    // the service wrote into the reply.
                    if (this.mRemote.transact(Stub.TRANSACTION_getUserToken, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().getUserToken(listener);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccountManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds an object only when the binder lives in this process, so
            // same-process callers skip packing and unpacking entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IAccountManager)) {
                return new Proxy(obj);
            }
            return (IAccountManager) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_getUserToken) {
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // The listener is rebuilt from the incoming binder, so a listener in another process
            // is reached through its own Proxy.
            getUserToken(ai.nreal.nebula.account.IAccountResultListener.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
        }

        /**
         * Registration happens once per process: any call made after a non-null impl is stored
         * throws, even if it passes null, while a first call with null stores nothing and returns
         * false.
         */
        public static boolean setDefaultImpl(IAccountManager impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IAccountManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation whose asBinder is null, suitable as the fallback passed to
     * setDefaultImpl.
     */
    class Default implements IAccountManager {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void getUserToken(IAccountResultListener iAccountResultListener) throws RemoteException {

        }
    }
}
