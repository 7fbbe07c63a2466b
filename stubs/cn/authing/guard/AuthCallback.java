// Stand-in for the Authing Guard sign-in library: the answer to a call, as a code (200 on success), a message and data.
package cn.authing.guard;

public interface AuthCallback<T> {
    void call(int code, String message, T data);
}
