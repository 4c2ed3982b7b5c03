/*
 * Suggests users from the followers table. AutoCompleteUsersFilter takes the word at the cursor,
 * drops a leading @, and loads the first page synchronously in performFiltering; publishResults
 * then replaces mItems and sets the page counter to 1. loadNextPage queries the next OFFSET on a
 * background task and appends those rows after removing a trailing refresh row. Subclasses choose
 * the follower condition through getUsersType. A User whose id is R.id.twitter_step stands for the
 * "update followers" row: it is drawn with a loading avatar and its content is hidden while a
 * refresh is in progress.
 */
package com.galvibex.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.AutoCompleteHelper;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;

public abstract class AutoCompleteUsersAdapter extends AutoCompleteBaseAdapter {

  private static final String TAG = "AutoCompleteUsersAdapter";
  /**
   * getPage reads columns 0 to 5 by position, so this column order must stay fixed; is_in_circle
   * is read by name.
   */
  private static final String PROJECTION = "_id, name, screenname, location, profileimageurl, url, lastupdate, dirty, is_in_circle";

  public static final int DEFAULT_TTEMS_PER_PAGE = 20;

  private int itemsPerPage = DEFAULT_TTEMS_PER_PAGE;

  private Filter mFilter;
  private final ArrayList<User> mItems = new ArrayList<>();
  private boolean mShowRealName = false;

  /**
   * Overwritten from resources in the constructor.
   */
  protected int itemHeight = 10;

  public AutoCompleteUsersAdapter(final Context context) {
    super(context);
    itemHeight = context.getResources().getDimensionPixelSize(R.dimen.autocomplete_item_height);
  }

  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {

    View view;

    if (convertView == null) {
      // A view is inflated only when none is recycled; subclasses can change the layout through
      // getItemLayoutResource.
      view = LayoutInflater.from(getContext()).inflate(getItemLayoutResource(), parent, false);
    } else {
      view = convertView;
    }

    ImageView image = (ImageView) view.findViewById(R.id.user_image);
    TextView userName = (TextView) view.findViewById(R.id.user_name);
    userName.setVisibility(isRealNameEnabled() ? View.VISIBLE : View.GONE);
    TextView screenName = (TextView) view.findViewById(R.id.user_screenname);

    User currentItem = (User) getItem(pos);

    //special case for "update followers" string
    if (currentItem.id == R.id.twitter_step) {
      image.setImageResource(R.drawable.ic_avatar_loading);
      screenName.setText("");
    } else {

      GlideTools.getGlide();
      Glide.with(getContext())
              .load(currentItem.profileImageUrl)
              .apply(new RequestOptions()
                      .fitCenter()
                      .centerCrop()
                      .placeholder(R.drawable.default_profile_normal)
              )
              .into(image);

      screenName.setText("@" + currentItem.screenName);
    }

    userName.setText(currentItem.name);
    // The tag holds the screen name, which for the refresh row is the update_followers text.
    view.setTag(currentItem.screenName);
    // The refresh row's content is hidden while a refresh runs; every other row is always shown.
    if (currentItem.id == R.id.twitter_step && isRefreshInProgress()) {
      AutoCompleteHelper.hideItemContent(view);
    } else {
      AutoCompleteHelper.showItemContent(view);
    }
    return view;
  }

  @Override
  public int getCount() {
    return this.mItems.size();
  }

  @Override
  public Filter getFilter() {
    // One filter instance is kept, so its page counter and last query survive across filter calls.
    if (this.mFilter == null) {
      this.mFilter = new AutoCompleteUsersFilter();
    }

    return this.mFilter;
  }

  @Override
  public Object getItem(int pos) {
    return this.mItems.get(pos);
  }

  @Override
  public long getItemId(int pos) {
    // For the refresh row this is R.id.twitter_step.
    return ((User) this.getItem(pos)).getId();
  }

  public int getItemsPerPage() {
    return this.itemsPerPage;
  }

  /**
   * Returns the layout resource
   *
   * @return The layout resource.
   */
  @LayoutRes
  protected int getItemLayoutResource() {
    return R.layout.list_item_follower;
  }

  protected abstract Users getUsersType();

  public boolean isRealNameEnabled() {
    return this.mShowRealName;
  }

  public void setItemsPerPage(int itemsPerPage) {
    this.itemsPerPage = itemsPerPage;
  }

  public void setShowRealName(boolean showRealName) {
    this.mShowRealName = showRealName;
  }

  protected class AutoCompleteUsersFilter extends Filter {

    /**
     * Number of pages already in mItems, which sets the OFFSET of the next query.
     */
    private int mPagesLoaded = 0;
    /**
     * The last searched term, reused by loadNextPage.
     */
    private String mLastQueryTerm = null;

    /**
     * Appends a synthetic User with id R.id.twitter_step whose name and screen name are the
     * update_followers text. A null list gets a fresh one, which is then discarded.
     */
    private void addDefaultItem(ArrayList<User> values) {
      final String text = (String) getContext().getResources().getText(R.string.update_followers);
      final User item = new User(R.id.twitter_step, text, text, null, null, null, null, false, false, "", null);
      ArrayList<User> defaultValues = values == null ? new ArrayList<>() : values;
      defaultValues.add(item);
    }

    private FilterResults getPage(String constraint) {
      if(constraint == null) return new FilterResults();

      ArrayList<User> values = new ArrayList<User>();
      boolean skipResults = false;
      // Stays -1 when no account is found, so the account condition becomes account=-1.
      int currentAccount = -1;
      FilterResults results = new FilterResults();

      if(isAccountFilterEnabled()) {
          UberSocialApplication application = UberSocialApplication.getApp();
          TwitterApiPlus api = application != null ? application.getCachedApi() : null;
          if (api != null && api.getTwitterApi() != null) {
              TwitterAccount account = api.getTwitterApi().getAccount();
              if(account != null)
                  currentAccount = account.getAccountId();
          }
      }

      // Placeholders: 1 is the columns, 2 the table, 3 and 5 the compared columns, 4 the pattern
      // (used twice) and 6 the extra conditions. With 20 items per page and 2 pages loaded, this
      // gives LIMIT 20 OFFSET 40.
      String SQL = "SELECT %1$s FROM %2$s WHERE (%3$s LIKE '%4$s' OR %5$s LIKE '%4$s') %6$s ORDER BY %5$s COLLATE NOCASE ASC LIMIT " + itemsPerPage + " OFFSET " + String.valueOf(this.mPagesLoaded * itemsPerPage);
      String query = constraint + "%";

      String additional_filter = "";
      if(isAccountFilterEnabled())
        additional_filter = " AND account=" + currentAccount;

      switch (getUsersType()) {
        case ALL: {
          // trim drops the leading space, because here the extra condition starts with AND.
          query = String.format(SQL, PROJECTION, "followers", "screenname", query, "name", additional_filter.trim());
          break;
        }
        case FOLLOWERS: {
          // isfollower=1 selects followers; FOLLOWING below uses isfollower=0.
          query = String.format(SQL, PROJECTION, "followers", "screenname", query, "name",  "AND isfollower=1" + additional_filter);
          break;
        }
        case FOLLOWING: {
          query = String.format(SQL, PROJECTION, "followers", "screenname", query, "name",  "AND isfollower=0" + additional_filter);
          break;
        }
        default: {
          return new FilterResults();
        }
      }

      Cursor cFollowers = getDatabase().rawQuery(query, null);

      while (cFollowers.moveToNext()) {
        // A case-insensitive exact screen name match clears the collected rows and stops the loop,
        // so typing "bob" when "Bob" is in the page gives no suggestions and no refresh row.
        if (cFollowers.getString(2).equalsIgnoreCase(constraint)) {
          skipResults = true;
          values.clear();
          break;
        }
        User user = new User(cFollowers.getLong(0), cFollowers.getString(1), cFollowers.getString(2), cFollowers.getString(3), null, cFollowers.getString(4), cFollowers.getString(5), false, false, "", null);
        // Any non-zero is_in_circle value counts as in the circle.
        user.setInCircle(cFollowers.getInt(cFollowers.getColumnIndex("is_in_circle")) != 0);
        values.add(user);
      }
      UCLogger.i(TAG, "Results: " + cFollowers.getCount());
      cFollowers.close();
      // The refresh row is added last, so it always ends the page.
      if (!skipResults && isRefreshItemVisible()) {
        this.addDefaultItem(values);
      }

      results.values = values;
      results.count = values.size();

      return results;
    }

    private FilterResults loadPage(final String query) {
      return this.loadPage(query, null);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      if (constraint != null) {
        // The word at the position set by setAutoCompleteTextViewCursorPosition is used, not the
        // whole text.
        CharSequence query = AutoCompleteHelper.extractWord(constraint, getCursorPosition()).text;
        if (query.length() > 0 && query.charAt(0) == '@') query = query.subSequence(1, query.length());
        // Quotes become spaces because the term is placed directly into the LIKE pattern.
        query = query.toString().replaceAll("'", " ");

        // When empty search is allowed, an empty term becomes the pattern '%' and matches every
        // row.
        if (!isEmptySearchAllowed() && query.equals("")) {
          return new FilterResults();
        } else {
          this.mLastQueryTerm = query.toString();
          // A new term restarts paging at OFFSET 0.
          this.mPagesLoaded = 0;
          return this.loadPage(query.toString());
        }
      } else {
        return new FilterResults();
      }
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      if (results.count > 0) {
        // The published list holds exactly the first page.
        this.mPagesLoaded = 1;
        mItems.clear();
        ArrayList<User> newData = (ArrayList<User>) results.values;
        mItems.addAll(newData);
        notifyDataSetChanged();
      } else {
        // Empty results, including those from a null or empty query, clear the list.
        mItems.clear();
        notifyDataSetChanged();
      }
    }

    private FilterResults loadPage(final String query, final LoadPageListener listener) {
      // With a listener, the query runs on a background task and null is returned; without one, it
      // runs on the calling thread.
      if (listener != null) {
        new LoadPageAsyncTask(listener).execute(query);
        return null;
      } else {
        return this.getPage(query);
      }
    }

    /**
     * If no search has run yet, mLastQueryTerm is null; getPage then returns empty results and the
     * data is invalidated.
     */
    public void loadNextPage() {
      this.loadPage(this.mLastQueryTerm, new LoadPageListener<FilterResults>() {
        @Override
        public void onComplete(FilterResults result) {
          ArrayList<User> newData = result.count > 0 ? (ArrayList<User>) result.values : null;
          // A page whose first item is the refresh row holds no users, so it is treated as the end
          // of the data and the page counter is not advanced.
          if (newData != null && newData.get(0).id != R.id.twitter_step) {
            // The old trailing refresh row is removed so that it does not end up in the middle of
            // the list.
            if (!mItems.isEmpty() && mItems.get(mItems.size() - 1).id == R.id.twitter_step) {
              mItems.remove(mItems.size() - 1);
            }
            mItems.addAll(newData);
            ++mPagesLoaded;
            notifyDataSetChanged();
          } else {
            notifyDataSetInvalidated();
          }
        }
      });
    }


    private class LoadPageAsyncTask extends AsyncTask<String, Void, FilterResults> {

      private final LoadPageListener mListener;

      public LoadPageAsyncTask(final LoadPageListener listener) {
        this.mListener = listener;
      }

      @Override
      protected FilterResults doInBackground(String... params) {
        if (params == null || params.length == 0) return new FilterResults();
        return AutoCompleteUsersFilter.this.getPage(params[0]);
      }

      @Override
      protected void onPostExecute(FilterResults result) {
        super.onPostExecute(result);
        // The listener receives the page once the background query has finished.
        if (this.mListener != null) this.mListener.onComplete(result);
      }
    }
  }

  /**
   * Selects the follower condition added to the user query.
   */
  protected enum Users {
    FOLLOWING, FOLLOWERS, ALL
  }

}
