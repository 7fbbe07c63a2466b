/*
 * Eight launch-service calls share one marshalling scheme. Proxy starts each request with start,
 * writes nullable Parcelables through write as a flag followed by the object, and sends it through
 * call or, for injectEvent, its own transact. Stub's onTransact checks the interface token once
 * for all eight codes and rebuilds the arguments with read. Only injectEvent returns data, so only
 * its reply carries more than the success header. The Parcel made by start is handed on and
 * recycled after its transaction, so a request parcel serves exactly one call.
 */
package ai.nreal.nebula.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

/**
 * Binder interface of the launch service: Stub receives calls and Proxy sends them. For each method
 * the sender's write order and the receiver's read order match.
 */
public interface ILaunchManager extends IInterface {
    void registerLaunchListener(ILaunchListener listener) throws RemoteException;

    void request(ComponentName component, int width, int height, Surface surface) throws RemoteException;

    void requestIntent(Intent intent, int width, int height, Surface surface) throws RemoteException;

    void requestLaunch(Intent intent, int width, int height) throws RemoteException;

    void requestCloseActivity(ComponentName component) throws RemoteException;

    void turnOn(String packageName) throws RemoteException;

    void turnOff(String packageName) throws RemoteException;

    boolean injectEvent(InputEvent event, int displayId) throws RemoteException;

    abstract class Stub extends Binder implements ILaunchManager {
        private static final String DESCRIPTOR = "ai.nreal.nebula.service.ILaunchManager";
        /**
         * Codes run without gaps from 1 to 8; the range check in onTransact relies on
         * registerLaunchListener being the lowest and injectEvent the highest.
         */
        static final int TRANSACTION_registerLaunchListener = 1;
        static final int TRANSACTION_request = 2;
        static final int TRANSACTION_requestIntent = 3;
        static final int TRANSACTION_requestLaunch = 4;
        static final int TRANSACTION_requestCloseActivity = 5;
        static final int TRANSACTION_turnOn = 6;
        static final int TRANSACTION_turnOff = 7;
        static final int TRANSACTION_injectEvent = 8;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process the local object is returned; otherwise calls go through a Proxy.
         */
        public static ILaunchManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // instanceof is false for a null result, so a remote binder falls through to a new
            // Proxy.
            if (iin instanceof ILaunchManager) {
                return (ILaunchManager) iin;
            }
            // Each remote binder gets a fresh Proxy, which keeps no state beyond the binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..8 are handed to Binder's default handling without the interface
            // token being checked.
            if (code < TRANSACTION_registerLaunchListener || code > TRANSACTION_injectEvent) {
                return super.onTransact(code, data, reply, flags);
            }
            // One token check covers all eight methods; a request written for another interface
            // throws here before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerLaunchListener:
                    registerLaunchListener(ILaunchListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_request:
                    // Java evaluates arguments left to right, so the reads follow Proxy.request's
                    // writes: flag and component, width, height, flag and surface. Reordering
                    // either side shifts every later value.
                    request(read(data, ComponentName.CREATOR), data.readInt(), data.readInt(), read(data, Surface.CREATOR));
                    break;
                case TRANSACTION_requestIntent:
                    requestIntent(read(data, Intent.CREATOR), data.readInt(), data.readInt(), read(data, Surface.CREATOR));
                    break;
                case TRANSACTION_requestLaunch:
                    requestLaunch(read(data, Intent.CREATOR), data.readInt(), data.readInt());
                    break;
                case TRANSACTION_requestCloseActivity:
                    requestCloseActivity(read(data, ComponentName.CREATOR));
                    break;
                case TRANSACTION_turnOn:
                    // Package names go as plain strings, which may be null.
                    turnOn(data.readString());
                    break;
                case TRANSACTION_turnOff:
                    turnOff(data.readString());
                    break;
                case TRANSACTION_injectEvent:
                    // The only case with a result: it writes its own reply and returns, so the
                    // shared writeNoException below is skipped.
                    boolean result = injectEvent(read(data, InputEvent.CREATOR), data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
            }
            // The seven void methods end here with only the success header in the reply.
            reply.writeNoException();
            return true;
        }

        /**
         * A presence flag, then the object: 0 means null.
         */
        private static <T> T read(Parcel data, Parcelable.Creator<T> creator) {
            // Pairs with Proxy.write, which writes 1 before a present object and 0 alone for null;
            // any non-zero flag counts as present.
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }

        private static class Proxy implements ILaunchManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerLaunchListener(ILaunchListener listener) throws RemoteException {
                Parcel data = start();
                // A null listener is sent as a null binder, and Stub turns it back into null.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_registerLaunchListener, data);
            }

            @Override
            public void request(ComponentName component, int width, int height, Surface surface) throws RemoteException {
                Parcel data = start();
                // component may be null; write then sends flag 0 and Stub's read returns null.
                write(data, component);
                data.writeInt(width);
                data.writeInt(height);
                write(data, surface);
                call(TRANSACTION_request, data);
            }

            @Override
            public void requestIntent(Intent intent, int width, int height, Surface surface) throws RemoteException {
                Parcel data = start();
                write(data, intent);
                data.writeInt(width);
                data.writeInt(height);
                write(data, surface);
                call(TRANSACTION_requestIntent, data);
            }

            @Override
            public void requestLaunch(Intent intent, int width, int height) throws RemoteException {
                Parcel data = start();
                write(data, intent);
                data.writeInt(width);
                data.writeInt(height);
                call(TRANSACTION_requestLaunch, data);
            }

            @Override
            public void requestCloseActivity(ComponentName component) throws RemoteException {
                Parcel data = start();
                write(data, component);
                call(TRANSACTION_requestCloseActivity, data);
            }

            @Override
            public void turnOn(String packageName) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                call(TRANSACTION_turnOn, data);
            }

            @Override
            public void turnOff(String packageName) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                call(TRANSACTION_turnOff, data);
            }

            @Override
            public boolean injectEvent(InputEvent event, int displayId) throws RemoteException {
                Parcel data = start();
                write(data, event);
                data.writeInt(displayId);
                // injectEvent does not use call because it has to read a result before the reply
                // is recycled.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(TRANSACTION_injectEvent, data, reply, 0);
                    reply.readException();
                    // Non-zero means true, matching Stub's 1.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Every request begins with the token that Stub's enforceInterface checks.
             */
            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static void write(Parcel data, Parcelable value) {
                if (value != null) {
                    data.writeInt(1);
                    // Written with flags 0 and read back by the matching CREATOR on Stub's side.
                    value.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            /**
             * A blocking call; rethrows an exception the service wrote into the reply.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    // Recycles the caller's request parcel too, so callers must not touch data
                    // after call returns or throws.
                    data.recycle();
                }
            }
        }
    }
}
