/*
 * Binder interface that carries analytics calls from one process to another. A caller gets an
 * IAnalyticsService from asInterface: that is the local object when the binder lives in this
 * process, or else a Proxy that writes each call into a Parcel and sends it under a transaction
 * number. On the receiving side, Stub.onTransact checks the interface token, reads the arguments
 * back in the order they were written, and calls the matching abstract method, which a subclass of
 * Stub implements. Both ends must agree on each method's number and argument order. A process-wide
 * default implementation can take over calls whose transaction the remote side does not handle.
 */
package ai.nreal.analytics.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Each method returns void yet blocks the caller. The Proxy passes flags 0 to transact, so the
 * caller waits until the remote method has run, and an exception the remote side reports comes
 * back through readException.
 */
public interface IAnalyticsService extends IInterface {
    void logEvent(String event) throws RemoteException;

    void logEventWithValue(String event, String params) throws RemoteException;

    /**
     * The Map is raw. It is sent with Parcel.writeMap and arrives as a HashMap read with the
     * Stub's class loader, so its keys and values must be types a Parcel can write.
     */
    void logEventWithMap(String event, Map params) throws RemoteException;

    /**
     * params may be null; a leading int (1 or 0) tells the receiver whether a Bundle follows.
     */
    void logEventWithBundle(String event, Bundle params) throws RemoteException;

    /**
     * The typed third argument is written after the two strings; a boolean travels as the int 1 or
     * 0.
     */
    void logEventWithBoolean(String event, String params, boolean value) throws RemoteException;

    void logEventWithInt(String event, String params, int value) throws RemoteException;

    /**
     * The double is written and read with writeDouble and readDouble, so its full precision is
     * kept.
     */
    void logEventWithDouble(String event, String params, double value) throws RemoteException;

    void logEventWithString(String event, String params, String value) throws RemoteException;

    void resetAnalyticsData() throws RemoteException;

    /**
     * The flag travels as an int, non-zero meaning true.
     */
    void setAnalyticsCollectionEnabled(boolean b) throws RemoteException;

    void setUserId(String id) throws RemoteException;

    void setUserProperty(String name, String value) throws RemoteException;

    /**
     * Receiving side. A service subclasses Stub and implements the twelve methods; because Stub
     * extends Binder, the object itself can be handed out as the IBinder that callers pass to
     * asInterface.
     */
    public static abstract class Stub extends Binder implements IAnalyticsService {
        /**
         * Interface token written first in every request and checked by enforceInterface on
         * receipt. A mismatch between the two ends makes the call fail with an exception.
         */
        private static final String DESCRIPTOR = "ai.nreal.analytics.service.IAnalyticsService";

        /**
         * Transaction codes 1 to 12 name the methods. Proxy and onTransact must use the same
         * number for the same method, or a call runs the wrong method with misread arguments.
         */
        final static int TRANSACTION_logEvent = 1;

        final static int TRANSACTION_logEventWithValue = 2;

        final static int TRANSACTION_logEventWithMap = 3;

        final static int TRANSACTION_logEventWithBundle = 4;

        final static int TRANSACTION_logEventWithBoolean = 5;

        final static int TRANSACTION_logEventWithInt = 6;

        final static int TRANSACTION_logEventWithDouble = 7;

        final static int TRANSACTION_logEventWithString = 8;

        final static int TRANSACTION_resetAnalyticsData = 9;

        final static int TRANSACTION_setAnalyticsCollectionEnabled = 10;

        final static int TRANSACTION_setUserId = 11;

        final static int TRANSACTION_setUserProperty = 12;


        public Stub() {
            // attachInterface lets queryLocalInterface return this object for DESCRIPTOR, which is
            // what lets asInterface skip the Proxy within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself when the binder belongs to this
         * process, so no parceling happens. Otherwise it builds a new Proxy on each call; for
         * example, a binder for a service in another process always yields a Proxy.
         */
        public static IAnalyticsService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check makes sure a local object registered under the same descriptor
            // really has this type before it is cast.
            if (((iin != null) && (iin instanceof IAnalyticsService))) {
                return ((IAnalyticsService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder, whereas Proxy returns the remote one.
            return this;
        }

        /**
         * Runs in the receiving process for each incoming call. Every case reads its arguments in
         * exactly the order the matching Proxy method wrote them; a single read out of order would
         * shift every later value. writeNoException marks success, so the caller's readException
         * returns normally.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            // The class loader is used only by readHashMap, to rebuild the map's values.
            ClassLoader cl = this.getClass().getClassLoader();
            switch (code) {
                // A query for the descriptor is answered without enforceInterface, because it
                // carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_logEvent: {
                    // Consumes the token the Proxy wrote first, and throws if it is not
                    // DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    this.logEvent(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logEventWithValue: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.logEventWithValue(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logEventWithMap: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    Map _arg1;
                    // The result is a HashMap, whatever Map type the caller passed.
                    _arg1 = data.readHashMap(cl);
                    this.logEventWithMap(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logEventWithBundle: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    Bundle _arg1;
                    // The int written by the Proxy decides whether a Bundle follows; 0 means the
                    // method receives null.
                    if ((0 != data.readInt())) {
                        _arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.logEventWithBundle(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logEventWithBoolean: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    boolean _arg2;
                    // Any non-zero int counts as true; the Proxy writes only 1 or 0.
                    _arg2 = (0 != data.readInt());
                    this.logEventWithBoolean(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logEventWithInt: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    int _arg2;
                    _arg2 = data.readInt();
                    this.logEventWithInt(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logEventWithDouble: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    double _arg2;
                    _arg2 = data.readDouble();
                    this.logEventWithDouble(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_logEventWithString: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    this.logEventWithString(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // No arguments: the parcel holds only the token.
                case TRANSACTION_resetAnalyticsData: {
                    data.enforceInterface(descriptor);
                    this.resetAnalyticsData();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAnalyticsCollectionEnabled: {
                    data.enforceInterface(descriptor);
                    boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    this.setAnalyticsCollectionEnabled(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setUserId: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    this.setUserId(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setUserProperty: {
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    this.setUserProperty(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // Unknown codes go to Binder.onTransact, which returns false for codes it does not
                // know. The caller's transact then returns false, and the Proxy falls back to the
                // default implementation.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Caller side, used when the service runs in another process. It keeps the remote binder
         * and turns each method into one transact, using a fresh pair of pooled Parcels.
         */
        private static class Proxy implements IAnalyticsService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Not part of the interface; it returns the same descriptor that the Stub enforces.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Writes the token and then the event, and sends code 1. If transact returns false and
             * a default implementation is set, the call is passed to that implementation instead.
             * Otherwise readException rethrows any exception the remote side reported.
             */
            @Override
            public void logEvent(String event) throws android.os.RemoteException {
                // Parcels come from a pool and must be recycled, which the finally block does even
                // when an exception escapes.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(event);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logEvent, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logEvent(event);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logEventWithValue(String event, String params) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(event);
                    _data.writeString(params);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logEventWithValue, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logEventWithValue(event, params);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * writeMap walks the map entries; a value type that Parcel cannot write fails here,
             * before anything is sent.
             */
            @Override
            public void logEventWithMap(String event, Map params) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(event);
                    _data.writeMap(params);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logEventWithMap, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logEventWithMap(event, params);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes 1 followed by the Bundle, or only 0 for null. For example, with null params
             * the parcel holds the token, the event and 0, and the Stub passes null on.
             */
            @Override
            public void logEventWithBundle(String event, Bundle params) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(event);
                    if ((params != null)) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logEventWithBundle, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logEventWithBundle(event, params);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * value becomes 1 or 0, which the Stub turns back into a boolean with a non-zero test.
             */
            @Override
            public void logEventWithBoolean(String event, String params, boolean value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(event);
                    _data.writeString(params);
                    _data.writeInt(value ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logEventWithBoolean, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logEventWithBoolean(event, params, value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * The int is written unchanged after the two strings.
             */
            @Override
            public void logEventWithInt(String event, String params, int value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(event);
                    _data.writeString(params);
                    _data.writeInt(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logEventWithInt, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logEventWithInt(event, params, value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as the int form, with an eight-byte double in the last place.
             */
            @Override
            public void logEventWithDouble(String event, String params, double value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(event);
                    _data.writeString(params);
                    _data.writeDouble(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logEventWithDouble, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logEventWithDouble(event, params, value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Three strings, in the order event, params, value.
             */
            @Override
            public void logEventWithString(String event, String params, String value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(event);
                    _data.writeString(params);
                    _data.writeString(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_logEventWithString, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().logEventWithString(event, params, value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends code 9 with only the token.
             */
            @Override
            public void resetAnalyticsData() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_resetAnalyticsData, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().resetAnalyticsData();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * b is sent as the int 1 or 0.
             */
            @Override
            public void setAnalyticsCollectionEnabled(boolean b) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(b ? 1 : 0);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setAnalyticsCollectionEnabled, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setAnalyticsCollectionEnabled(b);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * id is sent as the only argument, after the token.
             */
            @Override
            public void setUserId(String id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setUserId, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setUserId(id);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * name goes before value; swapping them on either side would swap the property name
             * and its value.
             */
            @Override
            public void setUserProperty(String name, String value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeString(value);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setUserProperty, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().setUserProperty(name, value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Static, so a single fallback serves every Proxy in the process. It stays null until
             * setDefaultImpl succeeds.
             */
            public static IAnalyticsService sDefaultImpl;
        }

        /**
         * Stores the fallback used by each Proxy whose transact returns false. A null impl stores
         * nothing and returns false, so a later call with a real impl still works. Once an impl is
         * stored, any further call throws. For example, setDefaultImpl(a) returns true, and then
         * setDefaultImpl(b) throws IllegalStateException.
         */
        public static boolean setDefaultImpl(IAnalyticsService impl) {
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

        /**
         * Returns null until a non-null impl has been stored.
         */
        public static IAnalyticsService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }
}
