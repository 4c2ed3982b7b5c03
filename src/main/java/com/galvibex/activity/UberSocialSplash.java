/*
 * Shows a first-run screen whose setup button launches RequestTokenActivity for a result. When
 * that result comes back with RESULT_OK under request code 100, setup is marked complete and the
 * screen closes. In the pro build, onCreate either starts a license check or reuses the stored
 * outcome. The mLicenseHelperCallback methods then write the outcome to preferences, toggle the
 * setup button and show the market or retry dialog by id through onCreateDialog. Each setup click
 * saves the follow checkbox's state to preferences and reports it to analytics. A sign-up link
 * opens the signup page in a browser, with a fallback search for a browser activity.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.oauth.RequestTokenActivity;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.helper.LicenseHelper;
import com.solronex.helper.UCLogger;

import java.util.List;


/**
 * Splash screen that starts the account setup and, for the pro version, checks the license.
 */
public class UberSocialSplash extends Activity {
	
	/**
	 * Dialog ids are passed to CrashAvoidanceHelper.showDialog and matched in onCreateDialog, so
	 * each must differ from the other cases there, including the literal 1.
	 */
	private static final int DIALOG_RETRY = 1380275282;
	
	private static final int DIALOG_GOTO_MARKET = 1196381263;
	/**
	 * Assigned in onCreate, so it is null before that point, which is why the license callbacks
	 * check it for null.
	 */
	private UberSocialPreferences prefs;
	private UberSocialApplication application;
	private CheckBox mFollowUberSocTwitterUser;
	/**
	 * Enabled only when setup may proceed; the license callbacks can run at any time and
	 * null-check it before toggling.
	 */
	Button setupButton = null;

    final String logTag = "TwidroydSplash";

	protected SQLiteDatabase database;

    /**
     * Set only when onCreate starts a license check; the retry dialog and onDestroy both tolerate
     * it being null.
     */
    private LicenseHelper.LicenseCheckerData mLicenseCheckerData;
    Handler handler;

	/**
	 * The database handle is fetched from the TwitterApiPlus singleton at construction time,
	 * before onCreate runs.
	 */
	public UberSocialSplash() {
		database = TwitterApiPlus.getInstance().getDB();
	}

	/**
	 * Launches sign-in under request code 100, which onActivityResult matches, then records the
	 * follow choice. An unchecked box stores false and tracks one "No" event; a checked box tracks
	 * three events and stores true.
	 */
	private void handleClick() {
		startActivityForResult(new Intent(this, RequestTokenActivity.class), 100);

        if(!mFollowUberSocTwitterUser.isChecked()) {
            application.getPrefs().setDoFollow( false );
            AnalyticsHelper.trackEvent("follow_ubersocial", AnalyticsHelper.asMap("Answer", "No"));
        } else {
            AnalyticsHelper.trackEvent("follow-ubersocial", GalvibexCustomization.GALVIBEX_TWITTER_NAME );
            AnalyticsHelper.trackEvent("follow_ubersocial", AnalyticsHelper.asMap( "Answer", "Yes" ) );
            AnalyticsHelper.trackEvent("follow_ubersocial", "from_splash", "Yes");
            application.getPrefs().setDoFollow( true );
        }
	}

    /**
     * Wires the sign-up link and colours parts of the link and logo texts; nothing happens when
     * the layout has no sign-up view.
     */
    private void initSignUpLink() {
       TextView signupLink = (TextView)findViewById(R.id.login_sign_up_here);
        final TextView appname = (TextView)findViewById(R.id.logo_text);

       if(signupLink != null) {
           signupLink.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   Uri WebsiteURI = Uri.parse("https://mobile.twitter.com/signup");
                   try {
                       // First attempt: an implicit VIEW intent for the page, marked BROWSABLE and
                       // typed text/html.
                       Intent in = new Intent("android.intent.action.VIEW", WebsiteURI);
                       in.addCategory(Intent.CATEGORY_BROWSABLE);
                       in.setDataAndType(WebsiteURI, "text/html");

                       startActivity(in);
                   }catch (ActivityNotFoundException ae){
                       Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                       PackageManager packageManager = getPackageManager();
                       launchBrowser.setDataAndType(WebsiteURI, "text/html");

                       List<ResolveInfo> availableActivity = packageManager.queryIntentActivities(launchBrowser, 0);
                       for(ResolveInfo info: availableActivity){
                           if (info.activityInfo.name.contains("BrowserActivity")){
                               Intent intent = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName);
                               ComponentName componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                               intent.setAction(Intent.ACTION_VIEW);
                               intent.addCategory(Intent.CATEGORY_BROWSABLE);
                               intent.setComponent(componentName);
                               intent.setData(WebsiteURI);
                               startActivity(intent);
                               break;
                           }
                       }
                   }

               }
           });
           Spannable WordtoSpan = new SpannableString(getText(R.string.login_sign_up_here));
           // Colours everything after the first "?" green; for example, a "?" at index 10 of a
           // 19-character text colours indices 11 to 18. A "?" at index 0, or no "?" at all,
           // leaves the text uncoloured.
           if(WordtoSpan.toString().indexOf("?") > 0)
           WordtoSpan.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.button_splash_green, null)), WordtoSpan.toString().indexOf("?") + 1, WordtoSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           signupLink.setText(WordtoSpan);

           Spannable UberSpan = new SpannableString(getText(R.string.ubersocial));
           // Colours from the first "S" to the end; for example, an "S" at index 4 colours from
           // index 4 on. An "S" at index 0, or none, skips the span.
           if(UberSpan.toString().indexOf("S") > 0 )
           UberSpan.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.button_splash_green, null)), UberSpan.toString().indexOf("S"), UberSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           appname.setText(UberSpan);


       }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		UCLogger.i(logTag, "onActivityResult");

		// Only a successful return from the sign-in started by handleClick closes the splash; any
		// other result leaves it open so the user can try again.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			
			application.getPrefs().setSetupComplete();
			finish();
		}
	}

    /**
     * Receives the outcome of LicenseHelper.check or LicenseHelper.retry. This callback is the
     * only place a started check re-enables or disables the setup button.
     */
    private LicenseHelper.LicenseCallback mLicenseHelperCallback = new LicenseHelper.LicenseCallback() {
        @Override
        public void onAllow()
        {
            AnalyticsHelper.trackEvent( "license", "successful" );
            if ( setupButton != null )
                setupButton.setEnabled( true );
            if (prefs != null) {
				prefs.setLicenseAlreadyChecked(true);  // mark license check as "done" so we don't check every start up
				prefs.setLicensedVersion(true);
			}
        }
        @Override
        public void onGoToMarket()
        {
            AnalyticsHelper.trackEvent( "license", "unsuccessful");
            if (prefs != null) {
				// Storing the failed outcome as already checked means the next launch takes
				// onCreate's second branch and shows the market dialog without checking again.
				prefs.setLicenseAlreadyChecked(true);
				prefs.setLicensedVersion( false );
			}
            CrashAvoidanceHelper.showDialog(UberSocialSplash.this, DIALOG_GOTO_MARKET);
            if ( setupButton != null )
                setupButton.setEnabled( false );
        }
        @Override
        public void onRetry()
        {
            AnalyticsHelper.trackEvent("license", "retry");
            // A retry keeps the button enabled; the retry dialog's positive button re-sends the
            // check.
            CrashAvoidanceHelper.showDialog(UberSocialSplash.this, DIALOG_RETRY);
            if ( setupButton != null )
                setupButton.setEnabled( true );
        }
        @Override
        public void onError()
        {
            // Only tracked: the button stays as onCreate left it, which is disabled when a check
            // was started, and nothing is stored, so the next launch checks again.
            AnalyticsHelper.trackEvent( "license", "error" );
        }
    };

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        handler = new Handler();
        
        application = UberSocialApplication.getApp( this );
        prefs = application.getPrefs();



		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_splash2);

		ImageView img = (ImageView) this.findViewById(R.id.logo);

		setupButton = (Button) this.findViewById(R.id.setup);
        mFollowUberSocTwitterUser = (CheckBox) this.findViewById( R.id.follow_ubersocial );
        mFollowUberSocTwitterUser.setChecked( true );

        if ( GalvibexCustomization.IS_UBERSOCIAL_PRO  )
        {
            // No stored outcome yet: the button stays disabled until a callback decides.
            if ( !prefs.isLicenseAlreadyChecked() )
            {
                setupButton.setEnabled( false );
                mLicenseCheckerData = LicenseHelper.check( this, mLicenseHelperCallback );
            }
            else if ( !prefs.isLicensedVersion() )
            {
                setupButton.setEnabled( false );
                CrashAvoidanceHelper.showDialog( this, DIALOG_GOTO_MARKET );
            }
            else
                setupButton.setEnabled( true );
        }
        else if ( !GalvibexCustomization.IS_UBERSOCIAL_PRO   )
			setupButton.setEnabled( true );

        initSignUpLink();

	 	img.setImageResource((R.drawable.startup_screen_logo));

		setupButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				handleClick();

			}

		});

        // Tracked once per onCreate, so a recreated activity reports again.
        AnalyticsHelper.trackEvent("splash", AnalyticsHelper.asMap());
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d;
		switch ( id )
		{
			// A connection-failed alert whose OK button only closes it.
			case 1:
				d = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).
						setMessage(getText(R.string.alert_connection_failed)).setTitle(getText(R.string.dialog_title_error)).
						setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
										int whichButton)
									{
									}
								}
						).create();
				return d;

			// The positive button opens a fixed web address in a new task. Both buttons dismiss
			// the dialog, and the dismiss listener finishes the activity, so any dismissal closes
			// the splash.
			case UberSocialSplash.DIALOG_GOTO_MARKET:
				d = DialogFactory.createUnlicensedDialog(this, R.string.dialog_license_market_message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent goToMarket = new Intent( Intent.ACTION_VIEW,
									Uri.parse( "http://bit.ly/1nbk4Iw" ) );
							goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity( goToMarket );
							dialog.dismiss();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				d.setOnDismissListener( new DialogInterface.OnDismissListener()
				{
					public void onDismiss( DialogInterface dialog )
                    {
						finish();
					}
				} );
				return d;

			case UberSocialSplash.DIALOG_RETRY:
				// The positive button re-sends the license request, but only if this instance
				// started a check; the negative button just closes the dialog.
				d = DialogFactory.createLicenseRetryDialog( this, R.string.dialog_license_retry_message, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Resend the request
						if ( mLicenseCheckerData != null )
							LicenseHelper.retry( mLicenseCheckerData );
					}
				},
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				return d;

			// Unknown ids return null, so no dialog is shown.
			default:
				return null;
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the license checker started in onCreate; nothing is done when no check was
        // started.
        if ( mLicenseCheckerData != null ) {
            if ( mLicenseCheckerData.getLicenseChecker() != null )
                mLicenseCheckerData.getLicenseChecker().onDestroy();
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter, unknown and D-pad down keys act like a press on the setup button.
		if ((keyCode == KeyEvent.KEYCODE_ENTER)
				|| (keyCode == KeyEvent.KEYCODE_UNKNOWN)
				|| (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
	
			handleClick();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
				Intent intent = new Intent("Twidroyd.Tabswitch");
				intent.putExtra("Action", "exit");
				sendBroadcast(intent);

			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		UCLogger.i(logTag, "onResume called");
	}

}
