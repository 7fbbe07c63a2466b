/*
 * Defines a single callback, needToStop, that can be called across processes through Binder. Stub
 * is the receiving side: it registers itself under a descriptor string and, in onTransact, checks
 * the caller's interface token before dispatching to the implementation. asInterface hands back
 * the object itself when it lives in the same process and otherwise wraps the IBinder in Proxy,
 * which packs the call into a Parcel, sends it and rethrows any exception the receiver reported. A
 * process-wide fallback can be installed once and is used by Proxy when the receiver does not
 * handle the call; Default does nothing.
 */
package ai.nreal.sensorcalib;

public interface ISensorListener extends android.os.IInterface {
    abstract class Stub extends android.os.Binder implements ai.nreal.sensorcalib.ISensorListener {
        private static final String DESCRIPTOR = "ai.nreal.sensorcalib.ISensorListener";
        /**
         * Code for the only method; Proxy sends it and onTransact matches on it, so both sides
         * must use the same numbering.
         */
        static final int TRANSACTION_needToStop = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Makes queryLocalInterface on this binder return the object itself, which is how
            // asInterface recognizes a same-process caller.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ai.nreal.sensorcalib.ISensorListener asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ai.nreal.sensorcalib.ISensorListener))) {
                return ((ai.nreal.sensorcalib.ISensorListener) iin);
            }
            // A new Proxy is created on each call for a binder from another process.
            return new ai.nreal.sensorcalib.ISensorListener.Stub.Proxy(obj);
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
                    // Answers the standard query for the interface name without checking a token.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_needToStop: {
                    // Throws SecurityException when the parcel's interface token differs, so a
                    // call written for another interface is rejected before needToStop runs.
                    data.enforceInterface(descriptor);
                    this.needToStop();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ai.nreal.sensorcalib.ISensorListener {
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
            public void needToStop() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call; transact returns false when the
                    // receiver does not handle the code, and only then is the fallback used.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_needToStop, _data, _reply, 0);
                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().needToStop();
                        return;
                    }
                    // Rethrows here any exception the receiver wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool on every path, including the early return
                    // above.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static ai.nreal.sensorcalib.ISensorListener sDefaultImpl;
        }

        /**
         * Once a non-null fallback is installed, any further call throws, even with null; passing
         * null before that just returns false.
         */
        public static boolean setDefaultImpl(ai.nreal.sensorcalib.ISensorListener impl) {
            if (ai.nreal.sensorcalib.ISensorListener.Stub.Proxy.sDefaultImpl != null) {
                throw new java.lang.IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                ai.nreal.sensorcalib.ISensorListener.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ai.nreal.sensorcalib.ISensorListener getDefaultImpl() {
            return ai.nreal.sensorcalib.ISensorListener.Stub.Proxy.sDefaultImpl;
        }
    }

    public void needToStop() throws android.os.RemoteException;

    class Default implements ai.nreal.sensorcalib.ISensorListener {
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public void needToStop() throws android.os.RemoteException {
        }
    }
}
