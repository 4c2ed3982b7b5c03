/*
 * Builds the rows of a theme chooser list and acts on taps in them. The constructor fills
 * themeList with section headers, a create-a-theme entry and built-in themes, then inserts themes
 * found as installed packages. It also starts a download of the account's own and bookmarked
 * themes, whose result is spliced in at ownThemesOffset through mHandler. getView turns each entry
 * into a header label, the create entry, or a recycled theme row whose button either applies an
 * installed theme or opens a remote one. asssignIcon fills row icons from a file cache and
 * refreshes stale files in the background.
 */
package com.galvibex.themes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.galvibex.GalvibexPreferences;
import com.galvibex.ui.theming.ApkThemeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeAdapter extends BaseAdapter {

	/**
	 * Order matters: addDefaultThemes reads installedThemes, and ownThemesOffset must be set
	 * before the posted download result is applied. Example: with 2 installed themes, index 0 is
	 * the installed header, 1–2 are the themes, 3 is the 'your themes' header and 4 is the create
	 * entry, so the offset is 1 + 2 + 1 = 4.
	 */
	public ThemeAdapter(Context context,long user_id) {
		this.ctx = context;
		mHandler = new Handler();

		mInflater = LayoutInflater.from(context);
		this.user_id = user_id;
		installedThemes = ApkThemeUtils.getInstalledThemes(context.getPackageManager());
		
		addDefaultThemes(context);
		loadCustomThemes(context);
		
		ownThemesOffset = 1; //Set Insertpoint after 'own Themes' 

		int installedThemesCount = installedThemes.size();
		// With no installed themes there is no installed header, and 'your themes' sits at index
		// 0, so the offset stays 1.
		if (installedThemesCount > 0){
			ownThemesOffset += installedThemesCount + 1;
		}
		
		// The download started above applies its list edits through mHandler. When the adapter is
		// built on a looper thread such as the UI thread, those edits therefore run after this
		// insertion and after the offset is final.
		loadInstalledThemes(context, installedThemes);
	}

	/**
	 * Each installed theme goes in at index 1, right below the installed header, so they end up in
	 * the reverse of the order ApkThemeUtils returned. Their non-null creator keeps them out of
	 * the header branch of getView.
	 */
	private void loadInstalledThemes(Context context,List<ApkThemeUtils.ThemeItem> installedThemes) {

		for (ApkThemeUtils.ThemeItem item : installedThemes) {
			themeList.add(1, new InstalledTheme("2", item.getThemeName(), null, null, null, "themevendor",false,item.getThemeSubpackage(),ApkThemeUtils.getThemeIcon(item.getThemeSubpackage(), context.getPackageManager())));
		}

	}

	/**
	 * Insert index for own themes, computed in the constructor and read by the download callback.
	 */
	private int ownThemesOffset = 0;
	List<ApkThemeUtils.ThemeItem> installedThemes;

	/**
	 * Entries with a null creator are drawn as section headers by getView, and the
	 * "create_your_own_theme" creator marks the create entry. The installed header is only added
	 * when installedThemes is non-empty, so installedThemes must be loaded before this runs.
	 */
	public void addDefaultThemes(Context ctx) {

		if ( installedThemes.size() > 0){
			themeList.add(new TwidroydRemoteTheme("1",ctx.getText(R.string.installed_themes).toString(), null, null, null, null,false) );
		}
		
		themeList.add(new TwidroydRemoteTheme("1",ctx.getText(R.string.themes_your_themes).toString(), null, null, null, null,false) );
		
		themeList.add(new TwidroydRemoteTheme("1",ctx.getText(R.string.create_a_theme).toString(), null, null, null, "create_your_own_theme",false) );  
				
		themeList.add(new TwidroydRemoteTheme("1",ctx.getText(R.string.themes_official).toString(), null, null, null, null,false) );
		themeList.add(new TwidroydRemoteTheme("1","ÜberSocial", "Offical Theme", "file:///android_asset/themes/appicon_ut.png", "file:///android_asset/themes/ubersocial.json", "twidroyd",true));
		themeList.add(new TwidroydRemoteTheme("1","Twidroyd Blue", "Offical Theme", "file:///android_asset/themes/mayablue.png", "file:///android_asset/themes/mayablue.json", "twidroyd",true));
		themeList.add(new TwidroydRemoteTheme("1","Aviator Black", "Offical  Theme", "file:///android_asset/themes/aviatorblack.png", "file:///android_asset/themes/aviatorblack.json", "twidroyd",true));
		themeList.add(new TwidroydRemoteTheme("1","Papaya Orange", "Offical Theme", "file:///android_asset/themes/papayaorange.png", "file:///android_asset/themes/papayaorange.json", "twidroyd",true));
		themeList.add(new TwidroydRemoteTheme("1","Spring Lime", "Offical Theme", "file:///android_asset/themes/springlime.png", "file:///android_asset/themes/springlime.json", "twidroyd",true));
		themeList.add(new TwidroydRemoteTheme("1","Bistro Brown", "Offical Theme", "file:///android_asset/themes/bistrobrown.png", "file:///android_asset/themes/bistrobrown.json", "twidroyd",true));
		themeList.add(new TwidroydRemoteTheme("1","Coral Red", "Offical Theme", "file:///android_asset/themes/coralred.png", "file:///android_asset/themes/coralred.json", "twidroyd",true));
		themeList.add(new TwidroydRemoteTheme("1","Pink Theme", "Offical Theme", "file:///android_asset/themes/pink.png", "file:///android_asset/themes/pink.json", "twidroyd",true));
	}

	@Override
	public int getCount() {
		return themeList.size();
	}

	Handler mHandler;
	protected LayoutInflater mInflater;
	long user_id; //id of our current account

	/**
	 * Downloads the account's theme list into a cached JSON file. Both callbacks post to mHandler,
	 * so themeList edits and notifyDataSetChanged run on the thread that created the adapter.
	 */
	private void loadCustomThemes(final Context ctx) {

		HttpTransport.SaveResourceToLocalStorageTask mTask = new HttpTransport.SaveResourceToLocalStorageTask(ctx, "http://themeshop.example/u/" + user_id, GalvibexPreferences.imageCachePath + "custom_theme_cache.json", null) {

			@Override
			public void onDownloadError(Exception savedException) {
				// is_loading_custom_themes stays true on failure, so the create entry shows the
				// error text instead of its label.
				is_error_while_loading_themes = true;
				mHandler.post(new Runnable(){
					public void run() {
						notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onDownloadComplete(final String fileName) {

				mHandler.post(new Runnable() {
					public void run() {

						try {
							FileInputStream fstream = new FileInputStream(fileName);
							JSONObject allThemes = new JSONObject(HttpTransport.toString(fstream));

							Log.i("ThemeAdapter", allThemes.toString());
							JSONArray obj = allThemes.getJSONArray("bookmarks");

							if (obj.length() > 0) {
								// The bookmarks go below this header in their original order.
								// The own themes go in their order above this header and its
								// bookmarks.
								themeList.add(ownThemesOffset, new TwidroydRemoteTheme("1",ctx.getText(R.string.themes_bookmarked).toString(), null, null, null, null,false));

								for (int i = 0; i < obj.length(); i++) {
									// Bookmarks go at ownThemesOffset + 1 + i, one slot below
									// their header, and keep their JSON order.
									themeList.add(ownThemesOffset + 1 + i, new TwidroydRemoteTheme(obj.getJSONObject(i),false));
								}
							}

							// Own themes are inserted at ownThemesOffset + i, ahead of the
							// bookmarks header, which pushes it and the bookmarks down. Example:
							// offset 4 with two bookmarks and one own theme gives own at 4, header
							// at 5, bookmarks at 6–7, and the create entry moves to 8. A missing
							// key throws JSONException, which sets the error flag.
							obj = allThemes.getJSONArray("own");
							for (int i = 0; i < obj.length(); i++) {
								themeList.add(ownThemesOffset + i, new TwidroydRemoteTheme(obj.getJSONObject(i),false));
							}
							
							// Only a fully parsed response clears the loading flag.
							is_loading_custom_themes = false;	

						} catch (FileNotFoundException e) {
							e.printStackTrace();
							is_error_while_loading_themes = true;
						
						} catch (JSONException e) {
							e.printStackTrace();
							is_error_while_loading_themes = true;
						}

						// Runs on both success and failure, so the create entry's text is redrawn
						// either way.
						notifyDataSetChanged();

					}

				});

			}


		};

		mTask.start();
	}

	@Override
	public Object getItem(int position) {
		return themeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, and they shift when the download inserts entries.
		return position;
	}

	/**
	 * Flat list of every row, headers included. getView decides how to draw an entry from its
	 * creator and its type.
	 */
	private ArrayList<TwidroydRemoteTheme> themeList = new ArrayList<TwidroydRemoteTheme>();
	Context ctx;
	/**
	 * Position whose name is drawn in red by getView; -1 matches no row.
	 */
	long selected_position = -1;

	/**
	 * Read by getView for the create entry: while loading it shows a progress text, and while
	 * loading after an error it shows the error text.
	 */
	public boolean is_loading_custom_themes = true;
	public boolean is_error_while_loading_themes = false;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		final TwidroydRemoteTheme mTheme = themeList.get(position);
		
		//Header
		if (mTheme.creator == null) {
			// Headers are built fresh on every call rather than recycled. Because they are plain
			// TextViews, the RelativeLayout check below never reuses them as theme rows.
			TextView v = new TextView(ctx);
			v.setTextColor(0xFF444444);
			v.setText(mTheme.getName());
			v.setPadding(4, 4, 4, 4);
			v.setBackgroundResource(R.drawable.bg_list);
			v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			v.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
			return v;
		}
		
		//Special Item 1 : Create a theme
		if (mTheme.creator.equals("create_your_own_theme")) {

			// Tapping the create entry opens the theme creation page with an ACTION_VIEW intent in
			// a new task.
			TextView v = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, null);
			if (is_loading_custom_themes) {
				v.setText(is_error_while_loading_themes?R.string.error_loading_themes:R.string.info_loading);
			} else {
				v.setText(R.string.create_a_theme);
			}

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://themehome.example/create"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				}
			});

			return v;
		}
		
			
		ViewHolder holder;
		View mView;

		// Only a RelativeLayout convertView is reused, since header and create rows are bare
		// TextViews without a ViewHolder tag.
		if (convertView != null && convertView instanceof RelativeLayout) {

			mView = convertView;
			holder = (ViewHolder) mView.getTag();

		} else {

			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			mView = mInflater.inflate(R.layout.list_item_theme, null);

			holder = new ViewHolder();
			holder.name = (TextView) mView.findViewById(R.id.name);
			holder.icon = (ImageView) mView.findViewById(R.id.icon);
			holder.description = (TextView) mView.findViewById(R.id.description);
			holder.creator = (TextView) mView.findViewById(R.id.creator);
			holder.installButton = (Button) mView.findViewById(R.id.menubutton);
	        // The listener is attached once per inflated row and reads the theme from the button's
	        // tag at click time, so a recycled row acts on the theme it was last bound to.
	        holder.installButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View detailsButton) {
					final TwidroydRemoteTheme localTheme = (TwidroydRemoteTheme) detailsButton.getTag();
					
					// APK themes are applied by saving the package name and broadcasting a
					// restart. Other themes open their theme_url in GalvibexClient.
					if (localTheme instanceof InstalledTheme){
						
						// Applying an APK theme needs a restart. The positive button stores the
						// package name in preferences and sends the tab switch broadcast with the
						// restart action; cancel does nothing.
						Dialog d = new AlertDialog.Builder(ctx)
				            .setIcon(R.drawable.appicon_ut)
				            .setTitle(R.string.info_change_restart_needed_title)
				            .setMessage(R.string.info_change_restart_needed)
				            .setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {
	
				                public void onClick(DialogInterface dialog, int whichButton) {
					                UberSocialApplication app = ((UberSocialApplication)ctx.getApplicationContext());
	
					                app.getPrefs().setThemeApkTheme(((InstalledTheme)localTheme).getThemePackageName());
	
					                Intent intent = new Intent("Twidroyd.Tabswitch");
									intent.putExtra("Action", "EXTRA_ACTION_RESTART");
					                ctx.sendBroadcast(intent);
				                }
				            
				            }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){
	
				                public void onClick(DialogInterface dialog, int whichButton) {
				                    /* User clicked Cancel */
				                }
				            }).create();
				            d.show();	
					}else{
						//Navigate to theme download page --> localTheme.theme_url
						Intent intent = new Intent(ctx,GalvibexClient.class).setData(Uri.parse(localTheme.theme_url));
						ctx.startActivity(intent);
					};
					
				}
			});
			// Bind the data efficiently with the holder.
			mView.setTag(holder);
		}

		// Every bind resets the name colour, because a recycled row may still carry the red
		// selection colour.
		if (selected_position == position) {
			holder.name.setTextColor(0xffff0000);
		} else {
			holder.name.setTextColor(0xFFffffff);
		}
		
		holder.installButton.setTextColor(0xff444444);
		holder.name.setText(mTheme.getName());
		holder.description.setText(mTheme.description);
		holder.creator.setText(mTheme.creator);

		// Must be set on every bind, because the button's click listener reads the theme from this
		// tag.
		holder.installButton.setTag(mTheme);
		
		asssignIcon(parent.getContext(), mTheme, holder.icon);

		return mView;
	}

	/**
	 * Tagging the ImageView with the theme lets a late download skip views that have since been
	 * rebound to another theme. Installed themes use their package drawable. Other themes load
	 * from a cache file named by getImageHash, or show nothing until it exists.
	 */
	public void asssignIcon(Context ctx,final TwidroydRemoteTheme mList, final ImageView mIcon) {

		mIcon.setTag(mList);
		if (mList instanceof InstalledTheme){
			mIcon.setImageDrawable(((InstalledTheme)mList).getIconDrawable());
		}else{
			Log.i("ListAdapter", "Image URI: " + mList.display_icon);
			
			Log.i("ListAdapter", "ImageHash TwidroydRemoteTheme " + mList.getImageHash());
			File f = new File(GalvibexPreferences.imageCachePath + mList.getImageHash());
			if (f.exists()) {
				mIcon.setImageURI(Uri.parse(GalvibexPreferences.imageCachePath + mList.getImageHash()));
			} else {
				mIcon.setImageBitmap(null);
			}
			
			// Refresh the cached icon when it is missing or older than 170 minutes
			if (f.lastModified() < System.currentTimeMillis()-10200000L || !f.exists()){
	
				HttpTransport.SaveResourceToLocalStorageTask mTask = new HttpTransport.SaveResourceToLocalStorageTask(ctx, mList.display_icon, GalvibexPreferences.imageCachePath + mList.getImageHash(), null) {
					@Override
					public void onDownloadComplete(final String fileName) {
	
						mHandler.post(new Runnable() {
							public void run() {
								// This reference comparison drops results for views that were
								// recycled to show another theme.
								if (mIcon.getTag() == mList) {
									mIcon.setImageURI(Uri.parse(fileName));
								}
							}
						});
	
					}
				};
	
				mTask.start();
			}
	
		}
	}

	/**
	 * Holds a row's child views so recycled rows skip findViewById; it is stored as the row view's
	 * tag.
	 */
	class ViewHolder {
		TextView name;
		ImageView icon;
		TextView description;
		TextView creator;
		Button installButton;
	}
}
