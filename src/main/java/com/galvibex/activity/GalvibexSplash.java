package com.galvibex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.api.PostUpService;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.oauth.RequestTokenActivity;

import java.util.GregorianCalendar;

public class GalvibexSplash extends Activity{


GalvibexSplash _this;
private UberSocialApplication application;


Button button=null;

    final String TAG = "TwydroydSplash".length() == 0 ? null : "TwidroydSplash";

    Handler mHandler;
    static final int DIALOG_ERROR = 1;
    static final int DIALOG_SHOW_EULA = 2;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        _this = this;

        application = UberSocialApplication.getApp(_this);

        if (application.getPrefs().isUpgradeFromTwidroyd()) {
            application.getPrefs().setISNotUpgradeFromTwidroyd();
        }

      requestWindowFeature(Window.FEATURE_NO_TITLE);

        mHandler = new Handler();
            setContentView(R.layout.main_splash2);

        
                ImageView splash_pic = (ImageView) findViewById(R.id.logo);
                button = (Button) findViewById(R.id.setup);
                initSignUpLink();
                    splash_pic.setImageResource(R.drawable.ui_launch_free);

                button.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View view) {
                        handleClick();
                    }
                });

                handleExtendedSplashScreenSetup();


        PostUpService.updateAdConfiguration(getBaseContext());


        
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ERROR:
                dialog = new AlertDialog.Builder(_this)
                        .setIcon(R.drawable.appicon_ut)
                        .setMessage(getText(R.string.alert_connection_failed))
                        .setTitle(getText(R.string.dialog_title_error))
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }
                        )
                        .create();
                break;
            case DIALOG_SHOW_EULA:
                dialog = new AlertDialog.Builder(_this)
                        .setIcon(R.drawable.appicon_ut)
                         .setTitle(R.string.info_eula_title)
                        .setMessage(R.string.info_eula)
                .setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                               application.getPrefs().setEULAAcccept();

                                application.getPrefs().setLastDirectMessageCheck(TwitterApiPlus.getDB(_this), new GregorianCalendar().getTimeInMillis());


                                Intent intent = new Intent(_this, RequestTokenActivity.class);
                                 startActivity(intent);
                                 finish();
                                }
                })
                            .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Toast.makeText(_this, _this.getText(R.string.info_existing_app_no_eula_accept), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            })
                        
                     .create();
                break;

        }

                                                            
        return dialog;
    }



    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {

        Log.i(TAG, "onActivityResult");
        if (requestCode == 100)
        {
            setResult(RESULT_OK);
            finish();
             
        }


    }




    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume called");

          TwitterApiPlus.getDB(getBaseContext());




    }


        void handleExtendedSplashScreenSetup() {
            Button trendsButton = (Button) findViewById(R.id.trends);
            Button searchButton = (Button) findViewById(R.id.search);
            Button channelButton = (Button) findViewById(R.id.channels);
            if (!application.getPrefs().isChannelsActive()) {
                channelButton.setVisibility(View.GONE);
            }

            if (trendsButton != null) {
                trendsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        setResult(201);
                        finish();
                    }
                });
                searchButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        setResult(200);
                        finish();
                    }
                });
                
                channelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        setResult(202);
                        finish();
                    }
                });
            }
        }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_ENTER:
                handleClick();
                break;
            case KeyEvent.KEYCODE_BACK:
                    finish();

                Intent  broadcastintent = new Intent("Twidroyd.Tabswitch");
                broadcastintent.putExtra("Action", "exit");
                sendBroadcast(broadcastintent);



                    break;
            default:
                result = false;
        }
        return result;
    }

 private void handleClick()
 {
      if (!application.getPrefs().isEulaAccepted() ){  //we didn't agreed

          myShowDialog(DIALOG_SHOW_EULA);

      }

      else


     {
       Intent intent = new Intent(_this, RequestTokenActivity.class);
       startActivityForResult(intent, 100);

}
                                               


    }



public void myShowDialog(int in)
{

    try{
        this.showDialog(in);

    }
    catch(Exception e)
    {
Log.i(TAG, "Show dialog failed " + in);
        }
    }



    private void initSignUpLink() {

            TextView t = (TextView)findViewById(R.id.login_sign_up_here);
                if (t != null)
                    {
            t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.twitter.com/signup"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                }
            });
            Spannable  ss = new SpannableString(getText(R.string.login_sign_up_here));
            // colour the part after the question mark
            if (ss.toString().indexOf("?") > 0) {
                ss.setSpan(new ForegroundColorSpan(0xFF0099FF),  ss.toString().indexOf("?") + 1, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                t.setText(ss);
            }

            final int color = 0xFFB0B7BC;
        TextView other = (TextView)findViewById(R.id.use_other_login_service);
        other.setTextColor(color);
        other.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
                    Intent intent = new Intent(_this, LoginDialog.class);
                    startActivity(intent);
                    finish();
                }
        });
    }
}
