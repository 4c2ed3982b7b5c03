/*
 * Shows one Facebook post as a list header above its comments and lets the user like, unlike and
 * comment on it. A caller supplies the post through updateFacebookPost; once the view exists,
 * fillFacebookPostInfo fills the header, loads the author picture and starts asynchronous
 * FacebookNewsfeedLoadTask requests for the like state and the comments. User actions pass first
 * through FbUtil.handleFacebookEnable, which shares one CallbackManager fed by onActivityResult,
 * then start their own requests. Inner listener classes take each result, update the button,
 * adapter and the post's counts, and pass the changed post to the ChangePostListener or the parent
 * newsfeed fragment.
 */
package com.galvibex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.galvibex.fragments.uberbarfragments.FacebookNewsfeedFragment;
import com.galvibex.helper.FbUtil;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.facebook.FacebookCommentModel;
import com.galvibex.model.facebook.FacebookNewsModel;
import com.galvibex.net.FacebookNewsfeedLoadTask;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.adapter.FacebookCommentsAdapter;
import com.galvibex.ui.drawable.TwoColorDividerLine;
import com.galvibex.ui.drawable.VerticalDividerLine;
import com.galvibex.ui.widgets.CachedImageView;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;

/**
 * mCurrentPost is the single shared state: the fill methods read it, and the like and comment
 * listeners change its counts in place before handing the same object back to callers.
 */
public class SingleFacebookViewFragment extends BaseUberSocialFragment {

	public SingleFacebookViewFragment() {
		// The fragment is not retained, and onSaveInstanceState stores nothing, so after
		// recreation mCurrentPost is null and fillFacebookPostInfo draws nothing until
		// updateFacebookPost is called again.
		setRetainInstance(false);
	}

	/**
	 * Receives the same post object after a successful like, unlike or comment;
	 * LikeOrUnlikeListener.update prefers it over mParentFragment.
	 */
	public interface ChangePostListener { void onPostChanged( FacebookNewsModel post); }

	private static final String TAG = "SingleFacebookView";
	private FacebookNewsModel mCurrentPost;
	private View mMainView;
	private FacebookNewsfeedFragment mParentFragment;
	private ChangePostListener mChangeListener;
	private CachedImageView mProfileImage;
	private View mListHeader;
	private TextView mUserName;
	private Button mLikeButton;
	/**
	 * Chooses the request mode in doLikeOrUnlike. It stays false until the like check returns,
	 * which is why onViewCreated keeps the button disabled until then.
	 */
	private boolean isLiked;
	private TextView mMessageArea;
	private CachedImageView mPicture;
	private TextView mLinkText;
	private CachedImageView mLinkPicture;
	private ListView mCommentsList;
	private EditText mPostCommentArea;
	private ImageButton mPostCommentButton;
	/**
	 * Shared by both handleFacebookEnable calls; onActivityResult forwards results to it, so the
	 * login flow those calls start can report back.
	 */
	private CallbackManager callbackManager;

	AccessTokenTracker accessTokenTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		callbackManager = CallbackManager.Factory.create();

		// The tracker only forwards token changes to onSessionStateChange, which logs them;
		// onDestroy stops it.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				onSessionStateChange(currentAccessToken, null);
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The header views are found on mListHeader, not mMainView, because the header is only
		// attached to the list later, in onViewCreated.
		mMainView = inflater.inflate(R.layout.fragment_facebook_single, null);
        mListHeader = inflater.inflate( R.layout.partial_facebook_post_header, null);
        mProfileImage = (CachedImageView) mListHeader.findViewById(R.id.fb_user_profile_image);
        mUserName = (TextView) mListHeader.findViewById(R.id.fb_author_name);
        mLikeButton = (Button) mListHeader.findViewById(R.id.fb_like_button);
        mMessageArea = (TextView) mListHeader.findViewById(R.id.fb_post_message);
        mPicture = (CachedImageView) mListHeader.findViewById(R.id.fb_post_picture);
        mLinkText = (TextView) mListHeader.findViewById(R.id.fb_link_text);
        mLinkPicture = (CachedImageView) mListHeader.findViewById(R.id.fb_link_picture);
        
        mPostCommentArea = (EditText) mMainView.findViewById(R.id.fb_post_comment_text);
        mPostCommentButton = (ImageButton) mMainView.findViewById(R.id.fb_post_comment_button);
        
        // Must run after every field above is assigned, since the listeners are set on those
        // views.
        initListeners();
        
		return mMainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView and onViewCreated, so the header is already in the list; this
		// draws a post supplied before the view existed.
		showContent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only logs the session state; it changes nothing on screen.
		if (AccessToken.getCurrentAccessToken() != null) {
			onSessionStateChange(AccessToken.getCurrentAccessToken(), null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Stops the tracker created in onCreate before the fragment is torn down.
		accessTokenTracker.stopTracking();
		super.onDestroy();
	}
	
	/**
	 * Stores the post and parent. It draws at once if the view exists; otherwise showContent draws
	 * later. Any mChangeListener from an earlier call stays set.
	 */
	public void updateFacebookPost(FacebookNewsfeedFragment parent, FacebookNewsModel post) {
		mCurrentPost = post;
		mParentFragment = parent;
		if (mMainView != null )	{
			fillFacebookPostInfo();
		}
	}

	/**
	 * Unlike the other overload, this leaves mParentFragment as it was.
	 */
	public void updateFacebookPost(FacebookNewsModel post, ChangePostListener changeListener) {
		mChangeListener = changeListener;
		mCurrentPost = post;

		if (mMainView != null )	{
			fillFacebookPostInfo();
		}
	}


	@Override
	protected void showContent() {
		fillFacebookPostInfo();

        AnalyticsHelper.trackEvent("facebook_integration", "single_post");
	}
	

	/**
	 * Builds a Graph picture URL from the author's id; the download listener does nothing, so the
	 * image only appears in the view itself.
	 */
	private void loadProfileImage() {
		String fbID = mCurrentPost.getFromId();
		mProfileImage.downloadFromUrl("http://graph.facebook.com/v2.7/" + fbID + "/picture?type=square", new CachedImageView.ImageDownloadListener() {
			@Override
			public void imageDownloaded(CachedImageView v) {
				
			}
		});
	}
	
	@Override
	public void updateContent() {
		//not used
	}
	
	/**
	 * A null post leaves the screen untouched.
	 */
	private void fillFacebookPostInfo() {
		if ( mCurrentPost == null ) {
			return;
		}

		// Clearing the adapter drops the previous post's comments and tells AddCommentListener
		// that comments for this post have not loaded yet.
		setListAdapter( null );
		
		checkLikePossibility(mCurrentPost.getId(), prefs.getFbUserId());
		fillMainContent();
		loadProfileImage();
		fillLinkContent();
		loadComments();
	}

	/**
	 * Prefers the normal-size picture URL over the plain one. A non-empty link description shows
	 * the link block and hides the plain picture; otherwise the link block is hidden and the
	 * picture, if any, is shown, with video posts sent to loadVideoPreview.
	 */
	private void fillLinkContent() {
		// link
        String url = null;
        if ( mCurrentPost.getNormalPictureUrl() != null ) {
            url = mCurrentPost.getNormalPictureUrl() ;
        } else {
            url = mCurrentPost.getPictureUrl();
        }

        if (mCurrentPost.getStyledLinkDescription(uberSocialTheme.getLinkColor()).length() > 0) {
            mLinkText.setText(mCurrentPost.getStyledLinkDescription(uberSocialTheme.getLinkColor()));
            mPicture.setVisibility(View.GONE);
            if ( url == null ) {
                // Without a link picture, a vertical divider drawable marks the link text; its
                // width is 6 dp rounded to pixels, for example density 2.0 gives (int)(12.5) = 12
                // px.
                mLinkText.setBackgroundDrawable(new VerticalDividerLine((int)(6 * getResources().getDisplayMetrics().density + 0.5f), uberSocialTheme.getSmallTextColor(), uberSocialTheme.getSmallTextColor()));
                mLinkPicture.setVisibility(View.GONE);

            } else {
                mLinkPicture.downloadFromUrl(url, new CachedImageView.ImageDownloadListener() {
                    @Override
                    public void imageDownloaded(CachedImageView v) {
                        
                    }
                });
                // Clears a divider background left by an earlier post drawn into the same reused
                // views.
                mLinkText.setBackgroundColor( 0x00000000);
                mLinkPicture.setVisibility( View.VISIBLE);
            }

            mLinkText.setVisibility(View.VISIBLE);
        } else {
            mLinkText.setVisibility( View.GONE );
            mLinkPicture.setVisibility(View.GONE);
            // pure picture
            if ( url == null ) {
                mPicture.setVisibility(View.GONE);
            } else if ("video".equals(mCurrentPost.getType())){
                loadVideoPreview();
            } else {
                mPicture.downloadFromUrl(url, new CachedImageView.ImageDownloadListener() {
                    @Override
                    public void imageDownloaded(CachedImageView v) {
                        
                    }});
                mPicture.setVisibility( View.VISIBLE);
            }
        }
	}

	/**
	 * Picks the URL the same way as fillLinkContent and shows the result as a still picture in
	 * mPicture.
	 */
	private void loadVideoPreview() {
		String url = null;
		if ( mCurrentPost.getNormalPictureUrl() != null ) {
			url = mCurrentPost.getNormalPictureUrl() ;
		} else {
			url = mCurrentPost.getPictureUrl();
		}
		mPicture.downloadFromUrl(url, new CachedImageView.ImageDownloadListener() {
			@Override
			public void imageDownloaded(CachedImageView v) {
				
			}});
		mPicture.setVisibility( View.VISIBLE);

	}

	
	
	/**
	 * First sets the message, or for status posts the story, else hides the area; the type checks
	 * below can then overwrite that choice.
	 */
	private void fillMainContent() {
		mUserName.setText(mCurrentPost.getFromName());
		
		if (mCurrentPost.getMessage() != null) {
			mMessageArea.setText(mCurrentPost.getMessage());
			mMessageArea.setVisibility(View.VISIBLE);
		} else if ("status".equals(mCurrentPost.getType()) && !TextUtils.isEmpty(mCurrentPost.getStory())) {
			mMessageArea.setText(mCurrentPost.getStory());
			mMessageArea.setVisibility(View.VISIBLE);
		} else {
			mMessageArea.setVisibility(View.GONE);
		}
		
		// Photo posts whose message is empty but not null got an empty text above; this swaps in
		// the story if there is one.
		if ("photo".equals(mCurrentPost.getType())) {
			if ( TextUtils.isEmpty(mCurrentPost.getMessage()) 
					&& !TextUtils.isEmpty(mCurrentPost.getStory()) ) {
				mMessageArea.setText(mCurrentPost.getStory());
				mMessageArea.setVisibility(View.VISIBLE);
			}
		} else if ("link".equals(mCurrentPost.getType()) || "video".equals(mCurrentPost.getType())) {
			if ( TextUtils.isEmpty(mCurrentPost.getMessage()) ) {
				if (!TextUtils.isEmpty(mCurrentPost.getStory())) {
					mMessageArea.setText(mCurrentPost.getStory());
					mMessageArea.setVisibility(View.VISIBLE);
				} else {
					mMessageArea.setText(mCurrentPost.getFromName() + getActivity().getText(R.string.facebook_action_posted_a_link));
					mMessageArea.setVisibility(View.VISIBLE);
				}
			}
		} else if ("video".equals(mCurrentPost.getType())) {
		}
	}
	


	/**
	 * Queries the post's likes for the stored user id; the answer goes to
	 * CheckLikePossibilityListener.
	 */
	private void checkLikePossibility( String postId, String facebookId ) {
		Bundle params = new Bundle();
		params.putString("paramRequestString", postId + "/likes");
		params.putString("uid", facebookId);
		
		new FacebookNewsfeedLoadTask(this, 
                GalvibexCustomization.FB_APP_ID, 
                6, 
				new CheckLikePossibilityListener()).execute(params);
	}
	
	private class CheckLikePossibilityListener implements FacebookNewsfeedLoadTask.CheckLikePossibilityListener {

		@Override
		public void onCheckingComplete(Bundle resultData) {
			// This is the first point where the button is enabled after onViewCreated disabled it.
			mLikeButton.setEnabled( true );
			
			// True means the user already likes the post, so the button offers unlike and the next
			// tap sends the unlike mode.
			if ( resultData.getBoolean( "booleanResult" ) ) {
				// like returned boolean - true, so we LIKE!
				mLikeButton.setText( R.string.facebook_unlike );
				isLiked = true;
				
			} else {
				// we can like! (if we are permitted)
				mLikeButton.setText( R.string.facebook_like );
				isLiked = false;
			}
		}

		@Override
		public void onDownloadingFailed( com.galvibex.net.api.facebook.FacebookException ex) {
			// The result can arrive after the fragment is detached; without an activity the error
			// is dropped.
			if( getActivity() != null ) {
				com.galvibex.net.NetworkManager.broadcastError( SingleFacebookViewFragment.this, ex, getActivity());
			}
		}
		
	}
	
	/**
	 * The dialog cannot be cancelled. It is closed by update() after a successful change, by the
	 * listener when the change is refused, or in onDownloadingFailed.
	 */
	private void doLikeOrUnlike() {
		Bundle params = new Bundle();
		final com.galvibex.ui.widgets.ProgressDialog progressDialog = new com.galvibex.ui.widgets.ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getActivity().getText(R.string.info_loading));
		progressDialog.show();
		params.putString("paramRequestString", mCurrentPost.getId() + "/likes");
		// The mode follows isLiked (3 when liked, 2 otherwise), so a stale isLiked would send the
		// wrong action. Unlike the check, no uid is sent.
		new FacebookNewsfeedLoadTask(this, 
                GalvibexCustomization.FB_APP_ID, 
                isLiked ? 3 : 2, 
				new LikeOrUnlikeListener(progressDialog)).execute(params);
	}
	

	private void onSessionStateChange( AccessToken session, Exception exception ) {
		// The log reports true when there is no token or it has expired; the exception argument is
		// not read.
		UCLogger.i( TAG, "closed: " + (session == null || session.isExpired()));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void initListeners() {
		mLikeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
					// The button is disabled only once the Facebook enable step succeeds; a cancel
					// or error leaves it enabled and sends nothing.
					FbUtil.handleFacebookEnable( SingleFacebookViewFragment.this, callbackManager, new FbUtil.FbLoginListener() {
						@Override
						public void onSuccess() {
							mLikeButton.setEnabled( false );
							doLikeOrUnlike();
						}

						@Override
						public void onCancel() {

						}

						@Override
						public void onError( FacebookException e ) {

						}

						@Override
						public void onLogin( LoginResult loginResult ) {

						}
					} );
			}
		});
		mPostCommentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String message = mPostCommentArea.getText().toString();
				// Empty text does nothing here. The IME path below disables the button first and
				// relies on addComment to re-enable it when the text is empty.
				if ( message.length() > 0 ) {
					addComment();
					InputMethodManager imm = (InputMethodManager)mPostCommentArea.getContext().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard once a comment has been sent.
					imm.hideSoftInputFromWindow(mMainView.getWindowToken(),0);
				}
			}
		});
		mPostCommentArea.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mPostCommentArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the send action is consumed; returning false for other actions leaves them
				// to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
			    	mPostCommentButton.setEnabled(false);
			    	addComment();
			    	handled = true;
			    	InputMethodManager imm = (InputMethodManager)mPostCommentArea.getContext().getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mMainView.getWindowToken(),0);
				}
			    return handled;
			}
		});
	}
	
	/**
	 * Every path that ends without a request (empty text, login cancelled, login error) re-enables
	 * the comment button; on success, the listeners of the request re-enable it.
	 */
	private void addComment() {
		final String message = mPostCommentArea.getText().toString();
		if (message == null || "".equals(message)) {
			mPostCommentButton.setEnabled(true);
			return;
		}
		FbUtil.handleFacebookEnable(this, callbackManager, new FbUtil.FbLoginListener() {
			@Override
			public void onSuccess() {
				addCommentImpl();
			}

			@Override
			public void onCancel() {
				mPostCommentButton.setEnabled(true);
			}

			@Override
			public void onError( FacebookException e ) {
				mPostCommentButton.setEnabled(true);
			}

			@Override
			public void onLogin( LoginResult loginResult ) {

			}
		} );
	}
	
	/**
	 * Reads the field again, so the text sent is whatever is there once login completes; the same
	 * string goes to AddCommentListener to build the local comment.
	 */
	private void addCommentImpl() {
		String message = mPostCommentArea.getText().toString();
		Bundle params = new Bundle();
		params.putString("paramRequestString", mCurrentPost.getId() + "/comments");
		params.putString("message", message);
		new FacebookNewsfeedLoadTask(this, 
                GalvibexCustomization.FB_APP_ID, 
                5, 
				new AddCommentListener(message)).execute(params);
	}

    @Override
    protected void onViewReady() {
        super.onViewReady();
        mUserName.setTextColor(ThemeHelper.getColorFromTheme(getActivity().getTheme(), R.attr.usernameTextColor));
        mLikeButton.setTextColor(uberSocialTheme.getButtonTextColor());

        UberSocialApplication app = (UberSocialApplication) getActivity().getApplication(); 
        ThemeHelper.setSendIcon(mPostCommentButton, app);
        mLinkText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, uberSocialTheme.fontSize);

        ListView list = this.getListView(); 
        list.setDivider(new TwoColorDividerLine( uberSocialTheme.linePairs));
        list.setDividerHeight(1);
        list.setFooterDividersEnabled(true);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mMainView.findViewById(R.id.dividerline).setBackgroundDrawable(new TwoColorDividerLine(uberSocialTheme.linePairs));
		mLikeButton.setEnabled(false);
        // The header is added here, before any adapter is set, because older ListView versions
        // only accept header views before setAdapter.
        getListView().addHeaderView( mListHeader );
	}
	
	/**
	 * A limit of 5000 asks for the comments in a single request; LoadCommentsListener then
	 * replaces the adapter.
	 */
	private void loadComments() {
		Bundle params = new Bundle();
		params.putString("paramRequestString", mCurrentPost.getId() + "/comments");
		params.putString("limit", String.valueOf(5000));
		new FacebookNewsfeedLoadTask(this, 
                GalvibexCustomization.FB_APP_ID, 
                7, 
				new LoadCommentsListener()).execute(params);
	}

	/**
	 * Owns the progress dialog shown by doLikeOrUnlike, and each outcome below dismisses it,
	 * directly or through update.
	 */
	private class LikeOrUnlikeListener implements FacebookNewsfeedLoadTask.LikeListener {
		private final com.galvibex.ui.widgets.ProgressDialog progressDialog;

		private LikeOrUnlikeListener(com.galvibex.ui.widgets.ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		public void onUnLike(Bundle resultData) {
			// On success the count drops by one and the button flips to like; on a false result
			// only the button and dialog are reset, so isLiked and the count stay unchanged.
			if ( resultData.getBoolean( "booleanResult" ) ) {
				// like returned boolean - true, so we unlike
				mCurrentPost.setLikesCount( mCurrentPost.getLikesCount() - 1 );
				
				mLikeButton.setText( R.string.facebook_like );
				isLiked = false;
				
				// enable button
				mLikeButton.setEnabled( true );
            	update();

			} else {
				mLikeButton.setEnabled( true );
				progressDialog.dismiss();
			}
		}


		@Override
		public void onLike( Bundle resultData ) {
            // Mirror of onUnLike: success adds one like and flips the button to unlike.
            if ( resultData.getBoolean( "booleanResult" ) ) {
            	mCurrentPost.setLikesCount( mCurrentPost.getLikesCount() + 1 );
            	
            	mLikeButton.setText( R.string.facebook_unlike );
            	isLiked = true;
            	
            	// enable button
            	mLikeButton.setEnabled( true );
            	update();
            } else {
            	mLikeButton.setEnabled( true );
            	progressDialog.dismiss();
            }
		}

		@Override
		public void onDownloadingFailed( com.galvibex.net.api.facebook.FacebookException ex) {
			mLikeButton.setEnabled(true);
        	progressDialog.dismiss();
			
			if(getActivity() != null) {
				NetworkManager.broadcastError( SingleFacebookViewFragment.this, ex, getActivity());
			}
		}

        /**
         * Notifies the change listener if one is set, and only otherwise the parent, and then only
         * while the parent is visible.
         */
        private void update() {
            progressDialog.dismiss();
	    	if (mChangeListener != null) {
	    		mChangeListener.onPostChanged(mCurrentPost);
	    	} else if (mParentFragment != null && mParentFragment.isVisible() ) {
                mParentFragment.updatePostInList(mCurrentPost);
            }
        }
	}

    private class AddCommentListener implements FacebookNewsfeedLoadTask.AddCommentListener {
    	
    	/**
    	 * Kept so the local comment can show the text that was sent, even if the field changes
    	 * before the reply.
    	 */
    	private String commentText;
    	
    	public AddCommentListener(String message) {
    		commentText = message;
    	}
    	
    	
		@Override
		public void onCommentAdded(Bundle resultData) {
            // The request returns the new comment's id under this key; without it nothing here
            // runs.
            if ( resultData.containsKey("stringResult")) {
            	FacebookCommentModel addedComment = new FacebookCommentModel();
            	addedComment.setId(resultData.getString("stringResult"));
            	addedComment.setMessage(commentText);
            	// Stamps the local copy with the device time in milliseconds and the stored user's
            	// id and name, since the reply only carries the id.
            	addedComment.setCreatedTime(System.currentTimeMillis());
            	addedComment.setFromId(prefs.getFbUserId());
            	addedComment.setFromName(prefs.getFbUserName());
            	// A null adapter means loadComments has not yet replied for this post, because
            	// fillFacebookPostInfo cleared it; an empty adapter is created so the new comment
            	// can be shown.
            	boolean commentsLoaded = SingleFacebookViewFragment.this.getListAdapter() != null;
            	if (!commentsLoaded) {
            		setListAdapter(new FacebookCommentsAdapter(SingleFacebookViewFragment.this.getActivity(), new ArrayList<FacebookCommentModel>()));
            	}
            	FacebookCommentsAdapter adapter = (FacebookCommentsAdapter) getListAdapter();
            	adapter.addComment(addedComment);
            	// Once comments have loaded, the comments count follows the adapter size, which
            	// covers the comments loaded so far plus the ones added here; before that, the
            	// post's own count goes up by one.
            	if (commentsLoaded) {
            		// For example, a post counting 10 comments with nothing loaded becomes 11;
            		// with 12 comments loaded, adding one makes the adapter and the count 13.
            		mCurrentPost.setCommentsCount(adapter.getCount());
            	} else {
            		mCurrentPost.setCommentsCount(mCurrentPost.getCommentsCount() + 1);
            	}
            	mPostCommentButton.setEnabled(true);
            	// Clearing the field means a second send of the same text needs retyping.
            	mPostCommentArea.setText("");
            	
            	// Unlike update in LikeOrUnlikeListener, both the visible parent and the change
            	// listener are notified here.
            	if (mParentFragment != null && mParentFragment.isVisible() ) {
                    mParentFragment.updatePostInList(mCurrentPost);
                }
            	if (mChangeListener != null) {
            		mChangeListener.onPostChanged(mCurrentPost);
            	}
            }
		}


		@Override
		public void onDownloadingFailed( com.galvibex.net.api.facebook.FacebookException ex) {
			// Re-enables sending so the user can retry; the typed text is kept.
			mPostCommentButton.setEnabled(true);
			if(getActivity() != null) {
				NetworkManager.broadcastError( SingleFacebookViewFragment.this, ex, getActivity());
			}
		}
	}
	
	private class LoadCommentsListener implements FacebookNewsfeedLoadTask.LoadCommentsListener {

		@Override
		public void onCommentsDownloaded(Bundle resultData) {
			// A missing list or a detached fragment leaves the current adapter in place; otherwise
			// the downloaded list replaces it, including one that AddCommentListener created.
			ArrayList<FacebookCommentModel> list = resultData.getParcelableArrayList("commentsListResult");
			FragmentActivity context = getActivity();
			if (list != null && context != null) {
            	setListAdapter(new FacebookCommentsAdapter(context, list));
            }
		}

		@Override
		public void onDownloadingFailed( com.galvibex.net.api.facebook.FacebookException ex) {
			// Errors are broadcast only while attached, as in the other listeners.
			if(getActivity() != null) {
				NetworkManager.broadcastError( SingleFacebookViewFragment.this, ex, getActivity());
			}
		}
		
	}
}
