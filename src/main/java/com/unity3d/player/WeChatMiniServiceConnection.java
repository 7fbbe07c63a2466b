/*
 * Sets up two-way Messenger messaging with a bound service. On connection it wraps the service
 * binder as serverMessenger and builds clientMessenger around a main-looper Handler. It then sends
 * message code 0, marks itself bound and notifies the IServiceConnection proxy. Every outgoing
 * message carries clientMessenger as replyTo, so service replies reach that Handler, which passes
 * each reply's what code to the registered IHandler. Either send method works only after
 * onServiceConnected, because serverMessenger is null until then.
 */
package com.unity3d.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class WeChatMiniServiceConnection implements ServiceConnection {
    public interface IServiceConnection {
        void onServiceConnected(ComponentName name, IBinder service);

        void onServiceDisconnected(ComponentName name);
    }

    private IServiceConnection serviceConnectionProxy;
    private Messenger serverMessenger = null;
    private Messenger clientMessenger = null;

    private static final String TAG = "[WeChatMini]";
    /**
     * Set true on connect and false on disconnect.
     */
    private boolean m_IsBindService = false;

    public interface IHandler{
        void handleMessage(Message msg, int kind);
    }

    private IHandler handlerProxy;

    /**
     * Can be registered at any time; replies that arrive before registration are logged and
     * dropped.
     */
    public void RegisteHandlerProxy(IHandler handler){
        handlerProxy = handler;
    }

    public WeChatMiniServiceConnection(IServiceConnection proxy) {
        serviceConnectionProxy = proxy;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "onServiceConnected: " + name);
        // 创建客户端Messenger，创建的时候需要刚才创建的Handler对象作为参数
        clientMessenger = new Messenger(handler);
        serverMessenger = new Messenger(service);
        // 向服务端发送消息
        sendMessageToServer(0);
        m_IsBindService = true;
        // The proxy is told only after the initial message has been sent and the bound flag set.
        IServiceConnection proxy = serviceConnectionProxy;
        if(proxy != null)
            proxy.onServiceConnected(name,service);

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        m_IsBindService = false;
        Log.d(TAG, "onServiceDisconnected");
        IServiceConnection proxy = serviceConnectionProxy;
        if( proxy != null )
            proxy.onServiceDisconnected(name);
    }

    // 参数码，发送消息用 int 作为消息的标识
    public void sendMessageToServer(int msgWhat) {
        // The message is returned to the pool in finally whether the send succeeded or threw. A
        // RemoteException is printed, not rethrown, so the caller cannot tell that the send
        // failed.
        Message msg = Message.obtain(handler, msgWhat);
        msg.setData(new Bundle());
        // 将客户端messenger携带为replyTo参数
        msg.replyTo = clientMessenger;
        try {
            serverMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // 最后回收消息
            msg.recycle();
        }
        Log.d(TAG, String.format("sendMessageToServer %s over!",msgWhat));
    }

    // 参数：
    //  productId 产品Id
    //  hostAppId 主App的 appId
    //  sn 移动端设备的 sn
    //  signature 签名
    public void sendMessageToServer(int productId, String hostAppId, String sn, String signature ) {
        // Sends code 3 with the four values under the keys productId, hostAppId, sn and signature;
        // null strings are stored as null in the Bundle.
        Message msg = Message.obtain(handler, 3);
        Bundle bundle = new Bundle();
        bundle.putInt( "productId", productId);
        bundle.putString( "hostAppId",hostAppId);
        bundle.putString( "sn", sn);
        bundle.putString( "signature", signature);
        msg.setData(bundle);
        msg.replyTo = clientMessenger;
        try {
            serverMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            msg.recycle();
        }
        Log.d(TAG, "sendMessageToServer 3 over!");
    }

    // 回调in main thread
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int retCode = msg.what;
            Log.d(TAG, "java handleMessage: " + retCode);
            // 这里接收服务端的返回值
            if( handlerProxy != null ) {
                handlerProxy.handleMessage(msg, retCode);
            }
        }
    };
}
