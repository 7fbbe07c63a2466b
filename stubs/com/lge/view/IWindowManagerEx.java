// Stand-in for LG's framework interface com.lge.view.IWindowManagerEx (LG's window service extension,
// absent on other phones): asInterface answers only a binder that holds this interface, else null.
package com.lge.view;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWindowManagerEx extends IInterface {
    int getSystemBarShownStatebyId(int systemUiVisibilityValue) throws RemoteException;

    int getSystemBarShownState() throws RemoteException;

    int getLGSystemUiVisibility() throws RemoteException;

    boolean getForceLandscapeIME() throws RemoteException;

    void setForceLandscapeIME(boolean isForced) throws RemoteException;

    void setVsyncPhaseOffset(long sf, long arg1, long arg2) throws RemoteException;

    void setVsyncPhaseoffsetDefault() throws RemoteException;

    abstract class Stub extends Binder implements IWindowManagerEx {
        private static final String DESCRIPTOR = "com.lge.view.IWindowManagerEx";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWindowManagerEx asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // An AIDL-generated asInterface wraps a binder that has no local interface in a proxy
            // that calls across processes, but this stub returns null for such a binder.
            return local instanceof IWindowManagerEx ? (IWindowManagerEx) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
