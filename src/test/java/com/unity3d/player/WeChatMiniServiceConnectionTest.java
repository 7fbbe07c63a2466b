/*
 * The mini-program service runs as a Messenger whose handler keeps a copy of each message and
 * answers to replyTo with what plus 100. Its binder is wrapped, so the connection has to send
 * parcelled messages. After connecting and sending product data, the test expects the hello (what
 * 0, with replyTo) and then the product message (what 3, with four bundle fields), and expects
 * replies 100 and 103 to reach the registered handler proxy.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The mini-program service is another app: here a Messenger reached only through binder calls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeChatMiniServiceConnectionTest {
    @Test
    public void helloAndProductMessagesReachServiceAndRepliesReachHandler() {
        List<Message> received = new ArrayList<>();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original Message once
                // handleMessage returns.
                received.add(Message.obtain(msg));
                try {
                    // Replies are what plus 100, so the hello gives 100 and the product message
                    // 103.
                    msg.replyTo.send(Message.obtain(null, msg.what + 100));
                } catch (RemoteException e) {
                    // A failed reply becomes an AssertionError so that the test fails instead of
                    // losing the reply.
                    throw new AssertionError(e);
                }
            }
        });
        // Another process: its binder holds no local interface, so each message is parcelled.
        IBinder remote = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Each transaction, with its data and reply parcels, is passed unchanged to the
                // real Messenger's binder.
                return service.getBinder().transact(code, data, reply, flags);
            }
        };

        List<Integer> replies = new ArrayList<>();
        List<ComponentName> connected = new ArrayList<>();
        WeChatMiniServiceConnection connection = new WeChatMiniServiceConnection(new WeChatMiniServiceConnection.IServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) { connected.add(name); }
            @Override public void onServiceDisconnected(ComponentName name) { }
        });
        // Only the second argument is kept; the assertions show that it carries each reply's what.
        connection.RegisteHandlerProxy((msg, kind) -> replies.add(kind));
        ComponentName name = new ComponentName("com.example.mini", "com.example.mini.Service");
        // Connecting passes the name to the outer callback and sends the hello carrying the
        // connection's reply Messenger.
        connection.onServiceConnected(name, remote);
        // This sends what 3 with productId, hostAppId, sn and signature in its bundle.
        connection.sendMessageToServer(7, "host-app", "SN123", "sig");
        // A single idle is enough: the service's handler and the replies it posts all run on the
        // main looper until its queue is empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(name), connected);
        assertEquals(2, received.size());
        assertEquals(0, received.get(0).what);
        assertNotNull(received.get(0).replyTo);
        Bundle product = received.get(1).getData();
        assertEquals(3, received.get(1).what);
        assertEquals(7, product.getInt("productId"));
        assertEquals("host-app", product.getString("hostAppId"));
        assertEquals("SN123", product.getString("sn"));
        assertEquals("sig", product.getString("signature"));
        assertEquals(List.of(100, 103), replies);
    }
}
