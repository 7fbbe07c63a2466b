/*
 * Callback pair reporting a final success flag and an integer progress value.
 */
package ai.nreal.glasses.control;

public interface otacb {
    public void onResult(boolean success);
    public void onProgress(int progress);
}
