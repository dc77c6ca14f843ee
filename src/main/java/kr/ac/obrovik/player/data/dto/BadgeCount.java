package kr.ac.obrovik.player.data.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Server result model for badge model
 */
public class BadgeCount {
    /**
     * A missing badgeCount key leaves this primitive at zero.
     */
    @SerializedName("badgeCount")
    public int badgeCount;
}
