/*
 * Binder interface that a log client uses to call the dump service in another process. Stub is the
 * server side: a service subclasses it, and onTransact unpacks each numbered call from a Parcel
 * and invokes the matching method. asInterface gives callers either the local Stub itself, when it
 * lives in the same process, or a Proxy. The Proxy writes the arguments into a Parcel, calls
 * transact, and reads the reply. For every method, the order in which Proxy writes arguments must
 * match the order in which onTransact reads them. A default implementation can be registered once
 * per process and is used when transact reports a call unhandled.
 */
package ai.nreal.dump.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDumpInterface extends IInterface {
    void logTest(String msg) throws RemoteException;

    /**
     * LogDumpService acts on type 2 (event), 3 (crash) and 5 (error); any other type only triggers
     * its flush.
     */
    void logDump(int type, String msg) throws RemoteException;

    void UpdateOriginalFile() throws RemoteException;

    String prepareZipFile(String prev, String next, String extraInfo) throws RemoteException;

    void writeOption(String option, String name, String value) throws RemoteException;

    String readOption(String option, String name, String defaultValue) throws RemoteException;

    public static abstract class Stub extends Binder implements IDumpInterface {
        /**
         * Proxy writes this as the interface token and onTransact checks it, so both sides must
         * use exactly the same string.
         */
        private static final String DESCRIPTOR = "ai.nreal.dump.service.IDumpInterface";

        /**
         * Proxy and onTransact must use the same number for each method; if one side is
         * renumbered, calls are dispatched to the wrong method.
         */
        final static int TRANSACTION_logTest = 1;

        final static int TRANSACTION_logDump = 2;

        final static int TRANSACTION_UpdateOriginalFile = 3;

        final static int TRANSACTION_prepareZipFile = 4;

        final static int TRANSACTION_writeOption = 5;

        final static int TRANSACTION_readOption = 6;



        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it within the same process.
            this.attachInterface(this, DESCRIPTOR);

        }

        public static IDumpInterface asInterface(android.os.IBinder obj) {
            // A null binder, for example before a connection exists, maps to a null interface.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from this process returns the Stub itself, so calls are direct Java calls
            // with no parceling; otherwise a new Proxy wraps the remote binder on each call.
            if (((iin != null) && (iin instanceof IDumpInterface))) {
                return ((IDumpInterface) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // The Binder framework's own descriptor query is answered with DESCRIPTOR.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_logTest: {
                    // enforceInterface throws SecurityException if the caller's token is not
                    // DESCRIPTOR, so a mismatched client is rejected before any arguments are
                    // read.
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.logTest(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logDump: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    int _arg1;
                    // The int is read before the string because Proxy.logDump writes type first;
                    // swapping these reads would misparse the parcel.
                    _arg1 = data.readInt();
                    _arg0 = data.readString();
                    this.logDump(_arg1, _arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_UpdateOriginalFile: {
                    data.enforceInterface(descriptor);
                    this.UpdateOriginalFile();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_prepareZipFile: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    String _result = this.prepareZipFile(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // Written after writeNoException because Proxy calls readException and only
                    // then readString.
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_writeOption:{
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    this.writeOption(_arg0,_arg1,_arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_readOption:{
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    String _result = this.readOption(_arg0,_arg1,_arg2);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    // Unknown codes fall through to Binder's default handling, which reports them
                    // as not handled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation that marshals each call over the remote binder it wraps.
         */
        private static class Proxy implements IDumpInterface {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void logTest(String msg) throws android.os.RemoteException {
                // Both parcels come from a pool and are recycled in finally, even when transact
                // throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    // Flags 0 makes this a two-way call: the caller blocks until the service has
                    // run logTest and replied.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logTest, _data, _reply, 0);
                    // transact returns false when the remote did not handle the code; the
                    // registered default then takes over. With no default set, execution falls
                    // through to readException on the empty reply.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logTest(msg);
                        return;
                    }
                    // Rethrows any exception the service wrote into the reply; after a normal
                    // return this reads the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logDump(int type, String msg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeString(msg);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logDump, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logDump(type, msg);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void UpdateOriginalFile() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    boolean _status = mRemote.transact(Stub.TRANSACTION_UpdateOriginalFile, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().UpdateOriginalFile();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String prepareZipFile(String  ParaPrev, String  ParaNext, String  ParaExtra) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ParaPrev);
                    _data.writeString(ParaNext);
                    _data.writeString(ParaExtra);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_prepareZipFile, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        // The default's result is returned directly, and finally still recycles
                        // both parcels.
                        return getDefaultImpl().prepareZipFile(ParaPrev,ParaNext,ParaExtra);
                    }
                    _reply.readException();
                    // The result is read only after readException, matching the order onTransact
                    // writes them.
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void writeOption(String option, String name, String value) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(option);
                    _data.writeString(name);
                    _data.writeString(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_writeOption, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().writeOption(option,name,value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String readOption(String option, String name, String defaultValue) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(option);
                    _data.writeString(name);
                    _data.writeString(defaultValue);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_readOption, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().readOption(option,name,defaultValue);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Static, so a single default serves every Proxy in the process.
             */
            public static IDumpInterface sDefaultImpl;
        }

        /**
         * The first non-null impl is stored for good: a later call throws, and a null impl returns
         * false without storing anything.
         */
        public static boolean setDefaultImpl(IDumpInterface impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IDumpInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

    }

    // No-op implementation
    class Default implements IDumpInterface {
        @Override
        public void UpdateOriginalFile() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void logDump(int type, String msg) throws RemoteException {
        }

        @Override
        public void logTest(String msg) throws RemoteException {
        }

        @Override
        public String prepareZipFile(String prev, String next, String extraInfo) throws RemoteException {
            return null;
        }

        @Override
        public String readOption(String option, String name, String defaultValue) throws RemoteException {
            // Returns null whatever defaultValue is passed.
            return null;
        }

        @Override
        public void writeOption(String option, String name, String value) throws RemoteException {
        }
    }

}
