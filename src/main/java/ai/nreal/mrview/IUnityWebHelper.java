/*
 * Operations that AppManager delegates for placing web view containers and models. attrs follow
 * ViewAttrs.toArray, transform follows Transform.toArray, and results return through listeners.
 */
package ai.nreal.mrview;

import ai.nreal.webframe.NRWebViewContainer;

public interface IUnityWebHelper {
    void openView(NRWebViewContainer master, String url, float[] attrs, AppManager.IUnityWebCreateListener createListener);
    void changeView(NRWebViewContainer master, NRWebViewContainer slave, float[] attrs);
    void closeView(NRWebViewContainer container);
    void loadModel(NRWebViewContainer container,String url, float[] transform,
                   AppManager.IUnityWebModelListener modelListener);
    void unloadModel(int id);
}
