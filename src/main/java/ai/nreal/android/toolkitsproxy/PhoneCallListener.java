/*
 * Callbacks for the start and end of incoming and outgoing calls and for missed calls, each with
 * the number and timestamps.
 */
package ai.nreal.android.toolkitsproxy;

public interface PhoneCallListener {
    void onIncomingCallStart(String number, long startTime);

    void onIncomingCallEnd(String number, long startTime, long endTime);

    void onOutgoingCallStart(String number, long startTime);

    void onOutgoingCallEnd(String number, long startTime, long endTime);

    void onMissCall(String number, long startTime);
}
