package com.beltetec.logcontrol;

import android.util.Log;

/**
 * The glasses modules' log: each call logs its arguments, joined by spaces, under the calling
 * class's name, after the calling method's name (a call with no arguments logs only that).
 */
public final class LogControl {

    private LogControl() {
    }

    public static void d(Object... args) {
        StackTraceElement caller = caller();
        Log.d(tag(caller), message(caller, args));
    }

    public static void e(Object... args) {
        StackTraceElement caller = caller();
        Log.e(tag(caller), message(caller, args));
    }

    private static StackTraceElement caller() {
        // The runtime's own frames come first, then this class's frames, then their caller.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        boolean inside = false;
        for (StackTraceElement frame : stack) {
            boolean ours = LogControl.class.getName().equals(frame.getClassName());
            if (inside && !ours) {
                return frame;
            }
            inside |= ours;
        }
        return null;
    }

    private static String tag(StackTraceElement caller) {
        if (caller == null) {
            return "LogControl";
        }
        String name = caller.getClassName();
        name = name.substring(name.lastIndexOf('.') + 1);
        int inner = name.indexOf('$');
        return inner > 0 ? name.substring(0, inner) : name;
    }

    private static String message(StackTraceElement caller, Object... args) {
        StringBuilder sb = new StringBuilder(caller == null ? "" : caller.getMethodName());
        if (args != null) {
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
        }
        return sb.toString();
    }
}
