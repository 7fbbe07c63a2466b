// Stand-in for the Authing Guard sign-in library: a user, its tokens and its custom data (key and value).
package cn.authing.guard.data;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {
    public static class CustomData {
        private final String key;
        private final String value;

        public CustomData(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The library's UserInfo also carries profile fields such as username and email; this stub
     * keeps only the id, phone number, the two tokens and custom data.
     */
    private String id;
    private String phone_number;
    private String accessToken;
    private String refreshToken;
    private List<CustomData> customData = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public List<CustomData> getCustomData() {
        return customData;
    }

    public void setCustomData(List<CustomData> customData) {
        this.customData = customData;
    }
}
