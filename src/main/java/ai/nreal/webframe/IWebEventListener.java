/*
 * Reports page loading progress, icon and title, custom view toggles, payment requests and
 * immersive session start and end to the host. Every callback except the last four carries the
 * page URL.
 */
package ai.nreal.webframe;

import android.graphics.Bitmap;

public interface IWebEventListener {
    void onPageStarted(String url);
    void onPageFinished(String url);
    void onProgressChanged(String url, int newProgress);
    void onReceivedIcon(String url, Bitmap bitmap);
    void onReceivedTitle(String url, String title);
    void onCustomViewChanged(boolean open);
    void onPaymentRequest(String data);
    void onImmersiveSessionStart();
    void onImmersiveSessionEnd();
}
