/*
 * Receives an upload's status code, identifier and error message.
 */
package ai.nreal.nebula.logCenter;

public interface UploadCallback {
    void onUploadResult(int statusCode, String uuid, String errorMessage);
}
