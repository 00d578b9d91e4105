/*
 * Retrofit declarations of two POST calls relative to the base URL; each returns a Call that sends
 * nothing until the caller executes or enqueues it.
 */
package api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The live-report server (base URL R.string.kazaaliveApiUrl): reports a radar, and asks for the
 * live radars around a position.
 */
public interface RadarApi {

    @POST("report")
    Call<ConfigResponse> reportRadar(@Body NearbyRadarRequest request);

    @POST("live")
    Call<LiveRadarResponse> liveRadars(@Body LiveRadarRequest request);
}
