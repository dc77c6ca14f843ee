/*
 * Retrofit service with three GET endpoints: a version check and a badge count, both taking
 * caller-supplied query parameters, and a parameterless fetch of a JSON app-info file.
 */
package kr.ac.obrovik.player.data;

import java.util.Map;

import kr.ac.obrovik.player.data.dto.AppVersion;
import kr.ac.obrovik.player.data.dto.AppVersion2;
import kr.ac.obrovik.player.data.dto.BadgeCount;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface APIInterface {

    @GET("api/coden/updatecheck.asp")
    Call<AppVersion> getAppVersion(@QueryMap Map<String, String> queryMap);

    /**
     * The leading slash resolves this path against the host root, not the base URL's path.
     */
    @GET("/appInfo/KHCU/appInfo.json")
    Call<AppVersion2> getAppVersion2();

    @GET("api/push/getBadgeCount")
    Call<BadgeCount> getBadgeCount(@QueryMap Map<String, String> queryMap);
}
