/*
 * Supplies per-eye field of view and eye offsets, time-based head poses, and raw controller bytes.
 */
package ai.nreal.webframe;

public interface IDataSource {
    float[] getEyeFov(int eye);
    float[] getEyePoseFromHead(int eye);
    long getRecommendedTimeNanos();
    float[] getHeadPose(long timeNanos);
    byte[] getControllerData();
}
