// Stand-in for the carrier one-tap login library: the look of its login page (each setting by name) and the views the app adds to it.
package com.netease.nis.quicklogin.helper;

import android.content.Context;
import android.view.View;

import com.netease.nis.quicklogin.listener.CustomViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library lays out its carrier login page from these settings. This stub only keeps each
 * setter's value in settings, under the setter's name without its set prefix, with a later call
 * for the same setting replacing the earlier one, and keeps the added views in customViews. No
 * page is drawn from them, and nothing here ever calls a CustomViewListener.
 */
public class UnifyUiConfig {
    public static class CustomView {
        public final View view;
        public final String id;
        public final int position;
        public final CustomViewListener listener;

        CustomView(View view, String id, int position, CustomViewListener listener) {
            this.view = view;
            this.id = id;
            this.position = position;
            this.listener = listener;
        }
    }

    public final Map<String, Object> settings;
    public final List<CustomView> customViews;

    UnifyUiConfig(Builder builder) {
        settings = new HashMap<>(builder.settings);
        customViews = new ArrayList<>(builder.customViews);
    }

    public static class Builder {
        final Map<String, Object> settings = new HashMap<>();
        final List<CustomView> customViews = new ArrayList<>();

        private Builder set(String name, Object value) {
            settings.put(name, value);
            return this;
        }

        public Builder setStatusBarColor(int color) { return set("statusBarColor", color); }
        public Builder setStatusBarDarkColor(boolean dark) { return set("statusBarDarkColor", dark); }
        public Builder setHideNavigation(boolean hide) { return set("hideNavigation", hide); }
        public Builder setLogoIconName(String name) { return set("logoIconName", name); }
        public Builder setLogoWidth(int width) { return set("logoWidth", width); }
        public Builder setLogoHeight(int height) { return set("logoHeight", height); }
        public Builder setLogoTopYOffset(int offset) { return set("logoTopYOffset", offset); }
        public Builder setMaskNumberTopYOffset(int offset) { return set("maskNumberTopYOffset", offset); }
        public Builder setMaskNumberSize(int size) { return set("maskNumberSize", size); }
        public Builder setMaskNumberColor(int color) { return set("maskNumberColor", color); }
        public Builder setSloganTopYOffset(int offset) { return set("sloganTopYOffset", offset); }
        public Builder setSloganColor(int color) { return set("sloganColor", color); }
        public Builder setLoginBtnText(String text) { return set("loginBtnText", text); }
        public Builder setLoginBtnBackgroundRes(String name) { return set("loginBtnBackgroundRes", name); }
        public Builder setLoginBtnWidth(int width) { return set("loginBtnWidth", width); }
        public Builder setLoginBtnHeight(int height) { return set("loginBtnHeight", height); }
        public Builder setLoginBtnTextSize(int size) { return set("loginBtnTextSize", size); }
        public Builder setLoginBtnTopYOffset(int offset) { return set("loginBtnTopYOffset", offset); }
        public Builder setPrivacyCheckBoxWidth(int width) { return set("privacyCheckBoxWidth", width); }
        public Builder setPrivacyCheckBoxHeight(int height) { return set("privacyCheckBoxHeight", height); }
        public Builder setUnCheckedImageName(String name) { return set("unCheckedImageName", name); }
        public Builder setCheckedImageName(String name) { return set("checkedImageName", name); }
        public Builder setPrivacyTextStart(String text) { return set("privacyTextStart", text); }
        public Builder setPrivacyTextEnd(String text) { return set("privacyTextEnd", text); }
        public Builder setPrivacyProtocolColor(int color) { return set("privacyProtocolColor", color); }
        public Builder setPrivacyTextColor(int color) { return set("privacyTextColor", color); }
        public Builder setPrivacyMarginLeft(int margin) { return set("privacyMarginLeft", margin); }
        public Builder setPrivacyMarginRight(int margin) { return set("privacyMarginRight", margin); }
        public Builder setPrivacyTextMarginLeft(int margin) { return set("privacyTextMarginLeft", margin); }
        public Builder setPrivacyBottomYOffset(int offset) { return set("privacyBottomYOffset", offset); }
        public Builder setBackgroundImage(String name) { return set("backgroundImage", name); }

        public Builder addCustomView(View view, String id, int position, CustomViewListener listener) {
            customViews.add(new CustomView(view, id, position, listener));
            return this;
        }

        /**
         * The context is ignored in this stub.
         */
        public UnifyUiConfig build(Context context) {
            return new UnifyUiConfig(this);
        }
    }
}
