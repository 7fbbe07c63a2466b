/*
 * Immutable pair of flags, made through the nested Builder, that GlassesManager reads for two
 * choices: whether to start the SDK by itself after a successful OTA check, and whether to forward
 * activity pause and resume to the SDK. Both flags default to true, and each builder setter logs
 * its argument and returns the builder for chaining.
 */
package com.beltetec.nebula.controlmanager;

import com.beltetec.logcontrol.LogControl;

public class GlassesConfig {
    private final boolean autoOtaFinishStartSDK, autoPauseResume;

    public GlassesConfig(Builder builder) {
        autoOtaFinishStartSDK = builder.autoOtaFinishStartSDK;
        autoPauseResume = builder.autoPauseResume;
    }

    public boolean isAutoOtaFinishStartSDK() {
        return autoOtaFinishStartSDK;
    }


    public boolean isAutoPauseResume() {
        return autoPauseResume;
    }

    /**
     * Builder class for {@link GlassesConfig}.
     */
    public static class Builder {
        private boolean autoOtaFinishStartSDK = true;
        private boolean autoPauseResume = true;

        /**
         * 默认true
         * ota 升级完成后，ControlManager自动启动 NRSDK
         */
        public Builder autoOtaFinishStartSDK(boolean result) {
            LogControl.d("result = " + result);
            autoOtaFinishStartSDK = result;
            return this;
        }

        /**
         * 默认 true
         * 是否需要ControlManager 自动监听前后台进行sdk的操作，默认true.
         */
        public Builder autoPauseResume(boolean result) {
            LogControl.d("result = " + result);
            autoPauseResume = result;
            return this;
        }

        /**
         * The config copies the builder's values when built, so later setter calls on the same
         * builder leave an already built config unchanged.
         */
        public GlassesConfig build() {
            return new GlassesConfig(this);
        }
    }
}
