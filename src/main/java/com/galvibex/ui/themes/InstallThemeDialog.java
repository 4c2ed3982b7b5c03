/*
 * Shows a cancellable progress dialog, downloads a theme configuration, and on success builds a
 * preview (icon, title, description) inside an install confirmation. Confirming applies the
 * configuration to the application, records an event and offers a restart dialog. Both download
 * callbacks post their UI work through a Handler created in installTheme, so dialogs are touched
 * on that thread whatever thread reports the result. The progress dialog's visibility is the
 * shared signal: once it is cancelled, the success path shows nothing.
 */
package com.galvibex.ui.themes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velratra.android.api.FlurryLogging;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;

/**
 * Downloads a remote theme configuration, previews it, and installs it on confirmation.
 */
public class InstallThemeDialog {

    public static void installTheme(final Context ctx, final String configurationUrl, final UberSocialApplication application) {

        final ProgressDialog mProgressDialog = new ProgressDialog(ctx);

        mProgressDialog.setTitle(R.string.theme_downloading);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(true);
        // Cancelling only hides the dialog; the download keeps running, and the check in the
        // success callback then drops its result.
        mProgressDialog.setButton2(ctx.getText(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProgressDialog.cancel();
            }
        });
        mProgressDialog.show();

        // The Handler binds to the calling thread's Looper, so installTheme must be called from a
        // thread that has one, normally the UI thread.
        final Handler mHandler = new Handler();

        ThemeAPI.RemoteConfiguration r = new ThemeAPI.RemoteConfiguration(ctx, configurationUrl) {

            @Override
            public void onSuccess(final ThemeAPI.RemoteConfiguration remoteConfig, final String themeName, final String themeDescription, final String remoteIcon) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Stops here if the user cancelled while downloading, so no preview pops
                        // up afterwards.
                        if (!mProgressDialog.isShowing()) return;
                        RelativeLayout l = new RelativeLayout(ctx);

                        TextView mTitle = new TextView(ctx);
                        TextView mDescription = new TextView(ctx);
                        ImageView mIcon = new ImageView(ctx);


                        final float scale = ctx.getResources().getDisplayMetrics().density;
                        // Converts 45 dp to pixels, rounding to the nearest: at density 1.5, 45 *
                        // 1.5 + 0.5 = 68.0, giving 68 px.
                        int pix = (int)(45 * scale + 0.5f);
                        l.setPadding(20, 0, 20, 10);

                        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(pix,pix);
                        relativeParams.setMargins(0, 8, 8, 8);


                        mIcon.setPadding(1, 1, 1, 1);
                        mIcon.setBackgroundColor(Color.WHITE);
                        l.addView(mIcon,relativeParams);
                        // Ids let the RelativeLayout rules below refer to the icon and the title;
                        // they only need to be distinct within this layout.
                        mIcon.setId(1889);
                         //theme title
                        mTitle.setId(1891);
                         //theme description
                        mDescription.setId(1890);
                        mDescription.setMaxLines(2);


                        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        mTitle.setTextColor(Color.WHITE);
                        mTitle.setTypeface( Typeface.create(Typeface.DEFAULT,Typeface.BOLD) );


                             // The title sits to the right of the icon with a 2 px gap beneath it.
                             relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                             relativeParams.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
                             relativeParams.setMargins(0, 0, 0, 2);
                             l.addView(mTitle, relativeParams);

                             // The description is placed right of the icon and below the title, so
                             // it depends on the ids set above.
                             relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                             relativeParams.addRule(RelativeLayout.RIGHT_OF, mIcon.getId());
                             relativeParams.addRule(RelativeLayout.BELOW, mTitle.getId());
                             l.addView(mDescription, relativeParams);


                             mIcon.setScaleType(ScaleType.FIT_START);
                             mIcon.setBackgroundColor(Color.TRANSPARENT);



                        mTitle.setText(themeName);
                        mDescription.setText(themeDescription);
                        // The remote icon string is treated as a local or content URI; without one
                        // the icon is hidden.
                        if (remoteIcon != null)
                            mIcon.setImageURI(Uri.parse(remoteIcon));
                        else
                            mIcon.setVisibility(View.GONE);

                        // The progress dialog is dismissed just before the preview appears, and also
                        // on error.
                        mProgressDialog.dismiss();

                        Dialog installDialog = new AlertDialog.Builder(ctx)
                                .setIcon(R.drawable.appicon_ut)
                                .setView(l)
                                .setTitle(R.string.theme_provider_install_title)
                                .setMessage(ctx.getText(R.string.theme_provider_install_message))
                                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Applying happens before logging and before the restart
                                        // prompt, so the theme is stored even if the user declines
                                        // to restart.
                                        remoteConfig.apply(application);

                                        FlurryLogging.trackEvent("theme", "install", configurationUrl);
                                        // Ask to restart the app so the theme takes effect

                                        Dialog restartDialog = new AlertDialog.Builder(ctx)
                                                .setIcon(R.drawable.appicon_ut)
                                                .setTitle(R.string.info_change_restart_needed_title)
                                                .setMessage(R.string.info_change_restart_needed)
                                                .setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The broadcast carries an "exit" action extra;
                                                        // whatever restart happens depends on the receiver
                                                        // registered for this action.
                                                        Intent intent = new Intent("Twidroyd." + "Tabswitch");
                                                        intent.putExtra("Action", "exit");
                    
                                                        ctx.sendBroadcast(intent);
                                                    }
                                                })
                                                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .create();

                                        restartDialog.show();
                                    }
                                })
                                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .create();

                        // Showing can throw if the context's window is gone, for example when the
                        // activity finished during the download; the exception is swallowed so the
                        // callback does not crash.
                        try {
                            installDialog.show();
                        } catch (Exception e) {
                            // silently ignore
                        }
                    }
                });
            }

            @Override
            public void onError(ThemeAPI.RemoteConfiguration remoteConfig, Exception e) {

                // On failure only the progress dialog is closed; no error message is shown to the
                // user.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                         mProgressDialog.dismiss();
                    }
                });
            }
        };

        // Starts the request; results arrive through onSuccess or onError above.
        r.download();
    }

}
