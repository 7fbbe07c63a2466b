// Stand-in for a carrier's one-tap login library: receives an authentication's result as JSON text.
package cn.com.chinatelecom.account.api;

public interface ResultListener {
    void onResult(String result);
}
