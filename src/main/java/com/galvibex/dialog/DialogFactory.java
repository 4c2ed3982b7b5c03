/*
 * Builds the app's common alert dialogs with the builder of the widgets-package AlertDialog, and
 * wires each button to an action. Actions include opening system settings, starting app
 * activities, running Twitter actions through TwitterHandler, the calling activity or
 * UnFollowTask, and recording analytics events. Each public method returns what the builder's
 * create() gives, so showing the dialog is up to the caller. Some dialogs read shared static state
 * when built or clicked: the rate-limit figures on TwitterApiWrapper and
 * UberSocialActivity.currentStatus. The search-user dialog keeps its OK button disabled until
 * non-blank text is typed, and hides the keyboard through a delayed chain of private helpers.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialActivity;
import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.UberSocialProfile;
import com.galvibex.SendTweet;
import com.galvibex.activity.WhatsNewActivity;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.legacytasks.TwitterHandler;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.tasks.UnFollowTask;
import com.galvibex.tasks.base.TaskParams;
import com.galvibex.tasks.base.TaskParamsUsername;
import com.galvibex.ui.adapter.TweetAdapter;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.helper.UCLogger;

import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * This factory creates all the common dialogs here.
 */
public class DialogFactory {

    /**
     * Asks the user to turn on location. OK opens the system location-source settings through
     * startActivityForResult with request code 1, so the activity's onActivityResult sees code 1
     * when the user comes back. The negative button has a null listener and runs no code of its
     * own.
     */
    public static AlertDialog createEnableLocationDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.dialog_enable_location)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Guards against devices with no activity for the settings action; the
                        // failure is only logged at info level and nothing else happens.
                        try {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivityForResult(myIntent, 1);
                        } catch (ActivityNotFoundException e) {
                            UCLogger.i("LocationDialog", "Activity not exists");
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

    /**
     * A newline is appended to the message, so "Timeout" is shown as "Timeout\n"; a null msg
     * becomes the text "null\n" by string concatenation. The OK listener does nothing itself.
     */
    public static final Dialog createErrorDialog(final Context context, final String msg, final String title) {
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.appicon_ut)
                .setMessage(msg + "\n")
                .setTitle(title)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .create();
    }

    /**
     * Shared builder for the license dialogs: the caller gives the message text, the string
     * resource ids of both buttons and their callbacks. The retry and unlicensed variants differ
     * only in those arguments.
     */
    private static final Dialog createLicenseDialog(Activity currentActivity, String error, int positiveButton, int negativeButton, DialogInterface.OnClickListener onOkCallback, DialogInterface.OnClickListener onCancelCallback) {
        return new AlertDialog.Builder(currentActivity)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.dialog_license_title)
                .setMessage(error)
                .setPositiveButton(positiveButton, onOkCallback)
                .setNegativeButton(negativeButton, onCancelCallback)
                .create();
    }

    /**
     * currentError is a string resource id, resolved through CrashAvoidanceHelper.getString; the
     * buttons are Retry and Cancel, and the given callbacks decide what each does.
     */
    public static final Dialog createLicenseRetryDialog(Activity currentActivity, int currentError, DialogInterface.OnClickListener onOkCallback, DialogInterface.OnClickListener onCancelCallback) {
        return createLicenseDialog(currentActivity, CrashAvoidanceHelper.getString(currentActivity, currentError), R.string.general_retry, R.string.general_cancel, onOkCallback, onCancelCallback);
    }

    /**
     * Fixed error dialog for an over-long message; the title is fetched as text through the
     * context rather than passed as a resource id.
     */
    public static final Dialog createMsgTooLongDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.appicon_ut)
                .setMessage(R.string.dialog_mesage_too_long)
                .setTitle(context.getText(R.string.dialogtitle_error))
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .create();
    }

    /**
     * The message is built once, here, by getRateLimitMessage, so the dialog shows the
     * TwitterApiWrapper figures as they were at creation and does not update while open.
     */
    public static final Dialog createRateLimitDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.appicon_ut)
                .setMessage(getRateLimitMessage(context))
                .setTitle(R.string.alert_rate_limit_title)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .create();
    }

    public static Dialog createRecommendationPopUp(final GalvibexClient context, UberSocialApplication app) {
        // The shown flag is written before the dialog is even built, so it is set whether or not
        // the dialog is shown or answered.
        app.getPrefs().setRecommendTwidroydWindowShow();

        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.appicon_ut)
                .setMessage(R.string.recommendation_dialog_text)
                .setTitle(context.getText(R.string.recommendation_dialog_title))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes opens the compose screen with preset text; the extras add a display
                        // title and set the attach-buttons flag to true.
                        Intent rec = new Intent(context, SendTweet.class);
                        final String preText;
                        // Exact, case-sensitive match on the device model; every other model gets
                        // the general recommendation text.
                        if (Build.MODEL.equals("Kindle Fire"))
                            preText = context.getText(R.string.recommend_twidroyd_text_alternative_Kindle).toString();
                        else preText = context.getText(R.string.recommend_twidroyd_text_alternative).toString();
                        rec.putExtra(Intent.EXTRA_TEXT, preText);
                        rec.putExtra("twidroyd_display_message", context.getString(R.string.recommend_twidroyd_title));
                        rec.putExtra("twidroyd_disable_attach_buttons", true);
                        context.startActivity(rec);
                        dialog.dismiss();
                        // The event is recorded after the compose screen is started and the dialog
                        // dismissed; No records the same event name with Answer "No".
                        AnalyticsHelper.trackEvent("shout-out", AnalyticsHelper.asMap("Answer", "Yes"));
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.trackEvent("shout-out", AnalyticsHelper.asMap("Answer", "No"));
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Yes hands the tweet, listener and adapter to TwitterHandler.doReportSpam. The activity's
     * Application is cast to UberSocialApplication, so an activity in another application class
     * would throw ClassCastException on click.
     */
    public static final Dialog createReportSpamDialog(final Activity activity, final Tweet tweet, final UIInteractionListener listener, final TweetAdapter adapter) {
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.dialog_reportspam)
                .setMessage(R.string.dialog_are_you_sure)
                .setPositiveButton(R.string.alert_dialog_n_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                TwitterHandler.doReportSpam((UberSocialApplication) activity.getApplication(), activity, tweet, listener, adapter);
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_n_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    public static final Dialog createRetweetAreYouSureDialog(final Activity activity, final Tweet tweet, final TwitterAccount user, final UIInteractionListener listener) {

        // Decided once at creation: if the tweet is already this account's retweet, the title
        // reads as unretweet instead of retweet.
        final boolean isMyRetweet = TwitterHandler.isMyRetweet(tweet, user);
        final int title = isMyRetweet ? R.string.unretweet : R.string.dialog_retweet;

        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(title)
                .setMessage(R.string.dialog_are_you_sure)
                .setPositiveButton(R.string.alert_dialog_n_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The same call is made for both titles, so the choice between
                                // retweet and unretweet is left to TwitterHandler.reTweet; the
                                // Application cast has the same requirement as in the spam dialog.
                                TwitterHandler.reTweet((UberSocialApplication) activity.getApplication(), activity, tweet, user, listener);
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_n_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * Exit question of the timeline screens: yes also clears the personal settings, no only exits.
     */
    public static final Dialog createExitDialog(final UberSocialActivity activity) {
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.dialog_exit_application_title)
                .setMessage(R.string.dialog_exit_application_message)
                .setPositiveButton(R.string.alert_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Yes passes true and No passes false; neither button dismisses
                                // the dialog here.
                                activity.exitApplication(true);
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                activity.exitApplication(false);
                            }
                        })
                .create();
    }

    /**
     * Reports the screen's current tweet as spam once confirmed.
     */
    public static final Dialog createReportSpamDialog(final UberSocialActivity activity) {
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.dialog_reportspam)
                .setMessage(R.string.dialog_are_you_sure)
                .setPositiveButton(R.string.alert_dialog_n_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // No tweet is passed; the activity reports whatever it treats as
                                // current.
                                activity.doReportSpam();
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_n_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * Retweets the screen's current tweet from the account in use once confirmed.
     */
    public static final Dialog createRetweetAreYouSureDialog(final UberSocialActivity activity) {
        return new AlertDialog.Builder(activity)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.dialog_retweet)
                .setMessage(R.string.dialog_are_you_sure)
                .setPositiveButton(R.string.alert_dialog_n_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // currentStatus is a static field read when Yes is pressed, not
                                // when the dialog is built; it must be non-null then, or reading
                                // its id throws NullPointerException. The first argument is always
                                // null here.
                                activity.reTweet(null, UberSocialActivity.currentStatus.id);
                            }
                        })
                .setNegativeButton(R.string.alert_dialog_n_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * Shown after following a user: who it is, with a way to undo the follow from the account in
     * use.
     */
    public static final Dialog createUnFollowDialog(final Context context, final String username, String name, String description,
            String profileImageUrl, final com.galvibex.tasks.base.UIInteractionListener listener, final UberSocialApplication application) {
        // Title is the "now following" text, a space, then name. Message is "@" plus username,
        // with the description after a blank line only when it is non-null; username "dev" with
        // description "Hi" gives "@dev\n\nHi", and an empty description still adds the two
        // newlines.
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(context.getText(R.string.info_now_following) + " " + name)
                .setMessage("@" + username + (description != null ? "\n\n" + description : ""))
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.unfollow,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Unfollow runs UnFollowTask with one TaskParamsUsername, built
                                // from the application, the username and the account that the
                                // TwitterApiPlus singleton returns at click time, not at creation.
                                new UnFollowTask().execute(listener, new TaskParams[]{new TaskParamsUsername(application, username,
                                        com.galvibex.misc.TwitterApiPlus.getInstance().getAccount())});
                            }
                        })
                .create();
    }

    public static final Dialog createSearchUserDialog(final GalvibexClient context) {
        // Fetched once and shared by the cancel and dismiss listeners below.
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        final Dialog dlg = new AlertDialog.Builder(context)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.dialog_title_search_user)
                .setMessage(R.string.dialog_message_search_user)
                .setView(R.layout.simple_text_entry_single_line)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface alertDialog, int whichButton) {
                                // The field is looked up inside the dialog, so the layout given to
                                // setView must hold a view with id text_edit.
                                final Dialog d = (AlertDialog) alertDialog;
                                final EditText tv = (EditText) d.findViewById(R.id.text_edit);
                                // The raw text is appended to the fixed profile URL prefix without
                                // trimming; the watcher only checks the trimmed length, so
                                // surrounding spaces reach the URI path.
                                context.startActivity(new Intent(context, UberSocialProfile.class)
                                        .setData(Uri.parse("http://twitter.com/" + tv.getText().toString())));

                            }
                        })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel schedules a keyboard hide, and the dismiss listener schedules one
                        // as well.
                        hideKeyboardWithDelay(imm, context);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        hideKeyboardWithDelay(imm, context);
                    }
                })
                .create();

        // Set after create() and run when the dialog is shown, when the positive button can be
        // fetched; OK starts disabled so an empty search cannot be sent.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final AlertDialog dlg = (AlertDialog) dialogInterface;
                final Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setEnabled(false);
                }

                // Not null-checked, so the text_edit view must be present when the dialog is
                // shown.
                final EditText userName = (EditText) dlg.findViewById(R.id.text_edit);
                userName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // do nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Without a positive button the watcher has nothing to toggle and returns.
                        if (button == null)
                            return;

                        // Length after trimming: "  " gives 0 and keeps OK disabled, " a" gives 1
                        // and enables it; clearing the field disables it again.
                        final int textLength = s.toString().trim().length();
                        if (textLength > 0) {
                            // The isEnabled checks mean setEnabled is only called when the state
                            // actually changes.
                            if (!button.isEnabled()) {
                                button.setEnabled(true);
                            }
                        } else {
                            if (button.isEnabled()) {
                                button.setEnabled(false);
                            }
                        }
                    }
                });
            }
        });

        return dlg;
    }

    /**
     * End of the hide chain: hideKeyboardWithDelay calls hideKeyboard, which posts a runnable that
     * calls this method, which calls callHideKeyboard.
     */
    private static void hideKeyboardNow(InputMethodManager imm, GalvibexClient context) {
        callHideKeyboard(imm, context);
    }

    /**
     * Despite the name it adds no delay itself; the 200 ms wait comes from hideKeyboard.
     */
    private static void hideKeyboardWithDelay(final InputMethodManager imm, final GalvibexClient context) {
        hideKeyboard(imm, context);
    }

    /**
     * Each call makes a new main-looper Handler and posts the hide 200 ms later. Nothing cancels
     * it, so it runs even if the dialog is already gone, and it keeps imm and context until then.
     */
    private static void hideKeyboard(final InputMethodManager imm, final GalvibexClient context) {
        final Runnable hideKeyboardRunnable = new Runnable() {
            @Override
            public void run() {
                hideKeyboardNow(imm, context);
            }
        };
        final Handler hideKeyboardHandler = new Handler(Looper.getMainLooper());
        hideKeyboardHandler.postDelayed(hideKeyboardRunnable, 200);
    }

    private static void callHideKeyboard(InputMethodManager imm, GalvibexClient context) {
        // Uses the activity window's decor view token, so the hide targets the activity window.
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
        final View decorView = context.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(decorView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Buy and Cancel license dialog; goMarketCallback runs on Buy. A null string skips formatting
     * and reaches the builder as a null message.
     */
    public static final Dialog createUnlicensedDialog(Activity currentActivity, int currentError, DialogInterface.OnClickListener goMarketCallback, DialogInterface.OnClickListener onCancelCallback) {
        String currentErrorString = CrashAvoidanceHelper.getString(currentActivity, currentError);
        if (currentErrorString != null) {
            // The resource text is used as a format pattern with the app's Twitter name as its one
            // argument; String.format ignores the argument if the text has no specifier.
            currentErrorString = String.format(currentErrorString, GalvibexCustomization.GALVIBEX_TWITTER_NAME);
        }
        return createLicenseDialog(currentActivity, currentErrorString, R.string.general_buy, R.string.general_cancel, goMarketCallback, onCancelCallback);
    }

    /**
     * Both buttons mark the dialog as shown in prefs, so it is marked only when answered. Yes
     * first starts WhatsNewActivity, then marks, dismisses and tracks; No tracks first.
     */
    public static final Dialog createWhatsNewPopUp(final Context context, final UberSocialPreferences prefs) {
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.appicon_ut)
                .setMessage(R.string.changelog_text)
                .setTitle(context.getText(R.string.changelog_title))
                .setPositiveButton(R.string.changelog_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.startActivity(new Intent(context, WhatsNewActivity.class));
                                prefs.setWhatsNewDialogShown();
                                dialog.dismiss();
                                AnalyticsHelper.trackEvent("tour-open", AnalyticsHelper.asMap("Answer", "Yes"));
                            }
                        })
                .setNegativeButton(R.string.changelog_button_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AnalyticsHelper.trackEvent("tour-open", AnalyticsHelper.asMap("Answer", "No"));
                                prefs.setWhatsNewDialogShown();
                                dialog.dismiss();
                            }
                        })
                .create();
    }


    /* HELPERS METHODS */

    public static String getRateLimitMessage(Context context) {
        // The pattern gives a 12-hour time with an AM/PM marker, such as "3:05PM", in the device's
        // default locale and time zone.
        Format dateFormat = new SimpleDateFormat("h:mma");
        // server_rate_reset is treated as epoch seconds and multiplied by 1000L into milliseconds;
        // the long literal makes the product a long, so large values do not overflow int.
        return context.getText(R.string.alert_rate_limit) + "\n\nMaximum Requests: " + TwitterApiWrapper.server_rate_max + "\nRequests Left: " + TwitterApiWrapper.server_rate_limit +
                "\nReset at: " + dateFormat.format(1000L * TwitterApiWrapper.server_rate_reset);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private DialogFactory() {
        // do nothing
    }
}
