package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.galvibex.activity.AccountDialogActivity;
import com.galvibex.activity.GalvibexAccount;
import com.galvibex.activity.GalvibexAccounts;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.oauth.RequestTokenActivity;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** First start and licence agreement, sign-in by password and by the web flow, the accounts screens. */
@RunWith(AppTestRunner.class)
public class AccountsTest {
    @Before
    public void setUp() {
        Fixtures.reset();
    }

    @Test
    public void firstStartAcceptingTheAgreementOpensTheSignIn() {
        ActivityController<GalvibexSplash> splash = splashWithAgreement();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(new GalvibexPreferences(splash.get()).isEulaAccepted());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals("login", next.getAction());
        GalvibexClient client = open(GalvibexClient.class, next).get();
        IntentForResult login = startedForResult(client);
        assertEquals(LoginDialog.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
    }

    @Test
    public void cancellingTheAgreementLeavesAndStoresNothing() {
        ActivityController<GalvibexSplash> splash = splashWithAgreement();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(text(R.string.info_existing_app_no_eula_accept), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.get().isFinishing());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertFalse(new GalvibexPreferences(splash.get()).isEulaAccepted());
    }

    @Test
    public void signInWithPasswordStoresTheAccountAndOpensItsTimeline() throws Exception {
        new GalvibexPreferences(RuntimeEnvironment.getApplication()).setEULAAcccept();
        ActivityController<GalvibexClient> client = open(GalvibexClient.class, new Intent("login"));
        IntentForResult login = startedForResult(client.get());
        LoginDialog dialog = signIn(login.intent, "alice", "alice-pw");
        assertFalse(dialog.findViewById(R.id.authorize).isShown());   // a password sign-in: no Authorize button beside Log in
        waitFor(dialog::isFinishing);

        List<TwitterAccount> accounts = stored();
        assertEquals(1, accounts.size());
        assertEquals("alice", accounts.get(0).getUsername());
        assertEquals(1001, accounts.get(0).getUser_id());
        assertTrue(accounts.get(0).isOAUTH());
        // Back on the timeline screen, which updates for the new account: the expired version's notice shows.
        shadowOf(client.get()).receiveResult(login.intent, shadowOf(dialog).getResultCode(), null);
        client.pause().resume();
        waitFor(() -> null != showing(R.string.alert_version_export));
        assertNotNull(showing(R.string.alert_version_export));
        assertEquals("alice", client.get().getCachedApi().getDefaultAccount().getUsername());
        // It asks once whether to follow the app's own account; yes follows it.
        waitFor(() -> null != showing(R.string.question_follow_galvibex_user));
        showing(R.string.question_follow_galvibex_user).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(text(R.string.info_now_following) + " " + GalvibexCustomization.GALVIBEX_TWITTER_NAME, ShadowToast.getTextOfLatestToast());
        assertTrue(new TwitterApiWrapper(accounts.get(0)).isFriendship("alice", GalvibexCustomization.GALVIBEX_TWITTER_NAME));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
        LoginDialog dialog = signIn(new Intent(), "alice", "wrong");
        waitFor(() -> null != showing(R.string.invalid_login));

        assertNotNull(showing(R.string.invalid_login));
        assertFalse(dialog.isFinishing());
        assertEquals(0, stored().size());
    }

    /** An account added on the accounts screen signs in through the web page: request token, authorise, callback, access token. */
    @Test
    public void webSignInStoresTheAccountThatAuthorised() throws Exception {
        Fixtures.signIn("alice");
        ActivityController<GalvibexAccounts> list = accountsFromGridMenu();
        shadowOf(list.get()).clickMenuItem(2);
        ActivityController<GalvibexAccount> add = open(GalvibexAccount.class, startedForResult(list.get()).intent);
        ((EditText) add.get().findViewById(R.id.username)).setText("bob");
        add.get().findViewById(R.id.authorize).performClick();
        waitFor(() -> shadowOf(add.get()).peekNextStartedActivityForResult() != null);
        IntentForResult token = startedForResult(add.get());
        assertEquals(RequestTokenActivity.class.getName(), token.intent.getComponent().getClassName());

        ActivityController<RequestTokenActivity> web = open(RequestTokenActivity.class, token.intent);
        waitFor(() -> shadowOf(web.get()).peekNextStartedActivity() != null);
        Intent page = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The browser: bob signs in on the authorise page, which sends it on to the app's callback URL.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(authorise(page.getData(), "bob", "bob-pw")));
        assertEquals(RequestTokenActivity.class.getName(),   // the manifest hands the callback URL to the sign-in screen
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        web.newIntent(callback);
        waitFor(web.get()::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(web.get()).getResultCode());
        List<TwitterAccount> accounts = stored();
        assertEquals(2, accounts.size());
        assertEquals("bob", accounts.get(1).getUsername());
        assertEquals(1002, accounts.get(1).getUser_id());
        assertTrue(accounts.get(1).isOAUTH());
        assertTrue(accounts.get(1).has_credentials());   // what the start and compose screens ask of a signed-in account
        shadowOf(add.get()).receiveResult(token.intent, Activity.RESULT_OK, null);
        assertTrue(add.get().isFinishing());
    }

    /** Re-authorising from a token-expired dialog, the user refuses on the web page: nothing changes, and it says so. */
    @Test
    public void refusedWebSignInStoresNothing() throws Exception {
        TwitterAccount alice = Fixtures.signIn("alice");
        ActivityController<RequestTokenActivity> web = open(RequestTokenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RequestTokenActivity.class).setAction("alice"));
        waitFor(() -> shadowOf(web.get()).peekNextStartedActivity() != null);
        String token = shadowOf(web.get()).getNextStartedActivity().getData().getQueryParameter("oauth_token");
        web.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("echofon-app://twitt?denied=" + token)));
        waitFor(web.get()::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(web.get()).getResultCode());
        assertEquals(text(R.string.alert_authentication_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().size());
        assertEquals(alice.getOAUTHToken(), stored().get(0).getOAUTHToken());
    }

    /** Paid: the grid menu's accounts entry lists both accounts; one is made the default, the other deleted. */
    @Test
    public void accountsScreenListsEditsAndDeletesAccounts() throws Exception {
        TwitterAccount alice = Fixtures.signIn("alice");
        Fixtures.signIn("bob");
        new GalvibexPreferences(RuntimeEnvironment.getApplication()).setEnablePremium(true);
        ActivityController<GalvibexAccounts> list = accountsFromGridMenu();
        assertEquals(List.of("alice / Twitter|", "bob / Twitter|Default account"), rows(list.get()));

        ListView rows = list.get().getListView();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent edit = startedForResult(list.get()).intent;
        assertEquals(String.valueOf(alice.getAccount_id()), edit.getAction());
        ActivityController<GalvibexAccount> account = open(GalvibexAccount.class, edit);
        ((CheckBox) account.get().findViewById(R.id.defaultaccount)).setChecked(true);
        account.get().findViewById(R.id.save).performClick();
        waitFor(account.get()::isFinishing);
        list.pause().resume();
        assertEquals(List.of("alice / Twitter|Default account", "bob / Twitter|"), rows(list.get()));

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        account = open(GalvibexAccount.class, startedForResult(list.get()).intent);
        account.get().findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(text(R.string.account_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(GalvibexAccounts.class.getName(), shadowOf(account.get()).getNextStartedActivity().getComponent().getClassName());
        list.pause().resume();
        assertEquals(List.of("alice / Twitter|Default account"), rows(list.get()));
        assertEquals(1, stored().size());
    }

    /** The free build keeps to one account: a second one that is stored is not listed. */
    @Test
    public void freeBuildListsOnlyTheFirstAccount() {
        Fixtures.signIn("alice");
        Fixtures.signIn("bob");
        assertEquals(List.of("alice / Twitter|"), rows(accountsFromGridMenu().get()));
    }

    /** "Other" service: its API address is typed in, and the account signs in with name and password. */
    @Test
    public void otherServiceSignsInWithPasswordAtTheGivenAddress() throws Exception {
        Fixtures.signIn("bob");
        ActivityController<GalvibexAccounts> list = accountsFromGridMenu();
        shadowOf(list.get()).clickMenuItem(2);
        ActivityController<GalvibexAccount> add = open(GalvibexAccount.class, startedForResult(list.get()).intent);
        Spinner services = add.get().findViewById(R.id.api_spinner);
        services.setSelection(3);
        services.getOnItemSelectedListener().onItemSelected(services, null, 3, 3);
        assertEquals(View.VISIBLE, add.get().findViewById(R.id.customurlbox).getVisibility());
        assertEquals(View.VISIBLE, add.get().findViewById(R.id.password).getVisibility());
        ((EditText) add.get().findViewById(R.id.amcustomApiBaseUrl)).setText("identi.ca/api");
        ((EditText) add.get().findViewById(R.id.username)).setText("alice");
        ((EditText) add.get().findViewById(R.id.password)).setText("alice-pw");
        add.get().findViewById(R.id.save).performClick();
        waitFor(add.get()::isFinishing);

        List<TwitterAccount> accounts = stored();
        assertEquals(2, accounts.size());
        assertEquals("identi.ca/api", accounts.get(1).getApiUrl());
        assertEquals(1001, accounts.get(1).getUser_id());
        assertFalse(accounts.get(1).isOAUTH());
    }

    /** A notification's reply with several accounts: the account picked in the dialog is the one that replies. */
    @Test
    public void accountDialogRepliesAsThePickedAccount() throws Exception {
        TwitterAccount alice = Fixtures.signIn("alice");
        Fixtures.signIn("bob");
        Tweet tweet = UberSocialApplication.getApp().getTwitterApi().getUserTimeline("bob", 1, 0, false).get(0);
        Intent pick = new Intent().putExtra(AccountDialogActivity.EXTRA_MODE_ORDINAL, AccountDialogActivity.MODE.REPLY.ordinal())
                .putExtra("EXTRA_TWEET", tweet);
        AccountDialogActivity screen = open(AccountDialogActivity.class, pick).get();
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.buttonBox);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) names.add(((TextView) buttons.getChildAt(i)).getText().toString());
        assertTrue(names.toString(), names.containsAll(List.of("alice", "bob")));

        buttons.getChildAt(names.indexOf("alice")).performClick();
        Intent compose = shadowOf(screen).getNextStartedActivity();
        assertEquals(SendTweet.class.getName(), compose.getComponent().getClassName());
        assertEquals(alice.getAccount_id(), compose.getIntExtra("EXTRA_ACCOUNT_ID", -1));
        assertEquals("@" + tweet.getUser_screenname(), compose.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(screen.isFinishing());
    }

    // ---- helpers ----

    private static ActivityController<GalvibexSplash> splashWithAgreement() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        GalvibexClient first = open(GalvibexClient.class, launcher).get();
        assertTrue(first.isFinishing());
        ActivityController<GalvibexSplash> splash = open(GalvibexSplash.class, shadowOf(first).getNextStartedActivity());
        assertEquals(1, ((ViewGroup) splash.get().findViewById(R.id.setup).getParent()).getChildCount());   // its image carries the word
        splash.get().findViewById(R.id.setup).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(showing(R.string.info_eula));
        return splash;
    }

    private static LoginDialog signIn(Intent intent, String user, String password) {
        LoginDialog dialog = open(LoginDialog.class, intent).get();
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.save).performClick();
        return dialog;
    }

    private static ActivityController<GalvibexAccounts> accountsFromGridMenu() {
        GalvibexClient client = open(GalvibexClient.class, new Intent(Intent.ACTION_MAIN)).get();
        GridView grid = client.findViewById(R.id.gridmenu);
        grid.performItemClick(null, 1, 1);
        IntentForResult accounts = startedForResult(client);
        assertEquals(101, accounts.requestCode);
        return open(GalvibexAccounts.class, accounts.intent);
    }

    /** The next screen started for a result (Robolectric lists it among the plain starts too). */
    private static IntentForResult startedForResult(Activity from) {
        IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        return next;
    }

    /** Each row of the accounts list as "first line|second line". */
    private static List<String> rows(GalvibexAccounts screen) {
        ListView list = screen.getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.text1)).getText() + "|" + ((TextView) row.findViewById(R.id.text2)).getText());
        }
        return out;
    }

    /** Signs in on the stand-in's authorise page as a browser would; returns where it redirects. */
    private static String authorise(Uri page, String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page.toString() + "&session%5Busername_or_email%5D=" + user
                + "&session%5Bpassword%5D=" + password).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Every stored account (TwitterAccount.getAccounts lists only the first in the free build). */
    private static List<TwitterAccount> stored() {
        List<TwitterAccount> out = new ArrayList<>();
        try (Cursor c = TwitterAccount.getAccountsCursor(TwitterApiPlus.getDB(RuntimeEnvironment.getApplication()))) {
            while (c.moveToNext()) out.add(new TwitterAccount(c));
        }
        return out;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The dialog with this message that is showing, or null. */
    private static AlertDialog showing(int message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && text(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()).trim())) return (AlertDialog) d;
        }
        return null;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
        if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Background work runs on real threads: waits up to ten seconds, running the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }
}
