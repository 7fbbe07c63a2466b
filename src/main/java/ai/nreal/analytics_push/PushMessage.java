/*
 * Plain holder of a push message's fields. Each field starts null and changes only through its
 * setter, which checks nothing.
 */
package ai.nreal.analytics_push;

/**
 * One received push message. activity names the class that a tap opens; empty means the app's
 * main screen.
 */
public class PushMessage {
    /**
     * No field is final, so the message can be filled in step by step after construction.
     */
    private String messageId;
    private String title;
    private String text;
    private String channelId;
    private String activity;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }
}
