/*
 * Retrofit endpoints for the fireworks game: round history, crash-point data and maintenance
 * status. All paths resolve relative to the base URL's path.
 */
package com.norvodor.app.manager.rest;

import com.norvodor.app.model.FireworksGameHistory;
import com.norvodor.app.model.FireworksMaintenanceTimeResponse;
import com.norvodor.app.model.FireworksSeedCrashPointRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GameRestAPI {


    /**
     * 게임 히스토리 조회
     */
    @GET("named/v1/games/fireworks/game/history")
    Call<List<List<FireworksGameHistory>>> getFireworksGameHistory(@Query("isLast") boolean isLast);

    /**
     * 게임 크래시 포인트 데이터 요청
     */
    @POST("named/v1/games/fireworks/odds/crashPoint")
    Call<FireworksSeedCrashPointRequest> getFireworksOddsCrashPoint(@Body FireworksSeedCrashPointRequest body);


    /**
     * 게임 점검 데이터 조회
     */
    @GET("named/v1/games/fireworks/status/maintenance")
    Call<FireworksMaintenanceTimeResponse> getFireworksConfigMaintenanceTime();

}
