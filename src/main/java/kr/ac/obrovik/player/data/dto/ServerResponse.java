/*
 * Gson model holding only the string code of a server reply.
 */
package kr.ac.obrovik.player.data.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Server result model
 */
public class ServerResponse {
    @SerializedName("code")
    public String code;
}
