/*
 * Suggests hashtags from the "hashtags" table whose text starts with the typed constraint.
 * HashtagsFilter runs the query in performFiltering, and publishResults stores the list in its
 * hashtags field and notifies observers. The adapter's count, items and views all read that field,
 * so nothing is shown until the first filter pass publishes. Each row is a new TextView styled
 * from dimension resources and theme colors.
 */
package com.galvibex.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.helper.ThemeHelper;

import java.util.ArrayList;

public class AutoCompleteHashTagsAdapter extends BaseAdapter implements Filterable {

    private Context mContext;

    HashtagsFilter filter;
    SQLiteDatabase database;

    public AutoCompleteHashTagsAdapter(Context context, SQLiteDatabase database) {
        mContext = context;
        filter = new HashtagsFilter();
        this.database = database;
    }

    @Override
    public int getCount() {
        // hashtags is null until a filter pass publishes, so the count is zero until then.
        if (filter != null && filter.hashtags != null) return filter.hashtags.size();
        return 0; 
    }

    @Override
    public Object getItem(int i) {
        // A bad index or a null list gives null instead of an exception.
        try {
            return filter.hashtags.get(i);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        // convertView is never reused; a new TextView is built for every row.
        TextView t = new TextView(mContext);

        Resources r = mContext.getResources();
        // The horizontal padding comes from resources; the top and bottom padding are raw pixels,
        // 15 and 10.
        t.setPaddingRelative(r.getDimensionPixelOffset(R.dimen.dialog_content_padding), 15, r.getDimensionPixelOffset(R.dimen.dialog_content_padding), 10);
        t.setHeight(r.getDimensionPixelOffset(R.dimen.autocomplete_hashtag_element_height));
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimensionPixelSize(R.dimen.autocomplete_hashtag_text_size));
        t.setTextColor(ThemeHelper.getColorFromTheme(mContext.getTheme(), android.R.attr.textColorPrimary));
        t.setBackgroundColor(ThemeHelper.getColorFromTheme(mContext.getTheme(), android.R.attr.background));
        try {
            // A failure while setting the text is swallowed, which leaves the row blank.
            t.setText((String) getItem(pos));
        } catch (Exception e) {

        }
        return t;
    }


    @Override
    public Filter getFilter() {
        return filter;
    }

    public class HashtagsFilter extends android.widget.Filter {

        ArrayList<String> hashtags;


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults modelItems = new FilterResults();
            ArrayList<String> values = new ArrayList<String>();

            if (constraint != null) {
                // Single quotes become spaces before the prefix is placed in the LIKE clause, so
                // "it's" searches "it s%".
                String prefix = constraint.toString().replaceAll("'", " ");

                values.clear();
                // Only column 1, the hashtag, is read; rows come back in ascending hashtag order.
                Cursor cursor = database.query("hashtags", new String[] { "id", "hashtag" }, "hashtag LIKE '" + prefix + "%'", null, null, null, "hashtag asc");

                while (cursor.moveToNext()) {
                    values.add(cursor.getString(1));
                }
                cursor.close();
                modelItems.values = values;
                modelItems.count = values.size();
            }

            // A null constraint returns results whose values are null.
            return modelItems;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {

            if (results != null) {
                // After a null constraint, values is null, so hashtags becomes null and getCount
                // returns 0.
                hashtags = (ArrayList<String>) results.values;
            } else {
                hashtags = new ArrayList<>();
            }
            try {
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
