/*
 * Gson model for the app-info file; the platform sections stay raw JsonObjects for callers to
 * read.
 */
package kr.ac.obrovik.player.data.dto;

import com.google.gson.annotations.SerializedName;

import com.google.gson.JsonObject;

public class AppVersion2 {
    @SerializedName("title")
    public String title;

    @SerializedName("iOS")
    public JsonObject iOS;

    @SerializedName("android")
    public JsonObject android;
}
