/*
 * Shows one suggested user to follow as a tappable row: a square icon at left, a bold title and a
 * two-line description to its right, a follow button at top right and a small sponsored label at
 * bottom right. Users come from a pluggable provider through getNextUser and are shown by
 * assignUser. The profile image is read from a local cache file, or downloaded there first, after
 * which populateUserData rewrites the texts and notifies the listener. A tap thanks the user,
 * reports it and swaps in the next user four seconds later, while autoupdate mode repeats updateAd
 * on a timer as long as the view is enabled.
 */
package com.velratra.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvibex.activity.GalvibexClearCache;
import com.velratra.android.models.marketplace.SuggestedUser;
import com.velratra.android.transport.HttpTransport;

import java.io.File;

public class PostUpFollowerView extends RelativeLayout {
	/**
	 * Seconds each user stays shown; multiplied by 1000 both for the shared not-before time and
	 * for the updateAd repost delay, so the default 40 gives 40000 ms.
	 */
	private long adLingerTime = 40;

	private boolean autoupdate = false;
	/**
	 * Title color used by enableFeaturedDesign when colors are not inverted; the XML-inflation
	 * constructors switch it to white.
	 */
	private int titleColor = Color.LTGRAY;
	
	SuggestedUser currentUser;	
	/**
	 * Static, so all instances share it: a fetch by any view pushes it forward adLingerTime
	 * seconds, and updateAd in every view skips fetching until the clock passes it.
	 */
	static long nextUserUpdateNotBefore = 0;
	public Button mCallToAction;
	public TextView mDescription;
	public ImageView mIcon;
	public TextView mTitle;
	public TextView mSponsored;
	
	/**
	 * Fixed ids let the RIGHT_OF and BELOW layout rules refer to the icon, title and description,
	 * so the three values must differ.
	 */
	public static final int ID_MICON = 1889;
	public static final int ID_DESCRIPTION = 1890;
	public static final int ID_TITLE = 1891;
	
	/**
	 * assignLayout installs English defaults, and the button and sponsored texts are read from it
	 * only then, so a provider set later changes just the thanks message and the populateUserData
	 * title.
	 */
	public abstract static class TranslationProvider {
		public abstract CharSequence sponsored();
		public abstract CharSequence follow();
		public abstract CharSequence follow_me_thanks_for_following();
	}
	
	private final String TAG="PostUpFollowerView";
	
	/**
	 * onNoUserAvailable has an empty default so implementations may skip it; the other callbacks
	 * must be implemented.
	 */
	public abstract static class PostUpAdViewListener {
		public abstract void onRequestAdfailed(PostUpFollowerView adview);
		public abstract void onNewAdLoaded(PostUpFollowerView adview,SuggestedUser suggestedUser);
		public abstract void onAdClicked(SuggestedUser followMeUser);
		public void onNoUserAvailable(PostUpFollowerView postUpFollowerView) {}
	}
	

	
	private PostUpAdViewListener listener = null;
	
	/**
	 * getNextUser calls this on every fetch; returning null means no user is available.
	 */
	public abstract static class FollowUserProvider {
		public abstract SuggestedUser getUser(Context ctx);
	}

	TranslationProvider translationProvider;
	FollowUserProvider followUserProvider = null;

	public SuggestedUser getUser() {
		return this.currentUser;
	}
	
	public void setPostUpAdViewListener(PostUpAdViewListener listener) {
		this.listener = listener;		
	}
	
	public void setTextColor(int c) {
		mDescription.setTextColor(c);
	}
	public void setTitleColor(int c) {
		mTitle.setTextColor(c);
	}
	/**
	 * Inverted gives a white title over a light gray description, otherwise titleColor over dark
	 * gray; it also enlarges the button text, gives the description a 120 px right margin to keep
	 * it clear of the button, and frames the icon with a 1 px light gray border made of padding
	 * plus background.
	 */
	@Deprecated
	public void enableFeaturedDesign(boolean invertColors) {
		mDescription.setTextColor(Color.DKGRAY);
		if(invertColors) {
			mTitle.setTextColor(Color.WHITE);
			mDescription.setTextColor(Color.LTGRAY);
		} else {
			mTitle.setTextColor(titleColor);
			
		}
		mCallToAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.RIGHT_OF,mIcon.getId());
		relativeParams.addRule(RelativeLayout.BELOW,mTitle.getId());
		relativeParams.setMargins(0, 0, 120, 0);
		mDescription.setLayoutParams(relativeParams);
		

		mIcon.setPadding(1, 1, 1, 1);
		mIcon.setBackgroundColor(Color.LTGRAY);
		
	}
	
	public void setTranslationProvider(TranslationProvider translationProvider) {
		this.translationProvider = translationProvider;		
	}
	
	public final int BG_COLOR1 = 0xff3d3d3d;
	public final int BG_COLOR2 = 0xff000000;
	public final int FOLLOW_BUTTON_BG1 = 0xff53d874;
	public final int FOLLOW_BUTTON_BG2 = 0xff00ae3e;
	/**
	 * Every constructor calls this first, because the setters and click handling dereference the
	 * child views it creates.
	 */
	private void assignLayout(Context context) {
		
		translationProvider = new TranslationProvider() {
			
			
			
			@Override
			public CharSequence sponsored() {
				return "Sponsored";
			}
			
			@Override
			public CharSequence follow_me_thanks_for_following() {
				return "Thanks for following";
			}
			
			@Override
			public CharSequence follow() {
				return "Follow";
			}
		};
		// Vertical gradient from dark gray at the top to black at the bottom.
		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{BG_COLOR1, BG_COLOR2}));
		
		mTitle = new TextView(context);
		mDescription = new TextView(context);
		mCallToAction = new Button(context);
		mSponsored = new TextView(context);
		
		// A non-clickable button does not consume the tap, so it reaches the whole view's click
		// listener below.
		mCallToAction.setClickable(false);
		mIcon = new ImageView(context);

		// Reads currentUser, which assignUser sets: clears the title, shows the thanks with the
		// screen name, reports the click, then fetches the next user after 4000 ms.
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTitle.setText("");
				mDescription.setText(translationProvider.follow_me_thanks_for_following()+ " @"+currentUser.getScreenName()+"!");
				if(listener != null) {
					listener.onAdClicked(currentUser);
				}
				
				postDelayed(new Runnable() {
					public void run() {
						// The delayed fetch can run after the view has gone away, so any exception
						// is only logged.
						try {
							displayNewUser();
						} catch(Exception e) {
							Log.i(TAG,"Switched on/off very fast? View was not visible any more");
						}
					}	
				}, 4000);

			}
		});
		mTitle.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		
		
		mCallToAction.setTextColor(Color.WHITE);
		mCallToAction.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{FOLLOW_BUTTON_BG1, FOLLOW_BUTTON_BG2}));
		
		mCallToAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		mCallToAction.setText(translationProvider.follow());
		mCallToAction.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Converts 45 dp to pixels with rounding: at density 2.0, 45 * 2 + 0.5 = 90.5, truncated
		// to 90.
		int pixels = (int) (45 * scale + 0.5f);
		
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(pixels,pixels);		 
		buttonParams.setMargins(0, 0, 8, 0);		

		addView(mIcon,buttonParams);
		
		// Ids must be set before the rules below read mIcon.getId() and mTitle.getId().
		mIcon.setId(ID_MICON);
		mTitle.setId(ID_TITLE);
		mDescription.setId(ID_DESCRIPTION);
		
		
		
		mDescription.setMaxLines(2);
		
		mDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.RIGHT_OF,mIcon.getId());
		relativeParams.setMargins(0,0,0, 0);
		
		addView(mTitle,relativeParams);
		// Each child needs its own params object because the rules are stored per object.
		relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.RIGHT_OF,mIcon.getId());
		relativeParams.addRule(RelativeLayout.BELOW,mTitle.getId());

		addView(mDescription,relativeParams);
		
		
		relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeParams.setMargins(4, 4, 4, 4);
		addView(mCallToAction,relativeParams);
		
		relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Pinned to the bottom-right corner and kept below the description.
		relativeParams.addRule(RelativeLayout.BELOW, mDescription.getId());
		relativeParams.setMargins(4, 4, 4, 4);
		mSponsored.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
		mSponsored.setText(translationProvider.sponsored());
		addView(mSponsored, relativeParams);
		
		mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	
	public PostUpFollowerView(Context context) {
		super(context);
		assignLayout(context);
	}
	
	public PostUpFollowerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		titleColor = Color.WHITE;
		assignLayout(context);
	}
	
	public PostUpFollowerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		titleColor = Color.WHITE;
		assignLayout(context);
	}
	
	/**
	 * Only this constructor turns on autoupdate, and it starts the timer loop at once.
	 */
	public PostUpFollowerView(Context context,boolean autoupdate) {
		super(context);
		this.autoupdate = autoupdate;
		assignLayout(context);
		updateAd();
	}
	
	public void setFollowUserProvider(FollowUserProvider followUserProvider) {
		this.followUserProvider = followUserProvider;
	}
	
	/**
	 * The shared not-before time is advanced before the provider is asked, so it moves even when
	 * the provider returns null; without a provider it stays unchanged and null is returned.
	 */
	public SuggestedUser getNextUser() {
		SuggestedUser user = null;
		if(followUserProvider != null) {
			nextUserUpdateNotBefore = System.currentTimeMillis() + (adLingerTime * 1000);
			user = followUserProvider.getUser(getContext());
		}
		else
			Log.i(TAG, "FollowUserProvider not defined for PostUpFollowerView");
		return user;
	}
	
	/**
	 * Sets the name and description at once, starts the image load (which later turns the title
	 * into the follow text plus name), tags the icon with the screen name, and shows the sponsored
	 * label only when tu_status is positive.
	 */
	public void assignUser(SuggestedUser u) {
		currentUser = u;
		
		mTitle.setText(u.getName());
		mDescription.setText(u.getDescription());
		loadProfileImage(u.getProfileImageUrl());
		mIcon.setTag(u.getScreenName());
        setVisibility(View.VISIBLE);
        mSponsored.setVisibility(u.getTu_status()>0?View.VISIBLE:View.GONE);
	}
	
	
	/**
	 * Value is in seconds and applies to the next fetch and the next repost.
	 */
	public void setRequestInterval(long adLingerTime) {
		this.adLingerTime = adLingerTime;
	}

	/**
	 * The cache path is the storage-location constant plus the URL's last path segment, so a URL
	 * ending in /img/abc.png maps to that directory plus abc.png. If the file exists, it is shown
	 * and populateUserData runs on the calling thread; otherwise a download task saves it there
	 * and the display step runs once the download completes.
	 */
	public void loadProfileImage(final String profileImageUrl) {
		Uri profileImageLocation = Uri.parse(profileImageUrl);
		final String PROFILE_IMAGE_LOCATION = GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + profileImageLocation.getLastPathSegment();
		
		File f = new File(PROFILE_IMAGE_LOCATION);
		
		if(f.exists()) {
			mIcon.setImageURI(Uri.parse(PROFILE_IMAGE_LOCATION));
			populateUserData();
		} else {
			HttpTransport.SaveResourceToLocalStorageTask st =  new HttpTransport.SaveResourceToLocalStorageTask(profileImageUrl, PROFILE_IMAGE_LOCATION, null) {
				
				@Override
				public void onDownloadComplete(String fileName) {
					// post hands the view update to the UI thread.
					post(new Runnable() {
						
						@Override
						public void run() {
							try {
								mIcon.setImageURI(Uri.parse(PROFILE_IMAGE_LOCATION));
								populateUserData();
							} catch(Exception e) {
								Log.i(TAG,"Switched on/off very fast? View was not visible any more");
							}
							
						}
					});

				}
			};

			st.start();
		}
	}
	
	/**
	 * Needs currentUser already set; the title becomes the follow text, a space and the name, and
	 * the listener then learns about the new user.
	 */
	public void populateUserData() {
		setVisibility(VISIBLE);
		mTitle.setText(translationProvider.follow()+" " + currentUser.getName());
		mDescription.setText(currentUser.getDescription());
		
		if(listener != null){
			listener.onNewAdLoaded(this,currentUser);
		}
		
	}
	
	/**
	 * The provider is called on the caller's thread; a null result goes to onNoUserAvailable,
	 * otherwise assignment and image loading are posted to the UI thread.
	 */
	public void displayNewUser() {
		final SuggestedUser user = getNextUser();
		
		if(user == null) {
			if(listener != null)
				listener.onNoUserAvailable(this);
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					try {
						assignUser(user);
						loadProfileImage(user.getProfileImageUrl());
					} catch(Exception e) {
						Log.i(TAG,"Switched on/off very fast? View was not visible any more");
					}
				}
			});
		}
	}
	
	/**
	 * True while a repost is pending, so repeated setEnabled(true) calls do not start parallel
	 * timer loops.
	 */
	private boolean locked = false;
	/**
	 * Runs only with autoupdate on, the view enabled and no repost pending. It fetches only after
	 * the shared not-before time has passed, so a recent fetch by another instance makes this one
	 * skip a round and just reschedule itself adLingerTime seconds later.
	 */
	private void updateAd() {
		if(!locked && autoupdate && isEnabled()) {
			if(System.currentTimeMillis() > nextUserUpdateNotBefore) {
				displayNewUser();
			}
			if(isEnabled()) {
				locked = true;
				postDelayed(new Runnable() {
					public void run() {
						try {
							// Cleared before re-entering so the guard in updateAd lets the call
							// through.
							locked = false;
							updateAd();
						} catch(Exception e) {
							Log.i(TAG,"Switched on/off very fast? View was not visible any more");
						}
					}
				}, adLingerTime * 1000);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(enabled)
			updateAd();
	}
}
