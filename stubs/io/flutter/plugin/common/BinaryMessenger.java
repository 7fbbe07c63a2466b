// Stand-in for Flutter's embedding (not served here): the messenger between Dart and Java. It
// keeps each channel's handler by the channel's name, so that the Dart side's part (a test, or the
// start command) can call a method on a channel by name and read what its Result answered, listen
// on an event channel, and read what Java sent to Dart: method invocations and events.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final List<Message> sent = Collections.synchronizedList(new ArrayList<>());
    private volatile Consumer<Message> listener;

    /** One thing that Java sent to Dart. kind: invoke, event, error or endOfStream. */
    public static final class Message {
        public final String channel;
        public final String kind;
        public final String name;
        public final Object value;

        Message(String channel, String kind, String name, Object value) {
            this.channel = channel;
            this.kind = kind;
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return channel + " " + kind + (name == null ? "" : " " + name) + " " + value;
        }
    }

    /** What a Result answered: kind is success, error or notImplemented; null until answered. */
    public static final class Reply implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile Object errorDetails;

        @Override
        public void success(Object result) {
            answer("success", result, null, null, null);
        }

        @Override
        public void error(String code, String message, Object details) {
            answer("error", null, code, message, details);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented", null, null, null, null);
        }

        private synchronized void answer(String kind, Object value, String code, String message, Object details) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.value = value;
            this.errorCode = code;
            this.errorMessage = message;
            this.errorDetails = details;
            this.kind = kind;
        }

        public boolean isDone() {
            return kind != null;
        }

        @Override
        public String toString() {
            if ("error".equals(kind)) return "error " + errorCode + " " + errorMessage + " " + errorDetails;
            return kind + (value == null ? "" : " " + value);
        }
    }

    /** The names of the channels that have a handler now. */
    public TreeSet<String> getChannels() {
        TreeSet<String> names = new TreeSet<>(methodHandlers.keySet());
        names.addAll(streamHandlers.keySet());
        return names;
    }

    /** Dart calls a method: the channel's handler gets it on this thread and answers the reply. */
    public Reply invokeFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart listens on an event channel; what the handler sends is recorded. */
    public boolean listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                record(new Message(channel, "event", null, event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                record(new Message(channel, "error", errorCode, errorMessage + " " + errorDetails));
            }

            @Override
            public void endOfStream() {
                record(new Message(channel, "endOfStream", null, null));
            }
        });
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    /** Everything that Java sent to Dart so far, in order. */
    public List<Message> getSent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** Told of each message as Java sends it. */
    public void setListener(Consumer<Message> listener) {
        this.listener = listener;
    }

    void record(Message message) {
        sent.add(message);
        Consumer<Message> l = listener;
        if (l != null) {
            l.accept(message);
        }
    }

    void invoked(String channel, String method, Object arguments) {
        record(new Message(channel, "invoke", method, arguments));
    }
}
