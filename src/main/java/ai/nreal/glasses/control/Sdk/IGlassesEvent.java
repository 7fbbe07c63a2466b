/*
 * Defines the channel the glasses service uses to deliver events to a listener. It is a binder
 * interface built the same way as IGlassesCommand but runs in the other direction: the registering
 * side implements Stub, and IGlassesCommand.Stub turns the binder it receives into a Proxy through
 * asInterface. Each Proxy method writes the token and a single argument, transacts synchronously,
 * and discards the reply once it has checked it for a remote exception. Stub.onTransact reads that
 * argument back and calls the listener's method.
 */
package ai.nreal.glasses.control.Sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The events the glasses service sends to a registered listener (binder interface).
 */
public interface IGlassesEvent extends IInterface {
    void onEventRcv(byte[] rcvdata) throws RemoteException;

    void onProgress(int progress) throws RemoteException;

    void onFinish(boolean isDone) throws RemoteException;

    void onConnect(int flag) throws RemoteException;

    void onDisconnect(int flag) throws RemoteException;

    public static abstract class Stub extends Binder implements IGlassesEvent {
        private static final String DESCRIPTOR = "ai.nreal.glasses.control.Sdk.IGlassesEvent";

        /**
         * These numbers must match between Stub and Proxy; reordering them sends an event to the
         * wrong method.
         */
        final static int TRANSACTION_onEventRcv = 1;
        final static int TRANSACTION_onProgress = 2;
        final static int TRANSACTION_onFinish = 3;
        final static int TRANSACTION_onConnect = 4;
        final static int TRANSACTION_onDisconnect = 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local Stub is returned directly, and anything else is
         * wrapped in a Proxy.
         */
        public static IGlassesEvent asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IGlassesEvent) {
                return (IGlassesEvent) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onEventRcv:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray returns what writeByteArray wrote, null included, so
                    // onEventRcv can receive null.
                    this.onEventRcv(data.createByteArray());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onProgress:
                    data.enforceInterface(DESCRIPTOR);
                    this.onProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFinish:
                    data.enforceInterface(DESCRIPTOR);
                    // The flag arrives as an int; any non-zero value is true, matching Proxy's 1
                    // or 0.
                    this.onFinish(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onConnect:
                    data.enforceInterface(DESCRIPTOR);
                    this.onConnect(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDisconnect:
                    data.enforceInterface(DESCRIPTOR);
                    this.onDisconnect(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IGlassesEvent {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * No event returns a value, so this call owns both parcels and recycles them whatever
             * happens. A remote exception rethrown by readException still reaches the caller after
             * the finally block has run.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the event synchronous, so the sender waits until the listener's
                    // method has returned.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onEventRcv(byte[] rcvdata) throws RemoteException {
                Parcel data = obtain();
                // A null array is written as a null marker and is not rejected.
                data.writeByteArray(rcvdata);
                call(TRANSACTION_onEventRcv, data);
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(progress);
                call(TRANSACTION_onProgress, data);
            }

            @Override
            public void onFinish(boolean isDone) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(isDone ? 1 : 0);
                call(TRANSACTION_onFinish, data);
            }

            @Override
            public void onConnect(int flag) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(flag);
                call(TRANSACTION_onConnect, data);
            }

            @Override
            public void onDisconnect(int flag) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(flag);
                call(TRANSACTION_onDisconnect, data);
            }
        }
    }
}
