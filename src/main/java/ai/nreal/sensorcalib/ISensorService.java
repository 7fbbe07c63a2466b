/*
 * Defines the cross-process interface of the bias service: getSensorBias returns the saved
 * estimate as a string and requestListener hands over an ISensorListener callback. Stub receives
 * calls, checks the interface token, reads the arguments from the Parcel, calls the implementation
 * and writes the result and a no-error marker into the reply. asInterface returns the object
 * itself for a same-process caller and otherwise wraps the IBinder in Proxy, whose methods write
 * the token and arguments, send a blocking transaction and read the result back. A process-wide
 * fallback can be installed once and is used only when the receiver does not handle a code;
 * Default returns null and ignores listeners.
 */
package ai.nreal.sensorcalib;

public interface ISensorService extends android.os.IInterface {
    abstract class Stub extends android.os.Binder implements ai.nreal.sensorcalib.ISensorService {
        private static final String DESCRIPTOR = "ai.nreal.sensorcalib.ISensorService";
        /**
         * Codes follow declaration order, getSensorBias first and requestListener second; Proxy
         * and onTransact must agree on them or a call reaches the wrong method.
         */
        static final int TRANSACTION_getSensorBias = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_requestListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Lets queryLocalInterface return this object, which is how asInterface tells a
            // same-process caller from a remote one.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ai.nreal.sensorcalib.ISensorService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ai.nreal.sensorcalib.ISensorService))) {
                return ((ai.nreal.sensorcalib.ISensorService) iin);
            }
            // A new Proxy is created on each call for a binder from another process.
            return new ai.nreal.sensorcalib.ISensorService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getSensorBias: {
                    // Throws SecurityException if the caller's token names another interface,
                    // before any argument is read.
                    data.enforceInterface(descriptor);
                    java.lang.String _result = this.getSensorBias();
                    reply.writeNoException();
                    // A null result, when no bias file exists, travels as null and Proxy reads it
                    // back as null.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_requestListener: {
                    data.enforceInterface(descriptor);
                    ai.nreal.sensorcalib.ISensorListener _arg0;
                    // Yields the listener object itself for a same-process client, a Proxy for a
                    // remote one, or null when the client sent no binder.
                    _arg0 = ai.nreal.sensorcalib.ISensorListener.Stub.asInterface(data.readStrongBinder());
                    this.requestListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ai.nreal.sensorcalib.ISensorService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public java.lang.String getSensorBias() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Blocks until the receiver replies; false means the receiver did not handle
                    // the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSensorBias, _data, _reply, 0);
                    if ((!_status && (getDefaultImpl() != null))) {
                        return getDefaultImpl().getSensorBias();
                    }
                    // Rethrows any exception the receiver reported before the result is read, so a
                    // failed call never returns a value.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Parcels are recycled on every path, including the fallback return.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void requestListener(ai.nreal.sensorcalib.ISensorListener listener) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener goes out as a null binder, which the receiver turns back
                    // into null.
                    _data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_requestListener, _data, _reply, 0);
                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().requestListener(listener);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static ai.nreal.sensorcalib.ISensorService sDefaultImpl;
        }

        public static boolean setDefaultImpl(ai.nreal.sensorcalib.ISensorService impl) {
            // Once a non-null fallback is installed, any further call throws, even with null; null
            // before that just returns false.
            if (ai.nreal.sensorcalib.ISensorService.Stub.Proxy.sDefaultImpl != null) {
                throw new java.lang.IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                ai.nreal.sensorcalib.ISensorService.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ai.nreal.sensorcalib.ISensorService getDefaultImpl() {
            return ai.nreal.sensorcalib.ISensorService.Stub.Proxy.sDefaultImpl;
        }
    }

    public java.lang.String getSensorBias() throws android.os.RemoteException;

    public void requestListener(final ai.nreal.sensorcalib.ISensorListener listener) throws android.os.RemoteException;

    /**
     * Returns null for the bias and ignores listeners, and has no binder.
     */
    class Default implements ai.nreal.sensorcalib.ISensorService {
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public java.lang.String getSensorBias() throws android.os.RemoteException {
            return null;
        }

        @Override
        public void requestListener(ai.nreal.sensorcalib.ISensorListener listener) throws android.os.RemoteException {
        }
    }
}
