package com.beltetec.glasses.servicesdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wearer's profile the glasses keep: the hand they use, 1 left, 2 right.
 */
public class NRUserProfile {
    private final int hand;

    public NRUserProfile(int hand) {
        this.hand = hand;
    }

    public String toJson() {
        try {
            return new JSONObject().put("hand", hand).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
