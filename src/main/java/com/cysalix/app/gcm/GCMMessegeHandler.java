/*
 * Turns each incoming push message into a system notification. onHandleIntent stores the extras in
 * fields, picks a random notification id and maps the "type" extra to a phrase prefixed by the
 * sender's name and username. It then calls one of three builders: promotional messages open the
 * home screen, follow messages open the sender's profile, and all others open a single orb. The
 * builders read the shared extras and NOTIFICATION_ID fields, so they depend on onHandleIntent
 * having set them for the current intent. Both return paths of onHandleIntent release the wake
 * lock taken by the receiver.
 */
package com.cysalix.app.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cysalix.app.R;
import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.ProfileActivity;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.utils.CommonUtils;

import java.util.Random;

public class GCMMessegeHandler extends IntentService {

    /**
     * Static and reassigned for each message; it serves as both the notify id and the
     * PendingIntent request code, so a later message drawing the same value replaces the earlier
     * notification.
     */
    public static int NOTIFICATION_ID = 10;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    Bundle extras;
    String msg;
    String orbId;
    String type;
    int sdk = Build.VERSION.SDK_INT;

    private Handler handler;

    public GCMMessegeHandler() {
        super("GCMMessegeHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Kept in a field because all three send methods read sender_username and sender_image
        // from it.
        extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        gcm.getMessageType(intent);
        if (extras != null) {
            // The orb id that sendNotificationOrb hands to SingleOrbActivity.
            orbId = extras.getString("_id");

        }

        Random rand = new Random();
        // nextInt(25) yields 0 to 24; two messages that both draw, say, 7 share one notification
        // slot, so the second hides the first.
        NOTIFICATION_ID = rand.nextInt(25);

        //notification message sender name,type,msg
        type = extras == null ? null : extras.getString("type");
        // A message with no type, such as a deleted-messages or send-error notice, shows nothing.
        if (type == null) {
            GCMBraodcastReceiver.completeWakefulIntent(intent);
            return;
        }

        // Known types get a fixed phrase; any other type falls back to the "msg" extra, e.g. type
        // "x" with msg "hello" yields the phrase "hello".
        if (type.equals("fav")) {
            msg = "favorited your orb";
        } else if (type.equals("re_orb")) {
            msg = "reorbed your orb";
        } else if (type.equals("mention")) {
            msg = "mentioned you in an orb";
        } else if (type.equals("reply")) {
            msg = "replied your orb";
        } else if (type.equals("reaction")) {
            msg = "posted a reaction to your orb";
        } else if (type.equals("facebook_connect")) {
            msg = "your facebook friend is now on Orbi, follow to stay connected";
        } else if (type.equals("follow")) {
            msg = "started following you";
        }else  if(type.equals("ask")) {
            msg ="asked you a question";
        }else if(type.equals("ask_reply")) {
            msg ="answered your question";
        } else {
            msg = extras.getString("msg");
        }

        // E.g. sender_name "Ann", sender_username "ann", type "fav" gives "Ann (@ann) favorited
        // your orb"; a missing extra is concatenated as the text "null".
        String finalMsg = extras.getString("sender_name")+" (@"+extras.getString("sender_username")+") "+msg;

        if(type.equals("promotional"))
            finalMsg=extras.getString("msg");


        // Promotional messages show the raw "msg" extra with no sender prefix.
        if (type.equals("promotional")) {
            finalMsg=extras.getString("msg");
            sendPromotionalNotification(finalMsg);
        } else if (!type.equals("follow")) {
            sendNotificationOrb(finalMsg, orbId);
        } else {
            sendNotification(finalMsg);
        }

        // Releases the wake lock that GCMBraodcastReceiver acquired with startWakefulService.
        GCMBraodcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Notification for a new follower. Tapping it opens the sender's profile.
     *
     * @param msg
     */
    public void sendNotification(String msg) {

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(GCMMessegeHandler.this, ProfileActivity.class);
        i.putExtra("username", extras.getString("sender_username"));
        // CLEAR_TASK with NEW_TASK discards the app's existing task, so the profile becomes the
        // only activity in it.
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Intents differing only in extras match the same PendingIntent, so each notification's
        // id is its request code; FLAG_UPDATE_CURRENT replaces the extras of one with a repeated id.
        PendingIntent contentIntent = PendingIntent.getActivity(GCMMessegeHandler.this, NOTIFICATION_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // Runs on the IntentService worker thread, since onHandleIntent calls this method.
        Bitmap bitmap = CommonUtils.getBitmapFromURL(getApplicationContext(), extras.getString("sender_image"));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GCMMessegeHandler.this)
                .setSmallIcon(R.mipmap.tapping)
                .setContentTitle("Orbi")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setContentText(msg)
                .setLargeIcon(bitmap);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        // Sound and vibration use the device defaults; lights are not included.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // Posting with an id already shown replaces that notification in place.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    
    
    /**
     * Opens the home screen with no extras; the large icon still comes from the sender_image
     * extra.
     */
    public void sendPromotionalNotification(String msg) {

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(GCMMessegeHandler.this, HomeScreenActivity.class);
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Same request code scheme as sendNotification, so a repeated id updates the earlier
        // pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(GCMMessegeHandler.this, NOTIFICATION_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bitmap = CommonUtils.getBitmapFromURL(getApplicationContext(), extras.getString("sender_image"));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GCMMessegeHandler.this)
                .setSmallIcon(R.mipmap.tapping)
                .setContentTitle("Orbi")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setContentText(msg)
                .setLargeIcon(bitmap);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * NewApi is suppressed for android.app.TaskStackBuilder, which the platform only provides on
     * newer API levels.
     */
    @SuppressLint("NewApi")
    public void sendNotificationOrb(String msg, String id) {

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(GCMMessegeHandler.this, SingleOrbActivity.class);

        TaskStackBuilder stackBuilder =  TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HomeScreenActivity.class);
        stackBuilder.addNextIntent(i);

        i.putExtra("msg", msg);
        // SingleOrbActivity receives both the full notification text and the orb id.
        i.putExtra("orbId", id);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);

        // With FLAG_UPDATE_CURRENT, a repeated NOTIFICATION_ID also rewrites the orbId of an
        // older, still-pending tap target.
        PendingIntent contentIntent = PendingIntent.getActivity(GCMMessegeHandler.this, NOTIFICATION_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bitmap = CommonUtils.getBitmapFromURL(getApplicationContext(), extras.getString("sender_image"));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GCMMessegeHandler.this)
                .setSmallIcon(R.mipmap.tapping)
                .setContentTitle("Orbi")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setLargeIcon(bitmap);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
