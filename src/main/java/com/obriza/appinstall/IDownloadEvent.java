/*
 * Callbacks ApkManager uses for progress, status events and successful downloads.
 */
package com.obriza.appinstall;

public interface IDownloadEvent {
    void UpdateProcess(float process);
    void OnEvent(String status, String reason);
    void OnSuccess(String apkUrl);
}
