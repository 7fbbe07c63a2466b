/*
 * Supplies version text, on-demand extra info and an open action.
 */
package ai.nreal.extension.virtualcontroller.debug;

public interface IDebugInfoProvider {
    String getVersion();

    String getExtraInfo();

    void open();
}
