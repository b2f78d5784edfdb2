/*
 * Declares the Retrofit endpoints for gallery items. One is a form-encoded POST to items/all whose
 * fields come from an ApiRequest map. The other is a GET that puts one item's id into the path.
 * Both wrap their result in ApiResponse.
 */
package com.evririo.lockscreen.plugins.startergallery.repository;

import com.evririo.lockscreen.plugins.startergallery.model.ApiRequest;
import com.evririo.lockscreen.plugins.startergallery.model.ApiResponse;
import com.evririo.lockscreen.plugins.startergallery.model.GalleryItem;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

interface GalleryApi {
    @POST("items/all")
    @FormUrlEncoded
    Call<ApiResponse<List<GalleryItem>>> fetchAll(@FieldMap ApiRequest timestamp);

    /**
     * The itemId value fills the {id} segment of the relative URL.
     */
    @GET("items/id/{id}")
    Call<ApiResponse<GalleryItem>> getItemById(@Path("id") String itemId);
}
