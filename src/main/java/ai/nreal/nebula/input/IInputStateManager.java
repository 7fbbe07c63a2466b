/*
 * Defines a four-call Binder contract for watching the input method's state across processes. A
 * service implements Stub, whose onTransact unpacks each numbered transaction and calls the
 * matching method on itself. Clients get the interface from Stub.asInterface, which either hands
 * back the local object or wraps the binder in Proxy, which packs the same calls into Parcels.
 * Stub and Proxy share DESCRIPTOR and the transaction numbers, so both sides must agree on them
 * and on the argument order. Listeners travel as binders, and only isInputActive carries a value
 * back.
 */
package ai.nreal.nebula.input;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInputStateManager extends IInterface {
    void setInputStateChangedListener(IInputStateChangedListener listener) throws RemoteException;

    void removeInputStateChangedListener(IInputStateChangedListener listener) throws RemoteException;

    /** The current state reaches the listeners as onInputKeyboardShow or onInputKeyboardHide. */
    void getInputState() throws RemoteException;

    boolean isInputActive() throws RemoteException;

    public static abstract class Stub extends Binder implements IInputStateManager {
        /**
         * Written first into every request and checked by enforceInterface on receipt; it also
         * answers INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "ai.nreal.nebula.input.IInputStateManager";

        /**
         * Transaction numbers run from 1 to 4. Stub's switch and Proxy's calls use the same
         * constants, so renumbering one side alone sends calls to the wrong method.
         */
        final static int TRANSACTION_setInputStateChangedListener = 1;

        final static int TRANSACTION_removeInputStateChangedListener = 2;

        final static int TRANSACTION_getInputState = 3;

        final static int TRANSACTION_isInputActive = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IInputStateManager asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the Stub registered by attachInterface when the binder
            // lives in this process, so calls then skip marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IInputStateManager))) {
                return ((IInputStateManager) iin);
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
                case TRANSACTION_setInputStateChangedListener: {
                    data.enforceInterface(descriptor);
                    // The listener arrives as a binder and is wrapped again with its own
                    // Stub.asInterface; a null binder written by Proxy comes out as a null
                    // listener.
                    IInputStateChangedListener _arg0 = IInputStateChangedListener.Stub.asInterface(data.readStrongBinder());
                    this.setInputStateChangedListener(_arg0);
                    // Marks the reply as successful; Proxy's readException reads this header
                    // before any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeInputStateChangedListener: {
                    data.enforceInterface(descriptor);
                    IInputStateChangedListener _arg0 = IInputStateChangedListener.Stub.asInterface(data.readStrongBinder());
                    this.removeInputStateChangedListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getInputState: {
                    data.enforceInterface(descriptor);
                    this.getInputState();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isInputActive: {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isInputActive();
                    reply.writeNoException();
                    // Booleans cross as an int, 1 for true and 0 for false.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                default: {
                    // Unknown codes fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IInputStateManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setInputStateChangedListener(IInputStateChangedListener listener) throws RemoteException {
                transactListener(Stub.TRANSACTION_setInputStateChangedListener, listener);
            }

            @Override
            public void removeInputStateChangedListener(IInputStateChangedListener listener) throws RemoteException {
                transactListener(Stub.TRANSACTION_removeInputStateChangedListener, listener);
            }

            /**
             * Shared by the two listener calls, whose requests differ only in the transaction
             * code.
             */
            private void transactListener(int code, IInputStateChangedListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Flags 0 make the call wait for the service's reply.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply instead of the
                    // success header.
                    _reply.readException();
                } finally {
                    // Both parcels come from Parcel.obtain's pool and go back in the finally
                    // block, also when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getInputState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getInputState, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isInputActive() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isInputActive, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int reads as true, matching Stub's 1 for true.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
