package com.cysalix.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.view.View;

import co.hashtap.showcaseview.ShowcaseView;
import co.hashtap.showcaseview.targets.Target;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The keys and values shared by the screens that read the server's replies, and small helpers.
 */
public class CommonUtils {

    // Reply keys and values
    public static final String STATUS_RESPONSE = "status";
    public static final String SUCCESS_RESPONSE = "success";
    public static final String ERROR_RESPONSE = "error";
    public static final String USER_OBJECT = "user";
    public static final String USER_DATA = "data";

    // Keys of the user object
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String SCREEN_NAME = "screen_name";
    public static final String USERNAME = "username";
    public static final String PHONE_NO = "phone_no";
    public static final String EMAIL = "email";
    public static final String COUNTRY = "country";
    public static final String LOCATION = "location";
    public static final String DOB = "dob";
    public static final String ID = "_id";
    public static final String GENDER = "gender";
    public static final String PROFILE_PIC_NORMAL = "profile_image_normal";
    public static final String PROFILE_BANNER = "profile_banner";

    // Session headers
    public static final String SET_COOKIE = "Set-Cookie";
    public static final String COOKIE = "cookie";

    // Volley request tags
    public static final String LOGIN_NETWORK_TAG = "login";
    public static final String PROFILE_NETWORK_TAG = "profile";
    public static final String REGISTER_NETWORK_TAG = "register";
    public static final String POST_ORB_NETWORK_TAG = "post_orb";
    public static final String NOTIFICATION_NETWORK_TAG = "notification";
    public static final String TIMELINE_NETWORK_TAG = "timeline";
    public static final String TIMELINE_ADDORB_NETWORK_TAG = "timeline_add_orb";

    // Kinds of recording, passed as the "orb_id" extra
    public static final String VOICE_ORB = "voice_orb";
    public static final String KARAOKE_ORB = "karaoke_orb";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Downloads a picture; null when the url is null or the download fails. Runs on the caller's
     * thread, so it must not be called on the main thread.
     */
    public static Bitmap getBitmapFromURL(Context context, String url) {
        if (url == null) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A tour card for the activity, not yet shown; a null target highlights nothing and a null
     * nextClick leaves the next button without action.
     */
    public static ShowcaseView getNewShowcaseView(Activity activity, int titleRes, int textRes,
                                                  Target target, View.OnClickListener nextClick) {
        ShowcaseView showcaseView = new ShowcaseView(activity);
        showcaseView.setContentTitle(activity.getString(titleRes));
        showcaseView.setContentText(activity.getString(textRes));
        if (target != null) {
            showcaseView.setTarget(target);
        }
        showcaseView.setNextButtonClick(nextClick);
        return showcaseView;
    }
}
