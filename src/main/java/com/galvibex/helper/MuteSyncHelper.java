/*
 * Reconciles each stored account's local mute list with the server's muted users. syncMuteAccounts
 * first pulls server mutes into the local store, then pushes locally flagged mutes to the server.
 * Local entries keep screen names with a leading "@" and server names lack it, so matches strip
 * the "@" and ignore case. A TwitterException with reason 2 in either phase reschedules
 * MuteSyncService and, on manual requests, broadcasts the error. Other failures are only logged,
 * and the next phase and the next account still run.
 */
package com.galvibex.helper;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.model.MutedUser;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.service.MuteSyncService;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class MuteSyncHelper
{
    private static final String TAG = "MuteSyncHelper";

    /**
     * Sixteen minutes in milliseconds: 60 × 1000 × 16 = 960,000.
     */
    private static final long RE_SCHEDULE_TIME = 60*1000*16;
    
    private MuteSyncHelper()
    {
    }

    private static MutedUser findLocalMatch(String screen_name, List<MutedUser> local)
    {
        for (MutedUser user : local)
        {
            String name = user.screen_name;
            if (name.startsWith("@") && name.substring(1).equalsIgnoreCase(screen_name))
            {
                return user;
            }
        }
        return null;
    }

    private static void getRemoteMutes(TwitterAccount account) throws Exception
    {
        UberSocialApplication application = UberSocialApplication.getApp();
        String[] intervals = application.getResources().getStringArray(R.array.mute_interval_values);
        TwitterApiPlus api = application.getCachedApi();
        api.getTwitterApi().setAccount(account);

        // The local list is read once before step 1, so mutes stored during that loop aren't
        // matched again. Step 2 reads the store afresh.
        List<User> mutedRemote = api.getTwitterApi().getAllMutedUsers(account);
        ArrayList<MutedUser> mutedLocal = api.getMutedUsers(account.getAccountId());

        // step 1: synchronize local mutes with the server's mutes
        for (User muted : mutedRemote)
        {   // muted on the server and locally - unmute on both sides once expired
            MutedUser remote = findLocalMatch(muted.screenName, mutedLocal);
            if (remote != null)
            {
                // An expired local mute is lifted on the server first and then locally. If the
                // server call throws, the method stops and the local row stays.
                if (System.currentTimeMillis() > remote.muted_until)
                {
                    api.getTwitterApi().muteUser(remote.screen_name, false);
                    api.unMuteUser(remote.screen_name, account.getAccountId());
                }
            }
            else
            {
                // muted only on the server - store locally with the last configured interval
                long timeSpan = Long.parseLong(intervals[intervals.length-1])*1000;

                // Interval values are treated as seconds and scaled to milliseconds. For example,
                // a last entry of "3600" gives an expiry one hour from now.
                api.muteUser("@" + muted.getScreenName(), System.currentTimeMillis() + timeSpan, muted.getProfileImageUrl(),false,
                        account.getAccountId());
            }
        }

        // step 2: remove synced local mutes that are no longer muted on the server
        for (MutedUser local: api.getMutedUsers(account.getAccountId()))
        {
            // Only rows with sync false are candidates. Rows still flagged for upload are kept so
            // that sendMutes can push them afterwards instead of losing them here.
            if (!local.sync && local.screen_name.startsWith("@") 
                    && notInRemoteMutes(local.screen_name.substring(1), mutedRemote))
            {
                api.unMuteUser(local.screen_name, account.getAccountId());
            }
        }
    }

    /**
     * A case-insensitive scan that returns true when no server user has this name.
     */
    private static boolean notInRemoteMutes(String screen_name, List<User> mutedRemote)
    {
        for (User user : mutedRemote)
        {
            if (user.getScreenName().equalsIgnoreCase(screen_name))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Pushes every local row whose sync flag is set and clears the flag once the server call
     * succeeds. A TwitterException with reason 2 is rethrown and stops the loop. Any other
     * TwitterException skips that row and leaves its flag set, so the next run retries it.
     */
    private static void sendMutes(TwitterAccount account) throws Exception
    {
        UberSocialApplication application = UberSocialApplication.getApp();
        application.getCachedApi().getTwitterApi().setAccount(account);
        for (MutedUser local : application.getCachedApi().getMutedUsers(account.getAccountId()))
        {
            if (local.sync)
            {
                try
                {
                    application.getCachedApi().getTwitterApi().muteUser(local.screen_name, true);
                    application.getCachedApi().setMuteSyncFlag(local.screen_name, false, account.getAccountId());
                }
                catch (TwitterException ex)
                {
                    UCLogger.e(TAG, "can't sync mutes", ex);
                    if (ex.getReason() == 2)
                    {
                        throw ex;
                    }
                }
            }
        }
    }

    public static void syncMuteAccounts()
    {
        syncMuteAccounts(false);
    }

    /**
     * Accounts are handled one by one, and a failure while pulling doesn't stop the push for the
     * same account.
     */
    public static void syncMuteAccounts(boolean manualRequest)
    {
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        List<TwitterAccount> accounts = api.getAccounts();
        for (TwitterAccount account : accounts)
        {
            UberSocialApplication application = UberSocialApplication.getApp();
            try
            {
                getRemoteMutes(account);
            }
            catch (TwitterException ex)
            {
                if (ex.getReason() == 2)
                {
                    if (manualRequest)
                    {
                        NetworkManager.broadcastError(null, ex, application, true);
                    }
                    MuteSyncService.schedule(application, System.currentTimeMillis()+RE_SCHEDULE_TIME);
                }
            }
            catch (Exception e)
            {
                UCLogger.e(TAG, "can't get remote mutes", e);
            }
            try
            {
                sendMutes(account);
            }
            catch (TwitterException ex)
            {
                if (ex.getReason() == 2)
                {
                    if (manualRequest)
                    {
                        NetworkManager.broadcastError(null, ex, application);
                    }
                    MuteSyncService.schedule(application, System.currentTimeMillis()+RE_SCHEDULE_TIME);
                }
            }
            catch (Exception e)
            {
                UCLogger.e(TAG, "can't send mutes");
            }
        }
    }
}
