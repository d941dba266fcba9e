/*
 * Declares Retrofit POST calls that each send one form field named "data" and expect a
 * CommonResponse. reqApia builds its path from two caller-given segments; the others use fixed
 * paths relative to the base URL. Each method returns an unexecuted Call that the caller must
 * execute or enqueue.
 */
package com.sydalio.gymdiet.Apicon;

import com.sydalio.gymdiet.Apicon.Gsons.CommonResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiInter {

    /**
     * unt and kiu fill the two path placeholders. For example, "servicea" and "apia" give
     * servicea/apia, the same endpoint as reqApij.
     */
    @FormUrlEncoded
    @POST("{unt}/{kiu}")
    Call<CommonResponse> reqApia(@Path("unt") String unt, @Path("kiu") String kiu, @Field("data") String data);

    @FormUrlEncoded
    @POST("servicec/apia")
    Call<CommonResponse> reqApig(@Field("data") String data);


    @FormUrlEncoded
    @POST("serviceb/apia")
    Call<CommonResponse> reqApib(@Field("data") String data);


    @FormUrlEncoded
    @POST("servicei/apia")
    Call<CommonResponse> reqApic(@Field("data") String data);

    @FormUrlEncoded
    @POST("servicei/apib")
    Call<CommonResponse> reqApid(@Field("data") String data);

    @FormUrlEncoded
    @POST("serviceh/apia")
    Call<CommonResponse> reqApie(@Field("data") String data);


    @FormUrlEncoded
    @POST("serviceh/apib")
    Call<CommonResponse> reqApif(@Field("data") String data);



    @FormUrlEncoded
    @POST("serviced/apia")
    Call<CommonResponse> reqApih(@Field("data") String data);


    @FormUrlEncoded
    @POST("serviced/apib")
    Call<CommonResponse> reqApii(@Field("data") String data);

    @FormUrlEncoded
    @POST("servicea/apia")
    Call<CommonResponse> reqApij(@Field("data") String data);


    @FormUrlEncoded
    @POST("serviceg/apia")
    Call<CommonResponse> reqApik(@Field("data") String data);


    @FormUrlEncoded
    @POST("serviceg/apib")
    Call<CommonResponse> reqApil(@Field("data") String data);

}
