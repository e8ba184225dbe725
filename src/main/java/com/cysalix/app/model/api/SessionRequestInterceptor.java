/*
 * Adds SessionManager's static session id as a Cookie header to each outgoing request, and leaves
 * requests unchanged while that id is null.
 */
package com.cysalix.app.model.api;

import com.cysalix.app.utils.SessionManager;

import retrofit.RequestInterceptor;

public class SessionRequestInterceptor implements RequestInterceptor {
    public static final String TAG = SessionRequestInterceptor.class.getSimpleName();

    @Override
    public void intercept(RequestFacade request) {
        if (SessionManager.SESSIONID != null) {
            request.addHeader("Cookie", SessionManager.SESSIONID);
        }
    }

}
