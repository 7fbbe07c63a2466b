/*
 * Binder contract for two notices with no arguments: keyboard shown and keyboard hidden.
 * asInterface returns the local Stub when the binder is in this process and otherwise wraps it in
 * a Proxy. Proxy sends only the interface token under the matching transaction code, and
 * Stub.onTransact checks the token and calls the matching method. Each call waits for the remote
 * side to finish and rethrows any exception it reported.
 */
package ai.nreal.nebula.input;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInputStateChangedListener extends IInterface {
    void onInputKeyboardShow() throws RemoteException;

    void onInputKeyboardHide() throws RemoteException;

    public static abstract class Stub extends Binder implements IInputStateChangedListener {
        private static final String DESCRIPTOR = "ai.nreal.nebula.input.IInputStateChangedListener";

        /**
         * The parcels carry no data beyond the token, so these numbers alone pick the method and
         * must match on both ends.
         */
        final static int TRANSACTION_onInputKeyboardShow = 1;

        final static int TRANSACTION_onInputKeyboardHide = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it when the
            // caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IInputStateChangedListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Same-process callers get the implementation itself, so calls run directly on the
            // caller's thread with no Parcel.
            if (((iin != null) && (iin instanceof IInputStateChangedListener))) {
                return ((IInputStateChangedListener) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onInputKeyboardShow: {
                    // Throws SecurityException before the method runs if the sender's token
                    // differs from DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    this.onInputKeyboardShow();
                    // Writes the no-exception header that Proxy's readException reads first.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onInputKeyboardHide: {
                    data.enforceInterface(descriptor);
                    this.onInputKeyboardHide();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Any other code, including Binder's own system transactions, is left to the
                    // base class.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IInputStateChangedListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of the interface; it returns the same token this proxy writes into each
             * call.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onInputKeyboardShow() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous: the calling thread blocks until
                    // onInputKeyboardShow returns in the listener's process.
                    mRemote.transact(Stub.TRANSACTION_onInputKeyboardShow, _data, _reply, 0);
                    // Rethrows here any exception the Stub wrote into the reply.
                    _reply.readException();
                } finally {
                    // Recycled in finally so a RemoteException from transact does not leave the
                    // parcels unreturned.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onInputKeyboardHide() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same blocking two-way call as above, under the hide code.
                    mRemote.transact(Stub.TRANSACTION_onInputKeyboardHide, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
