/*
 * Holds a signed-in account's tokens, phone, user id and profile values as public fields, and
 * turns the profile part into JSON or a log string. Neither toJson nor toString includes
 * accessToken, refreshToken, phone or userId, so those values never appear in either output.
 */
package ai.nreal.nebula.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NrealAccountBean {
    public String accessToken;
    public String refreshToken;
    public String phone;
    public String userId;

    public int nrealImageId;
    /**
     * 用户昵称
     */
    public String nrealNickName;
    public String nrealVersion;
    public int nrealDistance;

    /**
     * 性别
     */
    public int nrealGender;

    /**
     * 国家
     */
    public String nrealIsoCountry;

    /**
     * 出生日期
     */
    public long nrealBirth;

    /**
     * Builds a fresh JSONObject on each call. Android's JSONObject drops a key when put is given
     * null, so a null nickname, country or version is left out rather than written as null; the
     * int and long fields are always present.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nrealNickName", nrealNickName);
            jsonObject.put("nrealIsoCountry", nrealIsoCountry);
            jsonObject.put("nrealVersion", nrealVersion);
            jsonObject.put("nrealBirth", nrealBirth);
            jsonObject.put("nrealGender", nrealGender);
            jsonObject.put("nrealDistance", nrealDistance);
            jsonObject.put("nrealImageId", nrealImageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "NrealAccountBean{" +
                "nrealImageId=" + nrealImageId +
                ", nrealNickName='" + nrealNickName + '\'' +
                ", nrealVersion='" + nrealVersion + '\'' +
                ", nrealDistance=" + nrealDistance +
                ", nrealGender=" + nrealGender +
                ", nrealIsoCountry='" + nrealIsoCountry + '\'' +
                ", nrealBirth=" + nrealBirth +
                '}';
    }
}
