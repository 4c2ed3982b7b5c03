/*
 * Backs a theme picker list built from one ArrayList of UberSocialRemoteTheme rows: section
 * headers, a create-a-theme row, APK-installed themes, fifteen built-in themes, and the user's own
 * and bookmarked themes fetched from the theme server. The constructor fills the fixed rows
 * synchronously and starts the download of the custom themes. It also computes ownThemesOffset,
 * the index where those themes are spliced in once the download is parsed on the handler's thread.
 * getView picks a row style from the entry: a null creator means a header, the
 * create_your_own_theme creator means the designer link row, and anything else a theme row whose
 * button applies or opens the theme. asssignIcon shows cached icons and refreshes stale ones in
 * the background, using the ImageView tag to guard against recycled views.
 */
package com.galvibex.ui.themes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velratra.android.transport.HttpTransport;
import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.ui.themes.themelisttypes.BuiltinTheme;
import com.galvibex.ui.themes.themelisttypes.InstalledTheme;
import com.galvibex.ui.themes.themelisttypes.UberSocialRemoteTheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeAdapter extends BaseAdapter {

	// cached list of themes
	private ArrayList<UberSocialRemoteTheme> themeList = new ArrayList<UberSocialRemoteTheme>();

	/**
	 * Position whose theme name getView draws in red; -1 matches no row.
	 */
	long selected_position = -1;
	/**
	 * Stays true until the custom-theme list is parsed, and together with
	 * is_error_while_loading_themes it picks the create row's text.
	 */
	public boolean is_loading_custom_themes = true;
	public boolean is_error_while_loading_themes = false;
	/**
	 * Index right after the "your themes" header, where own and bookmarked themes are inserted.
	 */
	private int ownThemesOffset=0;
	Context ctx;
	protected LayoutInflater mInflater;
	/**
	 * Created in the constructor, so it posts to the thread that built the adapter, which is where
	 * the list is changed after construction.
	 */
	Handler mHandler;
	List<ApkThemeUtils.ThemeItem> installedThemes;

	class ViewHolder {
		TextView name;
		ImageView icon;
		TextView description;
		TextView creator;
		Button installButton;
	}

	long user_id;
	UberSocialApplication application;

	/*
	 * after loading the themes successfully the adapter will take care of the
	 * proper rendering
	 */
	public ThemeAdapter(Context context, long user_id,UberSocialApplication application) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		ctx = context;
		mHandler = new Handler();
		mInflater = LayoutInflater.from(context);
		this.user_id = user_id;
		this.application=application;
		
		this.installedThemes = ApkThemeUtils.getInstalledThemes(context.getPackageManager());
		
		addDefaultThemes(context);
		// check for custom themes
		loadCustomThemes(context);
		
		// With no installed themes the your-themes header sits at index 0, so the offset is 1;
		// with n installed themes the installed header and n themes come first, so n = 2 gives 1 +
		// 2 + 1 = 4. The parse callback is posted through mHandler, so it cannot run on this
		// thread before the constructor returns with the installed themes in place.
		ownThemesOffset = 1;
		int installedThemesCount=installedThemes.size();
		if (installedThemesCount > 0) {
			ownThemesOffset+=installedThemesCount+1;
		}
		loadInstalledThemes(context,installedThemes);
	}

	private void loadInstalledThemes(Context context,List<ApkThemeUtils.ThemeItem> installedThemes) {
		for (ApkThemeUtils.ThemeItem item : installedThemes) {
			// Each theme is inserted at index 1, directly after the installed header, so they
			// appear in reverse order of installedThemes.
			themeList.add(1, new InstalledTheme( "2",	item.getThemeName(), null, null, null, "themevendor", false, item.getThemeSubpackage(),ApkThemeUtils.getThemeIcon(item.getThemeSubpackage(),context.getPackageManager())));
		}
	}

	public void addDefaultThemes(Context ctx) {
		// The headers, the create row and the built-ins must exist first, because the inserts from
		// loadInstalledThemes and the custom-theme parse use indexes that assume this layout.
		if (this.installedThemes.size() >0) {
			// installed theme header
			themeList.add( new UberSocialRemoteTheme("1",ctx.getText(R.string.installed_themes).toString(), null, null, null,null, false));
		}
		
		// user theme header
		themeList.add( new UberSocialRemoteTheme("1",ctx.getText(R.string.themes_your_themes).toString(), null, null, null,null, false));

		// create a theme ad
		themeList.add(new UberSocialRemoteTheme("1", ctx.getText(R.string.create_a_theme).toString(),	null,null,null,"create_your_own_theme", false));

		// official theme header
		themeList.add(new UberSocialRemoteTheme( "1",ctx.getText(R.string.themes_official).toString(),	null, null, null, null, false));

		// The built-ins carry ids 1 to 15, and the first eight share the app icon.
		themeList.add(new BuiltinTheme("1", 1, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 2, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 3, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 4, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 5, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 6, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 7, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 8, "file:///android_asset/themes/appicon_ut.png"));
		themeList.add(new BuiltinTheme("1", 9,	"file:///android_asset/themes/mayablue.png"));
		themeList.add(new BuiltinTheme("1", 10,	"file:///android_asset/themes/aviatorblack.png"));
		themeList.add(new BuiltinTheme("1", 11,	"file:///android_asset/themes/papayaorange.png"));
		themeList.add(new BuiltinTheme("1", 12,	"file:///android_asset/themes/springlime.png"));
		themeList.add(new BuiltinTheme("1", 13,	"file:///android_asset/themes/bistrobrown.png"));
		themeList.add(new BuiltinTheme("1", 14,	"file:///android_asset/themes/coralred.png"));
		themeList.add(new BuiltinTheme("1", 15,	"file:///android_asset/themes/pink.png"));
	}

	public int getCount() {
		return themeList.size();
	}

	// download the list of the user's own and bookmarked themes
	private void loadCustomThemes(final Context ctx) {

		// The response is saved to one fixed cache file, so each load overwrites the previous one.
		new HttpTransport.SaveResourceToLocalStorageTask(ctx, ThemeAPI.CUSTOM_THEME_ENDPOINT
				+ this.user_id, UberSocialPreferences.imageCachePath + ThemeAPI.LOCAL_CUSTOM_THEME_CACHE, null) {

			@Override
			public void onDownloadError(Exception ex) {
				// The flag is set directly while notifyDataSetChanged is posted so that it runs on
				// the adapter's thread.
				is_error_while_loading_themes = true;
				// we have to notify on our controlling thread here...
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onDownloadComplete(final String targetFileLocation) {
				// again, we have to parse the message on our UI thread. lame..
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Parsing and list changes run on the handler's thread, so they never
						// interleave with getView reading themeList.
						try {

							FileInputStream instream = new FileInputStream(targetFileLocation);
							String jsonString=HttpTransport.toString(instream);
							JSONObject allThemes = new JSONObject(jsonString);
							Log.i("ThemeAdapter", allThemes.toString());
							JSONArray obj = allThemes.getJSONArray("bookmarks");
							// Bookmarks go in first, as a header plus items at the offset; own
							// themes are then inserted at the same offset and push the bookmarks
							// down. With offset 1, two bookmarks and one own theme, the own theme
							// ends at 1, the bookmarks header at 2 and the bookmarks at 3 and 4,
							// with the create row after them.
							if (obj.length() > 0) {
								themeList.add(ownThemesOffset, new UberSocialRemoteTheme("1", ctx.getText( R.string.themes_bookmarked).toString(), null, null, null,null, false));
								for (int i = 0; i < obj.length(); i++) {
									themeList.add(ownThemesOffset + 1 + i, new UberSocialRemoteTheme( obj.getJSONObject(i), false));
								}
							}
							// A response without a bookmarks or own array throws JSONException,
							// which marks the load as failed; rows already inserted stay in the
							// list.
							obj = allThemes.getJSONArray("own");
							for (int i = 0; i < obj.length(); i++) {
								themeList.add(ownThemesOffset + i, new UberSocialRemoteTheme( obj.getJSONObject(i), false));
							}
							// Only a full parse clears the loading flag, so after an error the
							// create row keeps showing the error text.
							is_loading_custom_themes = false;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							is_error_while_loading_themes = true;
						} catch (JSONException e) {
							e.printStackTrace();
							is_error_while_loading_themes = true;
						}

						// Runs after both success and failure, so the create row text and any
						// inserted rows are redrawn.
						notifyDataSetChanged();
					};
				});
			}

		}.start();
	}

	public Object getItem(int position) {
		return themeList.get(position);
	}

	/**
	 * The position doubles as the id, so ids shift when themes are inserted.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		View view = null;
		UberSocialRemoteTheme mTheme = themeList.get(position);
		// Headers are the only entries with a null creator, and each call builds them a fresh
		// TextView that is never recycled.
		if (mTheme.creator == null) {
			TextView text =new TextView(ctx);
			text.setTextColor(Color.DKGRAY);
			text.setText(mTheme.getName());
			text.setPadding(4, 4, 4, 4);
			text.setBackgroundResource(R.drawable.bg_list);
			text.setTextSize( TypedValue.COMPLEX_UNIT_SP,16);
			text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
			view = text;
		} else {

			// The create row is matched by its creator value; while loading it shows progress
			// text, or the error text once is_error_while_loading_themes is set.
			if (mTheme.creator != null && mTheme.creator.equals("create_your_own_theme")) {
				TextView text = (TextView)mInflater.inflate(android.R.layout.simple_list_item_1, null);
				if (this.is_loading_custom_themes) {
					text.setText((this.is_error_while_loading_themes) ? R.string.error_loading_themes	: R.string.info_loading);
				} else {
					text.setText(R.string.create_a_theme);
				}

				text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://vendor.example/designer"));
						// FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an
						// Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						ctx.startActivity(intent);
					}
				});

				view = text;
			} else {
				ViewHolder holder;
				// Only RelativeLayout views are treated as carrying a ViewHolder; the TextView
				// header and create rows built above never take this branch.
				if (convertView != null && convertView instanceof RelativeLayout) {
					// Get the current view's ViewHolder
					holder = (ViewHolder) convertView.getTag();
					view = convertView;
				} else {
					// Inflate a new view
					view = mInflater.inflate(R.layout.list_item_theme, null);
					// Construct a new ViewHolder
					holder = new ViewHolder();
					holder.name = (TextView) view.findViewById(R.id.name);
					holder.icon = (ImageView) view.findViewById(R.id.icon);
					holder.description = (TextView) view.findViewById(R.id.description);
					holder.creator = (TextView) view.findViewById(R.id.creator);
					holder.installButton = (Button) view.findViewById( R.id.menubutton);
					// One listener is attached per inflated row and reads the theme from the
					// button's tag at click time, so a recycled row acts on whatever theme it
					// currently shows.
					holder.installButton.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							final UberSocialRemoteTheme localTheme =(UberSocialRemoteTheme) view.getTag();
							
							// Installed APK themes ask for confirmation before saving the package
							// name and broadcasting a restart; built-ins do the same without
							// asking; any other theme opens GalvibexClient with its theme_url.
							if (localTheme instanceof InstalledTheme) {
								Dialog d = new AlertDialog.Builder(ctx)
								.setIcon(R.drawable.appicon_ut)
				                .setTitle(R.string.info_change_restart_needed_title)
				                .setMessage(R.string.info_change_restart_needed)
				                .setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                    	((UberSocialApplication)ctx.getApplicationContext()).getPrefs().setSelectedTheme(((InstalledTheme)localTheme).getThemePackageName());
				                        Intent intent =new Intent("Twidroyd.Tabswitch");
				                        intent.putExtra("Action", "EXTRA_ACTION_RESTART");
				                        ctx.sendBroadcast(intent);
				                    }
				                }) 
				               .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                        /* User clicked Cancel */
				                    }
				                })
				               .create(); d.show();
							}else if (localTheme instanceof BuiltinTheme){
								application.getPrefs().setSelectedTheme(((BuiltinTheme)localTheme).getThemePackageName());
		                        Intent intent =new Intent("Twidroyd.Tabswitch");
		                        intent.putExtra("Action", "EXTRA_ACTION_RESTART");
		                        ctx.sendBroadcast(intent);
							}else{
								Intent intent = new Intent(ctx,GalvibexClient.class).setData(Uri.parse(localTheme.theme_url));
								ctx.startActivity(intent);
							}
						}
					});

					// Attach the ViewHolder to the view for later
					view.setTag(holder);
				}

				if (selected_position == position) {
					holder.name.setTextColor(Color.RED);
				} else {
					holder.name.setTextColor(Color.WHITE);
				}
				holder.installButton.setTextColor(Color.DKGRAY);
				holder.name.setText(mTheme.getName());
				holder.description.setText(mTheme.description);
				holder.creator.setText(mTheme.creator);
				// The click listener above reads the theme from this tag.
				holder.installButton.setTag(mTheme);

				asssignIcon(parent.getContext(), mTheme, holder.icon);
			}
		}
		return view;
	}

	public void asssignIcon(Context ctx, final UberSocialRemoteTheme mList,
			final ImageView mIcon) {
		// The tag records which theme this ImageView currently shows, so a late download for a
		// recycled view is ignored.
		mIcon.setTag(mList);
		
		// Installed and built-in themes supply their own drawable and never touch the network.
		if ((mList instanceof InstalledTheme) || mList instanceof BuiltinTheme){
			mIcon.setImageDrawable(mList.getIconDrawable());
		}else{
			Log.i("ListAdapter", "Image URI: " + mList.display_icon);
			Log.i("ListAdapter", "ImageHash UberSocialRemoteTheme " + mList.getImageHash());
			// Remote icons are cached in imageCachePath under the theme's image hash.
			File f = new File(UberSocialPreferences.imageCachePath + mList.getImageHash());
	
			if (f.exists()) {
				// imageview will not cache the displayed icon
				// thus we should not suffer too much by calling setImage over
				// and over again...
				mIcon.setImageURI(Uri.parse(UberSocialPreferences.imageCachePath
						+ mList.getImageHash()));
			} else {
				mIcon.setImageBitmap(null);
			}
	
			// Icons older than 170 minutes (10,200,000 ms) are fetched again; a missing file
			// reports lastModified 0 and so always qualifies.
			if (f.lastModified() < (System.currentTimeMillis() - 170 * 60 * 1000) || !f.exists()) {
				new HttpTransport.SaveResourceToLocalStorageTask(ctx, mList.display_icon,
						UberSocialPreferences.imageCachePath + mList.getImageHash(), null) {
	
					@Override
					public void onDownloadComplete(final String targetFileLocation) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// post to ui thread
								if (mIcon.getTag() == mList) {
									mIcon.setImageURI(Uri.parse(targetFileLocation));
								}
							}});
					}
				}.start();
			}
		}
	}
}
