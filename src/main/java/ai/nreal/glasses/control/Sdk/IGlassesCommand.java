/*
 * Defines the glasses service's command interface over binder, with Stub on the service side and
 * Proxy on the caller side. asInterface returns the object itself when the binder is local and
 * otherwise wraps it in a Proxy. Proxy writes the interface token and the arguments into a Parcel,
 * transacts with the method's code, then reads back any remote exception and the result.
 * Stub.onTransact reverses this: it checks the token, reads the arguments in the same order, calls
 * the implementation and writes the reply. Both sides must agree on the descriptor, the codes and
 * the argument order.
 */
package ai.nreal.glasses.control.Sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The glasses service's commands (binder interface): a command by id with its JSON argument, the
 * firmware check and update, the SDK's start and the event listener's registration.
 */
public interface IGlassesCommand extends IInterface {
    String command_exec(int cmdId, String json) throws RemoteException;

    boolean need_ota(String version) throws RemoteException;

    void glasses_do_ota(String url) throws RemoteException;

    void start_sdk() throws RemoteException;

    void registerReceiveListener(IGlassesEvent listener) throws RemoteException;

    void unregisterReceiveListener(IGlassesEvent listener) throws RemoteException;

    public static abstract class Stub extends Binder implements IGlassesCommand {
        /**
         * The token written first in every request and checked by enforceInterface; a request
         * carrying another token is refused.
         */
        private static final String DESCRIPTOR = "ai.nreal.glasses.control.Sdk.IGlassesCommand";

        /**
         * Codes are positional: Stub and Proxy must map each number to the same method, or a call
         * runs the wrong method.
         */
        final static int TRANSACTION_command_exec = 1;
        final static int TRANSACTION_need_ota = 2;
        final static int TRANSACTION_glasses_do_ota = 3;
        final static int TRANSACTION_start_sdk = 4;
        final static int TRANSACTION_registerReceiveListener = 5;
        final static int TRANSACTION_unregisterReceiveListener = 6;

        /**
         * attachInterface makes queryLocalInterface on this binder return this object, so callers
         * in the same process skip parceling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A local Stub is returned as is. Any other binder is wrapped in
         * a Proxy.
         */
        public static IGlassesCommand asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IGlassesCommand) {
                return (IGlassesCommand) iin;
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
                // The framework's query for the interface name; it is answered without reading or
                // checking the request.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_command_exec: {
                    // enforceInterface rejects a request whose token differs. cmdId and json are
                    // then read in the order Proxy.command_exec wrote them.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    String _result = this.command_exec(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_need_ota: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.need_ota(data.readString());
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0; Proxy.need_ota reads any non-zero
                    // value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_glasses_do_ota:
                    data.enforceInterface(DESCRIPTOR);
                    this.glasses_do_ota(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_start_sdk:
                    data.enforceInterface(DESCRIPTOR);
                    this.start_sdk();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerReceiveListener:
                    data.enforceInterface(DESCRIPTOR);
                    // A listener binder from another process becomes an IGlassesEvent proxy, and a
                    // null binder becomes a null listener.
                    this.registerReceiveListener(IGlassesEvent.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterReceiveListener:
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterReceiveListener(IGlassesEvent.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                // Unknown codes fall through to Binder's own handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Caller side of the interface. Flags 0 make each transact synchronous, so every method
         * waits until the service has replied.
         */
        private static class Proxy implements IGlassesCommand {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Always recycles data. On success the reply is returned unread past its exception
             * header, and the caller must recycle it. When transact or readException throws, the
             * reply is recycled here first. readException rethrows an exception the service wrote
             * instead of writeNoException.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            @Override
            public String command_exec(int cmdId, String json) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(cmdId);
                data.writeString(json);
                Parcel reply = call(TRANSACTION_command_exec, data);
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public boolean need_ota(String version) throws RemoteException {
                Parcel data = obtain();
                data.writeString(version);
                Parcel reply = call(TRANSACTION_need_ota, data);
                // Mirrors Stub's writeInt of 1 or 0.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void glasses_do_ota(String url) throws RemoteException {
                Parcel data = obtain();
                data.writeString(url);
                call(TRANSACTION_glasses_do_ota, data).recycle();
            }

            @Override
            public void start_sdk() throws RemoteException {
                call(TRANSACTION_start_sdk, obtain()).recycle();
            }

            @Override
            public void registerReceiveListener(IGlassesEvent listener) throws RemoteException {
                Parcel data = obtain();
                // A null listener is sent as a null binder, which Stub.asInterface turns back into
                // null.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_registerReceiveListener, data).recycle();
            }

            @Override
            public void unregisterReceiveListener(IGlassesEvent listener) throws RemoteException {
                Parcel data = obtain();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_unregisterReceiveListener, data).recycle();
            }
        }
    }
}
