/*
 * Binder interface through which activity and app lifecycle events, display sizes and frame
 * buffers are reported to a listener, possibly in another process. Stub is the receiving side: it
 * checks the interface token and unpacks each transaction code into a call on the implementing
 * object. Proxy is the sending side: each method packs its arguments in the same order, makes a
 * blocking transact call and rethrows any exception reported in the reply. Default does nothing
 * and can be installed as a fallback for calls the remote side does not handle.
 */
package ai.nreal.nebula.service;

import android.content.ComponentName;
import android.hardware.HardwareBuffer;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILaunchListener extends IInterface {
    void onActivityLaunched(int displayId, ComponentName component, int width, int height, boolean isMainComponent)
          throws RemoteException;

    void onActivityLaunchFailed(ComponentName component) throws RemoteException;

    void onActivityClosed(int displayId) throws RemoteException;

    void onSizeChanged(int displayId, int width, int height, int angle) throws RemoteException;

    void onImageUpdate(int displayId, HardwareBuffer image) throws RemoteException;

    void onAppLaunched(String app) throws RemoteException;

    void onAppClosed(String app) throws RemoteException;

    /**
     * No-op implementation; suitable as the fallback passed to Stub.setDefaultImpl.
     */
    class Default implements ILaunchListener {
        @Override
        public IBinder asBinder() {
            // Returns null, so this object has no binder to send across processes.
            return null;
        }

        @Override
        public void onActivityLaunched(int displayId, ComponentName component, int width, int height, boolean isMainComponent)
              throws RemoteException {
        }

        @Override
        public void onActivityLaunchFailed(ComponentName component) throws RemoteException {
        }

        @Override
        public void onActivityClosed(int displayId) throws RemoteException {
        }

        @Override
        public void onSizeChanged(int displayId, int width, int height, int angle) throws RemoteException {
        }

        @Override
        public void onImageUpdate(int displayId, HardwareBuffer image) throws RemoteException {
        }

        @Override
        public void onAppLaunched(String app) throws RemoteException {
        }

        @Override
        public void onAppClosed(String app) throws RemoteException {
        }
    }

    abstract class Stub extends Binder implements ILaunchListener {
        /**
         * The same string is written literally by Proxy and checked in onTransact; all copies must
         * stay equal or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "ai.nreal.nebula.service.ILaunchListener";
        /**
         * Codes 1 to 7. onTransact relies on them forming one contiguous range for its token
         * check, and Proxy and Stub must agree on each number.
         */
        static final int TRANSACTION_onActivityLaunched = 1;
        static final int TRANSACTION_onActivityLaunchFailed = 2;
        static final int TRANSACTION_onActivityClosed = 3;
        static final int TRANSACTION_onSizeChanged = 4;
        static final int TRANSACTION_onImageUpdate = 5;
        static final int TRANSACTION_onAppLaunched = 6;
        static final int TRANSACTION_onAppClosed = 7;

        /**
         * Registers this object under the descriptor, so queryLocalInterface in the same process
         * returns it directly.
         */
        public Stub() {
            this.attachInterface(this, "ai.nreal.nebula.service.ILaunchListener");
        }

        public static ILaunchListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("ai.nreal.nebula.service.ILaunchListener");
                // In the same process the local object is returned and calls skip parceling.
                // Otherwise a Proxy wraps the binder. A null binder gives null.
                return iin != null && iin instanceof ILaunchListener ? (ILaunchListener) iin : new ILaunchListener.Stub.Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            // Stub is itself the binder, unlike Proxy, which returns the remote one.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "ai.nreal.nebula.service.ILaunchListener";
            // Only the seven interface codes carry a token; INTERFACE_TRANSACTION and unknown
            // codes are not checked here. enforceInterface throws SecurityException when the token
            // does not match.
            if (code >= TRANSACTION_onActivityLaunched && code <= TRANSACTION_onAppClosed) {
                data.enforceInterface(descriptor);
            }

            switch (code) {
                // Replies with the descriptor so callers can identify the interface.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_onActivityLaunched:
                    // Java evaluates arguments left to right, so the reads happen in the order
                    // Proxy wrote them: id, presence flag, optional component, width, height, main
                    // flag. The component is read only when the flag is nonzero.
                    this.onActivityLaunched(data.readInt(), data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) :null, data.readInt(), data.readInt(), data.readInt() != 0);
                    // Marks the call as successful, so Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onActivityLaunchFailed:
                    this.onActivityLaunchFailed(data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onActivityClosed:
                    this.onActivityClosed(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onSizeChanged:
                    this.onSizeChanged(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onImageUpdate:
                    // The buffer, like the component above, travels after a 1/0 presence flag; a 0
                    // delivers null to onImageUpdate.
                    this.onImageUpdate(data.readInt(), data.readInt() != 0 ? HardwareBuffer.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAppLaunched:
                    // Strings are written and read directly; writeString carries null itself, so
                    // no flag is needed.
                    this.onAppLaunched(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onAppClosed:
                    this.onAppClosed(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's own handling, which covers its standard codes
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sets a process-wide fallback once. A null argument returns false and leaves it unset,
         * and any call after one has succeeded throws. Proxy uses the fallback only when transact
         * returns false.
         */
        public static boolean setDefaultImpl(ILaunchListener impl) {
            if (Stub.Proxy.sDefaultImpl == null) {
                if (impl != null) {
                    Stub.Proxy.sDefaultImpl = impl;
                    return true;
                } else {
                    return false;
                }
            } else {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
        }

        /**
         * Returns null until setDefaultImpl succeeds.
         */
        public static ILaunchListener getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        /**
         * Client-side wrapper around a remote binder; each call blocks until the other side's
         * onTransact returns.
         */
        private static class Proxy implements ILaunchListener {
            private IBinder mRemote;
            /**
             * Shared by all Proxy instances; set through Stub.setDefaultImpl.
             */
            public static ILaunchListener sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return  "ai.nreal.nebula.service.ILaunchListener";
            }

            @Override
            public void onActivityLaunched(int displayId, ComponentName componentName, int width, int height, boolean isMainComponent) throws RemoteException {
                // Both parcels come from the pool and are returned in finally, whether the call
                // succeeds, falls back or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("ai.nreal.nebula.service.ILaunchListener");
                    _data.writeInt(displayId);
                    // Presence flag 1 then the component, or 0 alone for null; Stub's read side
                    // mirrors this. Example: id 5, a component, 1920x1080, main gives token, 5, 1,
                    // component, 1920, 1080, 1.
                    if (componentName != null) {
                        _data.writeInt(1);
                        componentName.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(isMainComponent ?  1 : 0);
                    // Flags 0 makes a two-way call. transact returns false when the receiver did
                    // not handle the code; then, if a fallback is installed, the call is repeated
                    // on it locally and the reply is not read.
                    boolean _status = this.mRemote.transact(ILaunchListener.Stub.TRANSACTION_onActivityLaunched, _data, _reply, 0);
                    if (!_status && ILaunchListener.Stub.getDefaultImpl() != null) {
                        ILaunchListener.Stub.getDefaultImpl().onActivityLaunched(displayId, componentName, width, height, isMainComponent);
                        return;
                    }

                    // Rethrows an exception the remote side wrote into the reply; returns normally
                    // after writeNoException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onActivityLaunchFailed(ComponentName componentName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("ai.nreal.nebula.service.ILaunchListener");
                    if (componentName != null) {
                        _data.writeInt(1);
                        componentName.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Same fallback rule as onActivityLaunched: a false status with a fallback
                    // present reroutes the call locally.
                    boolean _status = this.mRemote.transact(ILaunchListener.Stub.TRANSACTION_onActivityLaunchFailed, _data, _reply, 0);
                    if (!_status && ILaunchListener.Stub.getDefaultImpl() != null) {
                        ILaunchListener.Stub.getDefaultImpl().onActivityLaunchFailed(componentName);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onActivityClosed(int displayId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("ai.nreal.nebula.service.ILaunchListener");
                    _data.writeInt(displayId);
                    boolean _status = this.mRemote.transact(ILaunchListener.Stub.TRANSACTION_onActivityClosed, _data, _reply, 0);
                    if (!_status && ILaunchListener.Stub.getDefaultImpl() != null) {
                        ILaunchListener.Stub.getDefaultImpl().onActivityClosed(displayId);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onSizeChanged(int displayId, int width, int height, int angle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("ai.nreal.nebula.service.ILaunchListener");
                    _data.writeInt(displayId);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(angle);
                    // Four ints in the order displayId, width, height, angle, matching the four
                    // readInt calls in Stub.
                    boolean _status = this.mRemote.transact(ILaunchListener.Stub.TRANSACTION_onSizeChanged, _data, _reply, 0);
                    if (!_status && ILaunchListener.Stub.getDefaultImpl() != null) {
                        ILaunchListener.Stub.getDefaultImpl().onSizeChanged(displayId, width, height, angle);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onImageUpdate(int displayId, HardwareBuffer image) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("ai.nreal.nebula.service.ILaunchListener");
                    _data.writeInt(displayId);
                    // The buffer is flattened into the parcel only when non-null, after a 1 flag;
                    // null sends a 0 flag alone.
                    if (image != null) {
                        _data.writeInt(1);
                        image.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = this.mRemote.transact(ILaunchListener.Stub.TRANSACTION_onImageUpdate, _data, _reply, 0);
                    if (!_status && ILaunchListener.Stub.getDefaultImpl() != null) {
                        ILaunchListener.Stub.getDefaultImpl().onImageUpdate(displayId, image);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void onAppLaunched(String app) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("ai.nreal.nebula.service.ILaunchListener");
                    // writeString accepts null, so a null package name reaches the receiver as
                    // null.
                    _data.writeString(app);
                    boolean _status = this.mRemote.transact(ILaunchListener.Stub.TRANSACTION_onAppLaunched, _data, _reply, 0);
                    if (!_status && ILaunchListener.Stub.getDefaultImpl() != null) {
                        ILaunchListener.Stub.getDefaultImpl().onAppLaunched(app);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAppClosed(String app) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("ai.nreal.nebula.service.ILaunchListener");
                    _data.writeString(app);
                    // As with every method here, the fallback is reached only when the receiver
                    // reports the code as unhandled; remote exceptions still surface through
                    // readException.
                    boolean _status = this.mRemote.transact(ILaunchListener.Stub.TRANSACTION_onAppClosed, _data, _reply, 0);
                    if (!_status && ILaunchListener.Stub.getDefaultImpl() != null) {
                        ILaunchListener.Stub.getDefaultImpl().onAppClosed(app);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
