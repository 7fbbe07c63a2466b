/*
 * Binder callback contract through which the account service reports its outcome: either a token
 * on success, or a message with an integer code on failure. A caller wraps a binder with
 * Stub.asInterface and gets either the local object or a Proxy. The Proxy writes the interface
 * token and then the arguments in a fixed order, and Stub.onTransact reads them back in that same
 * order before calling the matching method. Transaction code 1 carries success and code 2 carries
 * failure. The Proxy falls back to a once-registered default implementation only when the remote
 * end reports an unhandled code.
 */
package ai.nreal.nebula.account;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccountResultListener extends IInterface {
    void onAccountFailure(String msg, int code) throws RemoteException;

    void onAccountSuccess(String token) throws RemoteException;

    abstract class Stub extends Binder implements IAccountResultListener {
        /**
         * Written first in every request and checked by enforceInterface, so both sides must agree
         * on it exactly.
         */
        private static final String DESCRIPTOR = "ai.nreal.nebula.account.IAccountResultListener";
        /**
         * These codes form part of the wire format. A peer that numbers success and failure
         * differently would have its calls dispatched to the wrong method.
         */
        static final int TRANSACTION_onAccountFailure = 2;
        static final int TRANSACTION_onAccountSuccess = 1;

        private static class Proxy implements IAccountResultListener {
            /**
             * Static, so one default is shared by every Proxy in the process.
             */
            public static IAccountResultListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onAccountSuccess(String token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The token may be null; writeString encodes null and readString on the
                    // receiving side restores it as null.
                    _data.writeString(token);
                    // The fallback to the default implementation runs only when transact returns
                    // false and a default is registered; otherwise readException rethrows any
                    // exception the receiver recorded.
                    if (this.mRemote.transact(Stub.TRANSACTION_onAccountSuccess, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().onAccountSuccess(token);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onAccountFailure(String msg, int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The message is written before the code. onTransact reads them in the same
                    // order, so changing either side alone would misread the parcel.
                    _data.writeString(msg);
                    _data.writeInt(code);
                    if (this.mRemote.transact(Stub.TRANSACTION_onAccountFailure, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        // The fallback receives the same message and code that were meant for the
                        // remote side.
                        Stub.getDefaultImpl().onAccountFailure(msg, code);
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

        public static IAccountResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IAccountResultListener)) {
                return new Proxy(obj);
            }
            return (IAccountResultListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Dispatch is nested: success is checked first, then failure, then the descriptor
            // query. Any other code goes to Binder's default handling, whose result decides what
            // the caller's transact returns.
            if (code != TRANSACTION_onAccountSuccess) {
                if (code != TRANSACTION_onAccountFailure) {
                    if (code != IBinder.INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    // INTERFACE_TRANSACTION asks for the descriptor, so the reply is that string
                    // alone.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so readString runs before readInt,
                // matching the order the Proxy wrote them.
                onAccountFailure(data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // The token is unpacked as written, so a null token reaches onAccountSuccess as null.
            onAccountSuccess(data.readString());
            reply.writeNoException();
            return true;
        }

        /**
         * Once a non-null default is stored, every later call throws, even one passing null. A
         * first call with null stores nothing and returns false.
         */
        public static boolean setDefaultImpl(IAccountResultListener impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IAccountResultListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Both callbacks do nothing and asBinder is null; this implementation fits as the argument to
     * setDefaultImpl.
     */
    class Default implements IAccountResultListener {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onAccountFailure(String msg, int code) throws RemoteException {

        }

        @Override
        public void onAccountSuccess(String token) throws RemoteException {

        }
    }
}
