package com.galvibex;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import androidx.core.app.JobIntentService;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.provider.SettingsProvider;
import com.galvibex.standin.StandInServer;
import com.galvibex.widget.MediumWidget;
import com.galvibex.widget.WidgetsItemsContainer;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Shared set-up for the tests: a fresh stand-in and app state, and accounts stored as the app's sign-in stores them. */
public final class Fixtures {
    private Fixtures() {}

    /** Seed state on the stand-in; no account backup left by an earlier test; the exit flag down; no database, API, job
     * queue, widget items or new-item count of an earlier test, nor its background tasks still running; the free build,
     * though an earlier test paid (the app switches premium on for the process). */
    public static void reset() {
        // Robolectric's native graphics look up their JNI classes on first use, and threads that get there at once (the
        // image cache's downloads) crash the JVM: this decode makes that first use, on the main thread
        BitmapFactory.decodeFile("/dev/null");
        // an earlier test's background tasks end, and their callbacks run, before this test's state is set: they reach
        // this test's app through getApp(); what fails in them was that test's
        CompletableFuture.runAsync(() -> { }, AsyncTask.SERIAL_EXECUTOR).orTimeout(30, TimeUnit.SECONDS).join();
        try { ShadowLooper.idleMainLooper(); } catch (RuntimeException left) { left.printStackTrace(); }
        StandInServer.reset();
        new File(TwitterAccount.BACKUP_FILE_PATH, TwitterAccount.BACKUP_FILENAME).delete();
        GalvibexActivity.isExiting = false;
        GalvibexCustomization.PREMIUM_ENABLE = false;
        TwitterApiPlus.init(RuntimeEnvironment.getApplication()).close();   // the database and API kept in statics
        RuntimeEnvironment.getApplication().deleteDatabase(TwitterApiPlus.DATABASE_NAME);   // and accounts the start restored from a backup
        GalvibexActivity.capi = SendTweet.capi = MessageReceiver.capi = null;
        ReflectionHelpers.setStaticField(TwitterApiPlus.class, "instance", null);
        ReflectionHelpers.setStaticField(com.galvibex.ui.AccountSpinner.class, "accounts", null);   // the accounts (tokens) of an earlier test
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication(), "cachedApi", null);   // and those the newer layer's API read
        ReflectionHelpers.setStaticField(WidgetsItemsContainer.class, "instance", null);   // what the widgets show
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();   // its roots: an earlier test's folders
        ReflectionHelpers.<java.util.List<?>>getStaticField(MediumWidget.class, "tweets").clear();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();   // androidx's: the first test's JobScheduler
        for (String count : new String[] {"new_tweets", "new_mentions", "new_direct", "new_innercircle"}) ReflectionHelpers.setStaticField(SettingsProvider.class, count, 0);
    }

    /**
     * Signs a stand-in user in (token granted as after the right password) and stores the account the way
     * LoginDialog does, with the EULA accepted and the set-up done: the app starts as for a returning user.
     */
    public static TwitterAccount signIn(String user) {
        Context ctx = RuntimeEnvironment.getApplication();
        String[] token = StandInServer.signIn(user);
        TwitterAccount account = new TwitterAccount(user, user + "-pw", "api.twitter.com/1", true, true,
                Long.parseLong(token[2]), token[0], token[1], false);
        account.save(TwitterApiPlus.init(ctx));
        GalvibexPreferences prefs = new GalvibexPreferences(ctx);
        prefs.setEULAAcccept();
        prefs.setSetupComplete();
        return account;
    }
}
