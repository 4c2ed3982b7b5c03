/*
 * Routes incoming broadcasts to background work by matching the intent's action against five
 * action strings and calling the matching service's enqueue method with the receiver's context.
 * The favourite, reply and retweet services are also handed the intent, so its extras travel with
 * the request. The background and mute services get only the context.
 */
package com.galvibex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvibex.service.BackgroundService;
import com.galvibex.service.FavoriteService;
import com.galvibex.service.MuteSyncService;
import com.galvibex.service.ReplyService;
import com.galvibex.service.RetweetService;

public class ServiceActionReceiver extends BroadcastReceiver {

    /**
     * Senders must use these exact strings for their broadcasts to reach a case below.
     */
    public static final String BACKGROUND_SERVICE_ACTION = "ubersocial.broadcast.service.Background";
    public static final String FAVOUTIRES_SERVICE_ACTION = "ubersocial.broadcast.service.Favourites";
    public static final String REPLY_SERVICE_ACTION = "ubersocial.broadcast.service.Reply";
    public static final String RETWEEET_SERVICE_ACTION = "ubersocial.broadcast.service.Retweet";
    public static final String MUTE_SERVICE_ACTION = "ubersocial.broadcast.service.Mute";
    private static final String TAG = "ServiceActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast with no action is ignored; the check is needed because a switch on a null
        // String throws NullPointerException.
        if (action != null) {
            switch (action) {
                case BACKGROUND_SERVICE_ACTION:
                    BackgroundService.enqueue(context);
                    break;


                case FAVOUTIRES_SERVICE_ACTION:
                    FavoriteService.enqueue(context, intent);
                    break;

                case REPLY_SERVICE_ACTION:
                    ReplyService.enqueue(context, intent);
                    break;

                case RETWEEET_SERVICE_ACTION:
                    RetweetService.enqueue(context, intent);
                    break;

                case MUTE_SERVICE_ACTION:
                    MuteSyncService.enqueue(context);
                    break;
                // Any other action is dropped without starting anything.
                default:
                    break;
            }
        }
    }
}
