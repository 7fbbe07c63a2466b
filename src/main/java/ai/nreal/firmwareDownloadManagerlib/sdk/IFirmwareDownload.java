/*
 * Contract for a firmware downloader: set host URL and user id, start the download, read the
 * firmware directory, and run a hook after OTA finishes.
 */
package ai.nreal.firmwareDownloadManagerlib.sdk;

public interface IFirmwareDownload {

    /**
     * 启动固件下载。
     *
     * @return 是否启动固件下载
     */
    boolean start();

    /**
     * 获取固件目录
     */
    String getFirmwarePath();


    /**
     * 获取固件版本号，已废弃
     */
    @Deprecated
    String getFirmwareVersion();

    /**
     * 设置host url
     */
    void setHostUrl(String hosturl);

    /**
     * 设置用户唯一id
     */
    void setUUid(String uuid);

    /**
     * OTA侧流程结束后调用
     */
    void handleEventOnceOtaReady();
}
