// Stand-in for a carrier's one-tap login library: the library keeps its own strings (hosts, messages) hidden; this stand-in holds none of them and answers "" for each key.
package cn.com.chinatelecom.account.api.res;

public final class ResourceStrings {
    public static String get(int key) {
        return "";
    }
}
