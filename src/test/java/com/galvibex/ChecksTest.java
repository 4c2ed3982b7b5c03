package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import com.galvibex.activity.LicenseManager;
import com.galvibex.activity.UberSocialSplash;
import com.galvibex.billing.BillingService;
import com.galvibex.dao.sqlite.UTDatabaseOpenHelper;
import com.solronex.helper.LicenseHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The free build's checks stay in force - the themes and pro settings gate (PREMIUM_ENABLE false), the
 * licence key check against the licence server, the licence checker, and market billing. Nothing here makes a key
 * or passes a check.
 */
@RunWith(AppTestRunner.class)
public class ChecksTest {
    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /** A stored skin is not applied, and the skin and the other pro settings are locked with a pro-only note. */
    @Test
    public void freeBuildLocksThemesAndProSettings() {
        Fixtures.signIn("alice");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ui_skin", "coralred").commit();
        GalvibexClient home = home();
        assertEquals(R.style.Theme_MayaBlue, (int) ReflectionHelpers.callInstanceMethod(home, "getThemeResId"));

        home.findViewById(R.id.grid_menu_button).performClick();
        GridView grid = home.findViewById(R.id.gridmenu);
        grid.performItemClick(grid.getAdapter().getView(10, null, grid), 10, 10);
        PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(GalvibexSettings20.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        List<String> locked = new ArrayList<>();
        for (String key : new String[] {"ui_skin", "invert_background", "disable_hover_buttons", "refresh_on_shake",
                "video_provider", "pref_multiaccountsettings", "ui_fontsize"}) {
            Preference p = settings.findPreference(key);
            if (!p.isEnabled() && settings.getString(R.string.info_only_available_pro).contentEquals(p.getSummary())) locked.add(key);
        }
        assertEquals(Arrays.asList("ui_skin", "invert_background", "disable_hover_buttons", "refresh_on_shake",
                "video_provider", "pref_multiaccountsettings"), locked);
    }

    /** Upgrade to Pro opens the licence manager; a key entered there is sent to the licence server, which refuses
     * it: the screen says so, and the app stays the free build. */
    @Test
    public void licenceKeyIsRefusedByTheLicenceServer() throws Exception {
        Fixtures.signIn("alice");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        GalvibexClient home = home();
        upgradeToPro(home);
        Activity licence = Robolectric.buildActivity(LicenseManager.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(licence.getString(R.string.app_license_key_not_found), text(licence, R.id.text1));

        licence.findViewById(R.id.check_license).performClick();
        AlertDialog enter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) enter.findViewById(R.id.text_edit)).setText("GLX-4711-0815");
        enter.getButton(Dialog.BUTTON_POSITIVE).performClick();
        String invalid = licence.getString(R.string.app_license_invalid);
        for (int i = 0; i < 100 && !invalid.equals(text(licence, R.id.text2)); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(invalid, text(licence, R.id.text2));
        assertEquals(View.VISIBLE, licence.findViewById(R.id.buy_pro).getVisibility());
        assertFalse(UberSocialApplication.getApp().getPrefs().isEnablePremium());
        assertNotNull(upgradeToPro(home()));   // still offered: the free build
    }

    /** The licence checker refuses: the splash shows the store dialog, locks its set-up button and stores the
     * app as unlicensed. */
    @Test
    public void licenceCheckerSendsToTheStore() {
        UberSocialSplash splash = Robolectric.buildActivity(UberSocialSplash.class).setup().get();
        LicenseHelper.check(splash, ReflectionHelpers.getField(splash, "mLicenseHelperCallback"));
        ShadowLooper.idleMainLooper();
        assertEquals(splash.getString(R.string.dialog_license_market_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(splash.findViewById(R.id.setup).isEnabled());
        assertFalse(UberSocialApplication.getApp().getPrefs().isLicensedVersion());
    }

    /** Market billing answers unpaid: a purchase opens no checkout, and purchase data the market did not sign
     * is not recorded. */
    @Test
    public void billingAnswersUnpaid() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new Binder());
        BillingService billing = Robolectric.buildService(BillingService.class).create().get();
        billing.requestPurchase("galvibex_pro");
        ShadowLooper.idleMainLooper();
        assertEquals("RequestPurchase answered RESULT_BILLING_UNAVAILABLE", ShadowLog.getLogsForTag("BillingRequest").get(0).msg);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Intent forged = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", "{\"nonce\":1,\"orders\":[{\"purchaseState\":0,\"productId\":\"galvibex_pro\","
                        + "\"orderId\":\"1\",\"purchaseTime\":1}]}")
                .putExtra("inapp_signature", "c2lnbmVk");
        Robolectric.buildService(BillingService.class, forged).create().startCommand(0, 1);
        try (Cursor c = new UTDatabaseOpenHelper(app).getReadableDatabase().rawQuery("select count(*) from purchased", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    private static GalvibexClient home() {
        return Robolectric.buildActivity(GalvibexClient.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Picks Upgrade to Pro in the options menu, if the menu offers it; returns the item. */
    private static android.view.MenuItem upgradeToPro(GalvibexClient home) {
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        android.view.MenuItem item = menu.findMenuItem(home.getString(R.string.menu_pro_upgrade));
        if (item != null) home.onOptionsItemSelected(item);
        return item;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
