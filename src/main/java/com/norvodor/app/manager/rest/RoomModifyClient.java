/*
 * Declares a room-notify POST and reads of static JSON files for game options and events; every
 * path starts with "/", so each resolves from the base URL's host root.
 */
package com.norvodor.app.manager.rest;

import com.norvodor.app.model.EventResponse;
import com.norvodor.app.model.GameOptionModel;
import com.norvodor.app.model.NMRoomNotifyRequest;
import com.norvodor.app.model.RoomModify;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface RoomModifyClient {

    @POST("/room/notify")
    Call<RoomModify> setNotify(@Body NMRoomNotifyRequest requestBody);

    @GET("/data/json/games/dari/options.json")
    Call<GameOptionModel> getDariGameOption();

    @GET("/data/json/ladder/options.json")
    Call<GameOptionModel> getLadderGameOption();

    @GET("/data/json/racing/options.json")
    Call<GameOptionModel> getSnailGameOption();

    @GET("/data/json/event/app.json")
    Call<EventResponse> getEvent();
}
