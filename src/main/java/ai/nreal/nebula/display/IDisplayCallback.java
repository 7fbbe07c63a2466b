/*
 * Carries two cross-process notices about a component: that it launched on a display (with the
 * display id), or that it closed. asInterface returns the local object when the binder lives in
 * this process and otherwise wraps it in Proxy. Proxy writes the interface token, a presence flag,
 * the component and any display id into a Parcel. Stub.onTransact checks the token and reads the
 * same fields back in the same order before calling the implementation. Both ends must agree on
 * the transaction codes and on that field order.
 */
package ai.nreal.nebula.display;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of DisplayService's callbacks: Stub receives calls and Proxy sends them.
 */
public interface IDisplayCallback extends IInterface {
    void onActivityLaunched(ComponentName component, int displayId) throws RemoteException;

    void onActivityClosed(ComponentName component) throws RemoteException;

    abstract class Stub extends Binder implements IDisplayCallback {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so a caller using any other string is rejected before the method runs.
         */
        private static final String DESCRIPTOR = "ai.nreal.nebula.display.IDisplayCallback";
        /**
         * Proxy sends these codes and onTransact dispatches on them, so both ends must use the
         * same numbering.
         */
        static final int TRANSACTION_onActivityLaunched = 1;
        static final int TRANSACTION_onActivityClosed = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on the same binder
            // returns it, which lets asInterface skip the Proxy in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IDisplayCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the caller shares this process, so calls go straight to the
            // implementation with no parcelling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDisplayCallback) {
                return (IDisplayCallback) iin;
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
                case TRANSACTION_onActivityLaunched:
                    data.enforceInterface(DESCRIPTOR);
                    // The first int is the presence flag from writeComponent, and 0 yields a null
                    // component. Java evaluates arguments left to right, so the component is read
                    // before displayId, matching the order Proxy wrote them.
                    this.onActivityLaunched(data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null, data.readInt());
                    // Writes the no-exception header that Proxy's readException reads first from
                    // the reply.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onActivityClosed:
                    data.enforceInterface(DESCRIPTOR);
                    this.onActivityClosed(data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                default:
                    // Leaves any other code, including Binder's own system transactions, to the
                    // base class.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDisplayCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onActivityLaunched(ComponentName component, int displayId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeComponent(data, component);
                    data.writeInt(displayId);
                    // Flags 0 makes this a two-way call: the caller blocks until the callback has
                    // run in the other process.
                    mRemote.transact(TRANSACTION_onActivityLaunched, data, reply, 0);
                    // Rethrows on this side any exception the remote Stub wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onActivityClosed(ComponentName component) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeComponent(data, component);
                    mRemote.transact(TRANSACTION_onActivityClosed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes 1 and then the component, or 0 alone for null. A null component therefore
             * becomes the single int 0, which onTransact turns back into null.
             */
            private static void writeComponent(Parcel data, ComponentName component) {
                if (component != null) {
                    data.writeInt(1);
                    component.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }
        }
    }
}
