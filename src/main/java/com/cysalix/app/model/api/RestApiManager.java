/*
 * Lazily builds one OrbiApi proxy per manager instance, using a Gson converter with a custom
 * String deserializer and an interceptor that adds a cookie header to every request.
 */
package com.cysalix.app.model.api;

import com.google.gson.GsonBuilder;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class RestApiManager {

    private OrbiApi mOrbApi;
    public static final String ENCODING = "UTF-8";

    public OrbiApi getOrbiAPI(final String authorisation) {
        // The proxy is built only once, so authorisation is captured on the first call; later
        // calls with a different value still send the first one.
        if (mOrbApi == null) {

            GsonBuilder gson = new GsonBuilder();
            // Every String response is passed through StringDesirializer instead of Gson's default
            // String handling.
            gson.registerTypeAdapter(String.class, new StringDesirializer());

            mOrbApi = new RestAdapter.Builder()
                    .setEndpoint("https://api.sample-service.example")
                    .setConverter(new GsonConverter(gson.create()))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("cookie", authorisation);
                        }
                    })
                    .build()
                    .create(OrbiApi.class);
        }
        return mOrbApi;
    }
}
