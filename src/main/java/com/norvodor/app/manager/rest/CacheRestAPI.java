/*
 * Retrofit endpoint that fetches the ladder distribution JSON relative to the base URL.
 */
package com.norvodor.app.manager.rest;

import com.norvodor.app.model.LadderDistItem;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CacheRestAPI {

    @GET("data/json/ladder/dist.json")
    Call<LadderDistItem> getLadderDist();
}
