/*
 * Forwards each incoming push broadcast, retargeted at GCMMessegeHandler in this app's package, to
 * that service under a wake lock.
 */
package com.cysalix.app.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMBraodcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ComponentName comp = new ComponentName(context.getPackageName(),
                GCMMessegeHandler.class.getName());

        // setComponent changes the received intent itself, so the service gets the original
        // extras; the wake lock stays held until the service calls completeWakefulIntent.
        startWakefulService(context, (intent.setComponent(comp)));

        setResultCode(Activity.RESULT_OK);
    }
}
