/*
 * Gson model for the version-check reply, mapping hyphenated JSON keys to fields.
 */
package kr.ac.obrovik.player.data.dto;

import com.google.gson.annotations.SerializedName;

public class AppVersion {

    @SerializedName("last-version")
    public String lastVersion;

    @SerializedName("update-message")
    public String updateMessage;
}
