/*
 * Stand-in for the Twitter sign-in service, which can't be had here. For the screen name entered
 * it hands back what the service's sign-in gives an app: the screen name, an OAuth token and
 * secret, and the account's user id (the same id for the same name every time).
 */
package com.cysalix.stub.twitter;

import java.util.UUID;

public class TwitterSignIn {

    public final String screenName, token, secret, userId;

    private TwitterSignIn(String screenName) {
        this.screenName = screenName;
        userId = String.valueOf(UUID.nameUUIDFromBytes(screenName.toLowerCase().getBytes()).getMostSignificantBits() >>> 1);
        token = userId + "-" + UUID.randomUUID().toString().replace("-", "");
        secret = UUID.randomUUID().toString().replace("-", "");
    }

    public static TwitterSignIn signIn(String screenName) {
        return new TwitterSignIn(screenName);
    }
}
