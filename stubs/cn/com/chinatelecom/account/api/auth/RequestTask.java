// Stand-in for a carrier's one-tap login library: runs a TimeoutTask on a background thread, its time limit counting from the start.
package cn.com.chinatelecom.account.api.auth;

final class RequestTask {
    void execute(TimeoutTask task) {
        task.startTimeout();
        new Thread(task::doInBackground, "CtAuthRequest").start();
    }
}
