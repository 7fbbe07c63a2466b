/*
 * Callbacks at the start and end of a draw, and a pose preparation step tied to a texture target.
 */
package ai.nreal.webframe;

public interface IDrawListener {
    void onDrawBegin(long timeNanos);
    void onDrawEnd(long timeNanos);
    void onPreparePose(long timeNanos, int textureTarget);
}
