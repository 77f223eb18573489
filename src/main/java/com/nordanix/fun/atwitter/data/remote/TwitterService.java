/*
 * Declares Retrofit endpoints for Twitter OAuth token exchange, credential verification and paged
 * follower and friend id lists. Every method takes a prebuilt Authorization header and returns an
 * unexecuted Call for the caller to run.
 */
package com.nordanix.fun.atwitter.data.remote;

import com.nordanix.fun.atwitter.data.model.Credentials;
import com.nordanix.fun.atwitter.data.model.FollowersOrFriends;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TwitterService {
    /**
     * The leading slash resolves this path from the host root, so any path in the base URL is
     * ignored.
     */
    @POST("/oauth/request_token")
    Call<ResponseBody> getRequestToken(
            @Header("Authorization") String paramsEscaped
    );

    /**
     * Without a leading slash this path is resolved relative to the base URL's path, unlike the
     * request-token call.
     */
    @POST("oauth/access_token")
    Call<ResponseBody> convertTokens(
            @Header("Authorization") String paramsEscaped,
            @Header("Content-Type") String contentType,
            @Query("oauth_verifier") String verifier
    );

    /**
     * The body is decoded into Credentials by the configured converter.
     */
    @GET("/1.1/account/verify_credentials.json")
    Call<Credentials> getCredentials(
            @Header("Authorization") String paramsEscaped
    );

    /**
     * Retrofit omits any query parameter passed as null, so cursor or count can be left out.
     */
    @GET("1.1/friends/ids.json")
    Call<FollowersOrFriends> getFriends(
            @Header("Authorization") String paramsEscaped,
            @Query("cursor") String cursor,
            @Query("screen_name") String screenName,
            @Query("count") String count
    );

    /**
     * Takes the same parameters and paging as getFriends.
     */
    @GET("1.1/followers/ids.json")
    Call<FollowersOrFriends> getFollowers(
            @Header("Authorization") String paramsEscaped,
            @Query("cursor") String cursor,
            @Query("screen_name") String screenName,
            @Query("count") String count
    );
}
