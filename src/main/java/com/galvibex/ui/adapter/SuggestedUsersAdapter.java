/*
 * Lists suggested users, each with a follow or unfollow button, and tracks the ids shown as
 * followed in checkedItems. The set starts with users whose following field is nonzero. Lifting a
 * finger on the button either unfollows at once, or asks the fragment to follow and updates only
 * when the callback reports success. Each bind restores the button from checkedItems.
 */
package com.galvibex.ui.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dialog.AccountDialog;
import com.galvibex.fragments.whatshotfragments.SuggestedUsersFragment;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.User;
import com.galvibex.ui.ImageCache;
import com.galvibex.ui.themes.UberSocialTheme;
import com.galvibex.ui.widgets.CachedImageView;

import java.util.ArrayList;
import java.util.List;

public class SuggestedUsersAdapter extends ArrayAdapter<User> {
	private int avatar_image_size = 10;
	private final boolean use_high_res_avatars;
	private SuggestedUsersFragment fragment;
	/**
	 * Ids of users shown as followed; every row's button state is read from it.
	 */
	private ArrayList<Long> checkedItems;
	int tweetNameColor, globalTextColor;

	public SuggestedUsersAdapter(SuggestedUsersFragment f, List<User> list) {
		super(f.getActivity(), -1, list);
		fragment = f;

		float scale = f.getActivity().getResources().getDisplayMetrics().density;
		// 48 dp converted to pixels and rounded: density 1.5 gives 72.5, truncated to 72, and
		// density 2 gives 96.
		avatar_image_size = (int) (48 * scale + 0.5f);

		use_high_res_avatars = UberSocialApplication.getApp().getPrefs().useHighResAvatars();

		final UberSocialTheme theme = UberSocialApplication.getApp().getUberSocialTheme();

		globalTextColor = theme.getGlobalTextColor();
		tweetNameColor = theme.getTweetNameColor();

		fillCheckedItems(list);
	}

	private void fillCheckedItems(List<User> list) {
		checkedItems = new ArrayList<Long>();
		for (User user : list) {
			// Any nonzero following value counts as followed at the start.
			if (user.following != 0) {
				checkedItems.add(user.id);
			}
		}
	}

	private void restoreButtonState(TextView btn, boolean mark) {
		// Marked means followed, shown as a red unfollow button; unmarked shows a green follow
		// button.
		btn.setBackgroundResource(mark ? R.drawable.button_red : R.drawable.button_green);
		btn.setText(mark ? R.string.unfollow : R.string.follow);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		UberItemHolder holder;

		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.list_item_suggesteduser, parent, false);
		}

		// A row whose tag holds no holder, whether new or recycled, gets one built and cached on
		// it.
		holder = (UberItemHolder) row.getTag();
		if (holder == null) {
			holder = new UberItemHolder(row);
			row.setTag(holder);
		}

		holder.displayName.setTextColor(tweetNameColor);
		holder.realName.setTextColor(tweetNameColor);
		holder.bio.setTextColor(globalTextColor);

		final User user = getItem(position);

		holder.displayName.setText("@" + user.screenName);
		holder.realName.setText(user.name);
		holder.bio.setText(user.description);
		RTLModeHelper.setupRTLGravityToTextView(row, holder.bio);

		// The listener is replaced on every bind so it captures this row's current user.
		holder.followButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, MotionEvent ev) {
				// Only the finger-lift event acts, and it is consumed; other events return false
				// and pass on.
				if (MotionEvent.ACTION_UP == ev.getAction()) {

					// State is read from checkedItems at tap time, not at the time the row was
					// bound.
					final boolean following = isChecked(user.id);
					if (following) {
						getCheckedItemsOf(SuggestedUsersAdapter.this).remove(Long.valueOf(user.id));
						getFragmentOf(SuggestedUsersAdapter.this).unfollow(user.screenName, user.id);
						updateButtonState(SuggestedUsersAdapter.this, (TextView) v, !following);
					} else {
						// For a follow, the id is added and the button flipped only in onSuccess,
						// and a cancel changes nothing; an unfollow updates at once.
						getFragmentOf(SuggestedUsersAdapter.this).follow(user.screenName, user.id, new AccountDialog.AccountDialogCallbackListener() {
							@Override
							public void onSuccess() {
								getCheckedItemsOf(SuggestedUsersAdapter.this).add(Long.valueOf(user.id));
								updateButtonState(SuggestedUsersAdapter.this, (TextView) v, !following);
							}

							@Override
							public void onCancel() {
							}
						});
					}
					return true;
				}
				return false;
			}
		});

		// Runs on every bind, so a recycled row never keeps another user's button state.
		restoreButtonState(holder.followButton, isChecked(user.id));

		// The path is built from the image cache path and the avatar hash; when getImage reports
		// no image, the default profile picture is shown.
		boolean image_found = ImageCache.getImage(this, holder.avatar, UberSocialPreferences.getImageCachePath() + user.getAvatarHash(), user.getProfileImageUrl().toString(), avatar_image_size,
				use_high_res_avatars, true, true);

		if (!image_found) {
			holder.avatar.setImageResource(R.drawable.default_profile_normal);
		}

		row.setFocusable(false);
		row.setFocusableInTouchMode(false);

		return row;
	}

	/**
	 * These static accessors let the anonymous touch listener reach the adapter's list, its
	 * fragment and its button update.
	 */
	static ArrayList getCheckedItemsOf(SuggestedUsersAdapter adapter) {
		return adapter.checkedItems;
	}

	static SuggestedUsersFragment getFragmentOf(SuggestedUsersAdapter adapter) {
		return adapter.fragment;
	}

	static void updateButtonState(SuggestedUsersAdapter adapter, TextView button, boolean mark) {
		adapter.restoreButtonState(button, mark);
	}

	public ArrayList<Long> getCheckedItems() {
		return checkedItems;
	}

	/**
	 * The long id is boxed, so contains compares by Long value.
	 */
	public boolean isChecked(long userId) {
		return checkedItems.contains(userId);
	}

	private static class UberItemHolder {
		CachedImageView avatar;
		TextView displayName;
		TextView realName;
		TextView bio;
		TextView followButton;

		public UberItemHolder(View v) {
			this.avatar = (CachedImageView) v.findViewById(R.id.suggesteduser_avatar_icon);
			this.displayName = (TextView) v.findViewById(R.id.suggesteduser_displayname);
			this.realName = (TextView) v.findViewById(R.id.suggesteduser_realname);
			this.bio = (TextView) v.findViewById(R.id.suggesteduser_bio);

			this.followButton = ((TextView) v.findViewById(R.id.suggesteduser_follow));
			this.followButton.setFocusable(false);
			this.followButton.setFocusableInTouchMode(true);
		}
	}
}
