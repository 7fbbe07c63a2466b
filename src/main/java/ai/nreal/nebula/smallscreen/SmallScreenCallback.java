/*
 * Reports whether switching to the small window on the glasses succeeded or failed.
 */
package ai.nreal.nebula.smallscreen;

public interface SmallScreenCallback {

    void toSmallScreenSuccess();

    void toSmallScreenFailure();

}
