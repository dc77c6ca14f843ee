package kr.ac.obrovik.player.data.dto;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * Holds per-platform version info under the "iOS" and "android" keys.
 */
public class AppVersion2 {
    @SerializedName("title")
    public String title;

    @SerializedName("iOS")
    public JSONObject iOS;

    @SerializedName("android")
    public JSONObject android;
}
