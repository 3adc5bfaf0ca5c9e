/*
 * Handles an alarm broadcast by logging it and opening MainActivity with a fixed float "ID" extra
 * of 12345.
 */
package com.lorbefen.homegenieplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiverInner extends BroadcastReceiver {

    private final String TAG = "AlarmMe";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "AlarmReceiver.onReceive('" + context.getPackageName() + "')");
        Log.i(TAG, "Intent ID is " + intent.getFloatExtra("ID", 0));

        Intent mainIntent = new Intent(context, MainActivity.class);
        // A receiver's context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("ID", 12345f);
        context.startActivity(mainIntent);
    }
}
