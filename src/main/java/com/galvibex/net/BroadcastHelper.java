/*
 * Defines the broadcast action names and extra key used for chime events, and wraps receiver
 * registration and unregistration on a Context with log lines. registerReceiver puts every given
 * action into one IntentFilter, so the receiver gets any of them. The same receiver instance is
 * later passed to unregisterReceiver to detach it.
 */
package com.galvibex.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solronex.helper.UCLogger;

import java.util.Arrays;

public class BroadcastHelper {

    private static final String TAG = "BroadcastHelper";

    public static final String BASE_BROADCAST_ACTION_STRING = "com.solronex.wax.action";

    /**
     * Both chime actions are built from the base prefix plus a suffix; the streaming hint action
     * does not share that prefix.
     */
    public static final String BROADCAST_ACTION_CHIME_POSTED = BASE_BROADCAST_ACTION_STRING + ".chime_posted";
    public static final String BROADCAST_ACTION_CHIME_HIDDEN = BASE_BROADCAST_ACTION_STRING + ".chime_hidden";
    public static final String BROADCAST_ACTION_STREAMING_HINT = "broadcast.show.streaming.hint";

    public static final String EXTRA_PARAM_CHIME = "EXTRA_PARAM_CHIME";

    /**
     * All actions go into a single filter, so one registration covers every action in the array.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String[] broadcastActions){
        IntentFilter intentFilter = new IntentFilter();
        for (String action : broadcastActions) {
            intentFilter.addAction(action);
        }
        context.registerReceiver(receiver, intentFilter);
        UCLogger.i(TAG, "Broadcast receiver registered for "+Arrays.toString(broadcastActions));
    }

    /**
     * The Context must have this exact receiver registered, or Android rejects the call.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver){
        context.unregisterReceiver(receiver);
        UCLogger.i(TAG, "Broadcast receiver unregistered");
    }

    /**
     * The comparison rebuilds the same string as BROADCAST_ACTION_CHIME_POSTED; an intent with a
     * null action gives false.
     */
    public void onReceive(Context context, Intent intent) {

        boolean showIndicator = ((BASE_BROADCAST_ACTION_STRING + ".chime_posted").equals(intent.getAction()));
    }

}
