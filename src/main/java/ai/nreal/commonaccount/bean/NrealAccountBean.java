/*
 * Holds one account's tokens, user id, phone and profile fields, and converts them to and from
 * JSON. toJson writes every field into a single JSON string, leaving out profile fields that are
 * empty or zero. The static toJSONObject parses such a string back into a JSONObject and drops the
 * token, user id and phone keys, so only profile data remains. toString likewise prints only the
 * profile fields.
 */
package ai.nreal.commonaccount.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NrealAccountBean {

    public String accessToken;
    public String refreshToken;
    public String userId;
    public String phone;

    public int nrealImageId;
    public String nrealNickname;
    public String nrealVersion;
    public int nrealDistance;
    public int nrealGender;
    public String nrealIsoCountry;
    public long nrealBirth;
    public String nreal2DPortraitUrl;
    public String nreal3DPortraitUrl;

    public NrealAccountBean() {
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Because put with null drops the key, a null token, id or phone is left out of the
            // output as well.
            jsonObject.put("accessToken", accessToken);
            jsonObject.put("refreshToken", refreshToken);
            jsonObject.put("userId", userId);

            jsonObject.put("phone", phone);
            // Empty or zero optional fields are written as null, which leaves the key out
            jsonObject.put("nrealNickname", TextUtils.isEmpty(nrealNickname) ? null : nrealNickname);
            jsonObject.put("nrealIsoCountry", TextUtils.isEmpty(nrealIsoCountry) ? null : nrealIsoCountry);
            jsonObject.put("nrealVersion", TextUtils.isEmpty(nrealVersion) ? null : nrealVersion);
            // A stored value of 0 is treated as unset and never written, so a birth of 0 or gender
            // 0 cannot be told apart from no value.
            jsonObject.put("nrealBirth", nrealBirth == 0 ? null : nrealBirth);
            jsonObject.put("nrealGender", nrealGender == 0 ? null : nrealGender);
            jsonObject.put("nrealDistance", nrealDistance == 0 ? null : nrealDistance);
            jsonObject.put("nrealImageId", nrealImageId == 0 ? null : nrealImageId);
            jsonObject.put("nreal2DPortraitUrl", TextUtils.isEmpty(nreal2DPortraitUrl) ? null : nreal2DPortraitUrl);
            jsonObject.put("nreal3DPortraitUrl", TextUtils.isEmpty(nreal3DPortraitUrl) ? null : nreal3DPortraitUrl);
        } catch (JSONException e) {
            // On a JSON failure the keys already put are kept, and the partial object is still
            // returned below.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Returns the input's profile keys only; a key that is absent from the input is simply not
     * removed. If parsing throws, the assignment never happens and the empty object created first
     * is returned.
     */
    public static JSONObject toJSONObject(String info) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(info);
            jsonObject.remove("accessToken");
            jsonObject.remove("refreshToken");
            jsonObject.remove("userId");
            jsonObject.remove("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Tokens, user id and phone are not printed.
        return "NrealAccountBean{" +
                "nrealImageId=" + nrealImageId +
                ", nrealNickName='" + nrealNickname + '\'' +
                ", nrealVersion='" + nrealVersion + '\'' +
                ", nrealDistance=" + nrealDistance +
                ", nrealGender=" + nrealGender +
                ", nrealIsoCountry='" + nrealIsoCountry + '\'' +
                ", nrealBirth=" + nrealBirth +
                ", nreal2DPortraitUrl=" + nreal2DPortraitUrl +
                ", nreal3DPortraitUrl=" + nreal3DPortraitUrl +

                '}';
    }
}
