/*
 * Hosts a single direct message screen by building a SingleDirectMessageFragment from the
 * launching intent and swapping it into the single_tweet_fragment container. handleIntent runs on
 * first creation and again for each new intent, so messageFragment points at the fragment most
 * recently configured. Later callbacks forward permission results to that fragment and read its
 * draft text when state is saved. The draft is stored under "dmtext" and, on re-creation,
 * overrides any text supplied through EXTRA_TEXT.
 */
package com.galvibex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.fragments.SingleDirectMessageFragment;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.twitter.DirectMessage;

public class SingleDirectMessageActivity extends UberSocialBaseActivity {
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    public static final String EXTRA_SCREENNAME = "EXTRA_ACTION_SCREENNAME";
    public static final String EXTRA_RECIPIENT_ID = "EXTRA_ACTION_RECIPIENT_ID";
    public static final String EXTRA_CLOSE_AFTER_SEND_FLAG = "EXTRA_CLOSE_AFTER_SEND_FLAG";


    private static String TAG = "SingleDirectMessageActivity";


    /**
     * Set by handleIntent; onSaveInstanceState dereferences it, so it must be assigned before
     * state is saved.
     */
    SingleDirectMessageFragment messageFragment = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.fragment_single_fragmentview);
        ThemeHelper.ActionBarStyling(app, this, R.string.title_singletweetactivity, getSupportActionBar(), true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The saved bundle is passed through so a draft typed before a configuration change can be
        // put back into the new fragment.
        handleIntent(intent, savedInstanceState);


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // No saved state here: a new intent rebuilds the fragment only from its extras, replacing
        // the one on screen.
        handleIntent(intent, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Forwarded only while the fragment is attached to this activity.
        if (messageFragment != null && messageFragment.isAdded()) {
            messageFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private void handleIntent(Intent intent, Bundle savedInstanceState) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();


        // A screen name takes precedence: when both EXTRA_SCREENNAME and EXTRA_MESSAGE are
        // present, the parcelled message is ignored.
        if (intent.hasExtra(EXTRA_SCREENNAME)) {

            messageFragment = new SingleDirectMessageFragment(intent.getStringExtra(EXTRA_SCREENNAME));

        } else if (intent.hasExtra(EXTRA_MESSAGE)) {
            messageFragment = new SingleDirectMessageFragment((DirectMessage) intent.getParcelableExtra(EXTRA_MESSAGE));

        }

        if (intent.hasExtra(EXTRA_RECIPIENT_ID)) {
            // The default of 0 applies only if the extra is present but not stored as a long.
            messageFragment.setCurrentUserId(intent.getLongExtra(EXTRA_RECIPIENT_ID, 0));
        }

        if(intent.hasExtra("notification_id")){
            // The notification id comes from the intent, with 0 used if it is not stored as an
            // int.
            NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.DM,intent.getIntExtra("notification_id",0),SingleDirectMessageActivity.this);
        }

        // Content shared from another app: a stream Uri becomes attached media, and EXTRA_TEXT
        // below prefills the message body.
        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
            Uri extraImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            messageFragment.setmSharedMedia(extraImageUri);
        }

        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            messageFragment.setMessageText(text);
        }

        // a timestamp keeps each fragment tag unique
        String tag = "singledmfragment" + System.currentTimeMillis();
        messageFragment.setUniqueTag(tag);


        // Defaults to false when the extra is absent.
        messageFragment.setCloseAfterSendFlag(intent.getBooleanExtra(EXTRA_CLOSE_AFTER_SEND_FLAG, false));

        // Runs after the EXTRA_TEXT step, so restored draft text wins over shared text.
        if (savedInstanceState != null && savedInstanceState.containsKey("dmtext")) {
            messageFragment.setMessageText(savedInstanceState.getString("dmtext"));
        }

        // replace removes any earlier message fragment in the container; commit schedules the swap
        // rather than running it at once.
        ft.replace(R.id.single_tweet_fragment, messageFragment);

        ft.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves whatever text is in the fragment so onCreate can hand it back through
        // handleIntent.
        savedInstanceState.putString("dmtext", messageFragment.getMessageText());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
