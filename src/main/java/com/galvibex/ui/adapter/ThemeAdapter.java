/*
 * Supplies list rows for a fixed set of built-in themes that the constructor loads once through
 * addDefaultThemes. getView turns each entry into one of two rows: a bold text header when the
 * theme id is negative, or an inflated row with name, description and icon. The row whose position
 * equals selectedPosition gets red name text, and every other row takes the primary text color of
 * the application theme. Item ids are plain positions, so they change whenever the list order
 * changes.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.ui.themes.themelisttypes.BuiltinTheme;

import java.util.ArrayList;

public class ThemeAdapter extends BaseAdapter {

	private static final String TAG = "ThemeAdapter";
	/**
	 * Backing list for the rows; its index is the adapter position used by getView, getItem and
	 * getCount.
	 */
	private ArrayList<BuiltinTheme> themeList = new ArrayList<BuiltinTheme>();
	Handler handler;
	Activity activity;
	protected LayoutInflater inflater;
	UberSocialApplication application;
	long themeId;
	/**
	 * -1 matches no row because positions start at 0, so nothing is highlighted until this is set
	 * to a real position.
	 */
	long selectedPosition = -1;

	public ThemeAdapter(Activity a_activity, long a_themeId, UberSocialApplication app) {

		activity = a_activity;
		handler = new Handler();
		inflater = LayoutInflater.from(a_activity);
		themeId = a_themeId;
		application = app;
		addDefaultThemes(a_activity);
	}

	/**
	 * Appends to themeList instead of replacing it, so a second call would add every entry again;
	 * the order of the adds is the display order.
	 */
	public void addDefaultThemes(Context context) {
		themeList.add(new BuiltinTheme("1", 5, "file:///android_asset/themes/icon_timeline_ice.png"));
		themeList.add(new BuiltinTheme("1", 4, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 3, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 1, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 2, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 6, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 7, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 8, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 9, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 10, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 11, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 12, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 13, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 14, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 15, "file:///android_asset/themes/appicon_ut.png"));
	}

	/**
	 * FIT_XY stretches the drawable to fill the ImageView bounds without keeping its aspect ratio.
	 */
	public void asssignIcon(Context context, BuiltinTheme smallTheme, ImageView icon) {

		Drawable d = smallTheme.getIconDrawable(context);
		icon.setImageDrawable(d);
		icon.setScaleType(ImageView.ScaleType.FIT_XY);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		BuiltinTheme smallTheme = themeList.get(position);
		/* themes with a negative id are shown as a plain header row */
		if (smallTheme.getBuiltinThemeId() < 0) {
			// Header rows get a fresh TextView on every call with no tag, so they are never reused
			// through the ViewHolder path.
			TextView textView = new TextView(activity);
			textView.setTextColor(Color.DKGRAY);
			textView.setText(smallTheme.getName());
			textView.setPaddingRelative(4, 4, 4, 4);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			textView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
			return textView;
		}
		else {
			// recycle a view; if the view is of the wrong kind, we will create a clean one
			if (convertView != null && convertView instanceof RelativeLayout) {
				// Rows built below always get their tag set before they are returned, so any
				// RelativeLayout coming back here carries a ViewHolder.
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.list_item_theme, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.creator = (TextView) convertView.findViewById(R.id.creator);
				convertView.setTag(holder);
			}
		}
		
		// highlight the selected position
		if (selectedPosition == position) {
			holder.name.setTextColor(Color.RED);
		} else {
			// The color is reset on every bind because a recycled row may still carry the red
			// highlight from its earlier position.
			holder.name.setTextColor(ThemeHelper.getColorFromTheme(application.getTheme(), android.R.attr.textColorPrimary));
		}

		holder.name.setText(smallTheme.getName());
		holder.description.setText(smallTheme.description);
		// The icon is set on every bind so that a recycled row does not keep the previous theme's
		// icon.
		asssignIcon(parent.getContext(), smallTheme, holder.icon);
		
		return convertView;
    }

	@Override
	public int getCount() {
		return themeList.size();
	}

	@Override
	public Object getItem(int position) {
		return themeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are stable only while the list order is
		// unchanged.
		return position;
	}

	/**
	 * Caches a row's child views so that findViewById runs once per inflated row, not on every
	 * bind.
	 */
	class ViewHolder {

		TextView name;
		TextView creator;
		TextView description;
		ImageView icon;
	}

}
