/*
 * Callbacks run on GLProducerThread's own thread: initGL once, draw in a loop, then destroyGL
 * once.
 */
package ai.nreal.chromiumdisplay;

public interface GLProducerRenderDelegate {
    void initGL();
    void draw();
    void destroyGL();
}
