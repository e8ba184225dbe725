/*
 * Declares the server's HTTP endpoints for Retrofit 1, which turns this interface into a proxy in
 * RestApiManager. Each method returns void and delivers its result or error asynchronously through
 * the last Callback argument. Paths are relative to the endpoint set there, and every response
 * except login's is read as a String through the converter configured there. Several methods share
 * a path and differ only in query values.
 */
package com.cysalix.app.model.api;

import com.cysalix.app.model.pojo.User;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface OrbiApi {

    /**
     * Despite the name, this posts the login form fields and parses the reply into a User.
     */
    @FormUrlEncoded
    @POST("/login.php")
    public void getFeed(@Field("username") String userName,
                        @Field("pword") String pword,
                        Callback<User> callback);

    /**
     * Sends the name as a query parameter on a GET; no body is sent.
     */
    @GET("/api/v1/user")
    public void logIn(@Query("name") final String name,
                      Callback<String> cb);


    @GET("/i/home_timeline")
    public void getOrbs(Callback<String> cb);

    @POST("/api/v1/user/{id}/posts")
    public void addPost(@Path("id") int id,
                        @Body User post,
                        Callback<String> cb);


    @POST("/api/v1/user")
    public void signUp(@Body User user,
                       Callback<String> cb);

    @GET("/i/upload_status")
    public void uploadStatus(@Query("id") String id,
                            Callback<String> cb);

    /**
     * Same path as getOrbs plus a before query, e.g. /i/home_timeline?before=abc.
     */
    @GET("/i/home_timeline")
    public void getMoreOrbs(@Query("before") String before,
                            Callback<String> cb);

    @GET("/i/notifications")
    public void getNotification(Callback<String> cb);

    /**
     * A single-segment path taken from the username; Retrofit encodes the value before inserting
     * it.
     */
    @GET("/{username}")
    public void getUserOrbs(@Path("username") String username,
                            Callback<String> cb);

    /**
     * Same path as getUserOrbs with an added before query.
     */
    @GET("/{username}")
    public void getMoreUserOrbs(@Path("username") String username,
                                @Query("before") String before,
                                Callback<String> cb);

    @GET("/i/get_user")
    public void getUser(@Query("username") String username,
                        Callback<String> cb);

    @GET("/following/{username}")
    public void getFollowing(@Path("username") String username,
                             Callback<String> cb);

    /**
     * Same path as getFollowing with an added before query.
     */
    @GET("/following/{username}")
    public void getMoreFollowing(@Path("username") String username,
                                 @Query("before") String before,
                                 Callback<String> cb);

    @GET("/followers/{username}")
    public void getFollowers(@Path("username") String username,
                             Callback<String> cb);

    /**
     * Same path as getFollowers with an added before query.
     */
    @GET("/followers/{username}")
    public void getMoreFollowers(@Path("username") String username,
                                 @Query("before") String before,
                                 Callback<String> cb);




    /**
     * follow and unfollow request the same URL; only the q value the caller passes tells them
     * apart.
     */
    @GET("/i/follow/")
    public void follow(@Query("username") String username,
                       @Query("q") String q,
                       Callback<String> cb);

    @GET("/i/follow/")
    public void unfollow(@Query("username") String username,
                         @Query("q") String q,
                         Callback<String> cb);


    @GET("/autocomplete")
    public void getAutoComplete(@Query("q") String q,
                                Callback<String> cb);


    /**
     * getSearchUser and getHashTag both call /search; the q value alone decides what is searched.
     */
    @GET("/search")
    public void getSearchUser(@Query("q") String q,
                              Callback<String> cb);


    @GET("/search")
    public void getHashTag(@Query("q") String q,
                           Callback<String> cb);


    @GET("/instrumentals")
    public void getKaraokeBeats(@Query("q") String q,
                                Callback<String> cb);

    @GET("/discover")
    public void getDiscover(Callback<String> cb);

    @GET("/play/{id}")
    public void loopReport(@Path("id") String orbId,
                           Callback<String> cb);

    /**
     * The map is sent as a JSON object body by the Gson converter; postKaraokeOrb posts to the
     * same path.
     */
    @POST("/orb/new")
    public void postNewOrb(@Body Map<String, String> parameters,
                           Callback<String> cb);

    @POST("/orb/new")
    public void postKaraokeOrb(@Body Map<String, String> parameters,
                               Callback<String> cb);

    @GET("/o/{orbid}")
    public void getSingleOrbs(@Path("orbid") String orbId,
                              Callback<String> cb);

    @GET("/people_nearby")
    public void getPeopleNearby(Callback<String> cb);

    @GET("/people_nearby")
    public void getPeopleNearbyPref(@Query("gender") String gender,
                                    Callback<String> cb);

    /**
     * The action is passed in q on a GET request.
     */
    @GET("/orb/{id}")
    public void reorb(@Path("id") String orbId,
                      @Query("q") String action,
                      Callback<String> cb);

    /**
     * Takes the orb id and action as query parameters on a GET request.
     */
    @GET("/i/fav")
    public void favorite(@Query("id") String orbId,
                         @Query("q") String action,
                         Callback<String> cb);


    @GET("/orb/del/{id}")
    public void deleteOrb(@Path("id") String orbId,
                          Callback<String> cb);

    @POST("/settings/general")
    public void updateGeneralSettings(@Body Map<String, String> parameters,
                                      Callback<String> cb);

    /**
     * Sends the action and the _id value as query parameters.
     */
    @GET("/i/send_feedback")
    public void flag(@Query("action") String action,
                     @Query("_id") String id,
                     Callback<String> cb);


    /**
     * Posts the parameter map as a JSON body to the Android channel path.
     */
    @POST("/uchannel/Android")
    public void getRegId(@Body Map<String, String> parameters,
                         Callback<String> cb);
}
