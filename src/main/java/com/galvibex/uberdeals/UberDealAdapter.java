/*
 * Builds one Gallery page per deal from the list it holds, which DealBoxActivity replaces through
 * setallDeals. Each page uses a portrait layout when the display is taller than wide and a
 * landscape layout otherwise, and its child views are cached in a ViewHolder tag. getView fills
 * the text, wires the share and buy buttons, and calls asssignIcon. asssignIcon shows the cached
 * image file and downloads a new copy in the background when the file is missing, empty or older
 * than 10200000 ms (170 minutes).
 */
package com.galvibex.uberdeals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velratra.android.api.FlurryLogging;
import com.velratra.android.models.dealbox.UberDeal;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.R;
import com.galvibex.helper.UberSocialPreferences;

import java.io.File;
import java.util.ArrayList;

public class UberDealAdapter extends BaseAdapter {

	protected ArrayList<UberDeal> allDeals;
	protected LayoutInflater mInflater;
	UberDeal twitterList = null;
	/**
	 * Created in the constructor, so it posts to the thread that built the adapter;
	 * DealBoxActivity builds it in onCreate.
	 */
	Handler mHandler;
	WindowManager windowManager;
	DealBoxActivity ctx;

	public UberDealAdapter(DealBoxActivity context, ArrayList<UberDeal> allDeals, WindowManager windowManager) {
		this.allDeals = allDeals;
		ctx = context;
		mHandler = new Handler();
		this.windowManager = windowManager;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the list and notifies the gallery so it rebuilds its pages.
	 */
	public void setallDeals(ArrayList<UberDeal> allDeals) {
		this.allDeals = allDeals;
		notifyDataSetChanged();
	}

	public int getCount() {
		return allDeals.size();
	}

	public Object getItem(int position) {
		return allDeals.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	class ViewHolder {
		TextView text, name, value, savings, price, timer, dealProvider, dealLocation, shareLink, dealButtonInactive;
		ImageView icon;
		ViewGroup.LayoutParams iconParams;
		Button dealButton;
	}

	/**
	 * This creates a view for the gallery. It is called lots when the gallery is scrolled left or right, so it's vital
	 * that this runs fast!
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final UberDeal aDeal = allDeals.get(position);
		ViewHolder holder;
		// The layout is chosen only when a view is first inflated; a recycled convertView keeps
		// the orientation it was created with.
		if (convertView == null) {
			if(windowManager.getDefaultDisplay().getWidth()<windowManager.getDefaultDisplay().getHeight())
				convertView = mInflater.inflate(R.layout.uberdeal_item, null);
			else
				convertView = mInflater.inflate(R.layout.uberdeal_item_landscape, null);
				
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.image1);
			// The original image params are saved so that pages other than landscape gilt ones can
			// be restored after a recycled view had its height fixed.
			holder.iconParams = holder.icon.getLayoutParams();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.savings = (TextView) convertView.findViewById(R.id.savings);
			holder.value = (TextView) convertView.findViewById(R.id.value);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.timer = (TextView) convertView.findViewById(R.id.timer);
			holder.dealProvider = (TextView) convertView.findViewById(R.id.deal_provider_logo);
			holder.dealButton = (Button) convertView.findViewById(R.id.buy_deal_button);
			holder.dealLocation = (TextView) convertView.findViewById(R.id.deal_location);
			holder.shareLink = (TextView) convertView.findViewById(R.id.share_link);

			holder.dealButtonInactive = (TextView) convertView.findViewById(R.id.buy_deal_button_inactive);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(aDeal.name);
		holder.savings.setText(aDeal.discount);
		holder.value.setText(aDeal.value);
		holder.price.setText(aDeal.price);
		holder.timer.setText(aDeal.getExpiryAsText());
		// Strips tag-like markup with a non-greedy match: "<b>50%</b> off" becomes "50% off".
		holder.text.setText(aDeal.desc.replaceAll("\\<.*?>",""));
		holder.dealProvider.setText(aDeal.deal_provider);

		// If the city is null or empty, we use a placeholder text "Your area"
		// If it isn't, we use in portrait the text "Location: Austin, TX"
		// whereas in landscape we use "Austin, TX"

		if ((aDeal.city!=null) && (aDeal.city.length()!=0)){
			if(windowManager.getDefaultDisplay().getWidth()<windowManager.getDefaultDisplay().getHeight())
				holder.dealLocation.setText("Location: "+ aDeal.city);  
			else
				holder.dealLocation.setText(aDeal.city);  				
		}
		else
			holder.dealLocation.setText("Your area");  


		// The listener is reset on every bind so that a recycled page shares the deal now shown,
		// not an earlier one.
		holder.shareLink.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				//Internal Metrics - Clicked Share Deal
				FlurryLogging.trackEvent("dealbox", "select_email_deal", String.valueOf(DealBoxActivity.application.getCachedApi().getDefaultAccount().getUser_id()), aDeal.id);
				Intent intent=new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, aDeal.name);
				// Body is the full description, a blank line, then the deal's email URL.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, aDeal.desc+"\n\n"+aDeal.email_url);
				ctx.startActivity(Intent.createChooser(intent, "Choose Email Application"));

			}

		});


		// If the deal cannot be bought (E.g. expired), the time to expire is not above 0 so we grey it out.
		if (aDeal.timeToExpire()>0){
			holder.dealButton.setVisibility(View.VISIBLE);
			holder.dealButtonInactive.setVisibility(View.GONE);
			//Deal is still active (e.g. buyable)
			holder.dealButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					//Internal Metrics - Clicked Buy Deal
					FlurryLogging.trackEvent("dealbox", "select_buy_deal_", String.valueOf(DealBoxActivity.application.getCachedApi().getDefaultAccount().getUser_id()), aDeal.id);
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aDeal.buy_url));
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(browserIntent);

				}

			});



		}else{
			holder.dealButton.setVisibility(View.GONE);
			holder.dealButtonInactive.setVisibility(View.VISIBLE);
			// Clears the buy listener so that a recycled page for an expired deal keeps no action
			// from a previous deal.
			holder.dealButton.setOnClickListener(null);
		}

		asssignIcon(aDeal, holder.icon);
		
		// Gilt images get a fixed 45dp height in landscape
		if (aDeal.image.contains("gilt") && windowManager.getDefaultDisplay().getWidth()>windowManager.getDefaultDisplay().getHeight()){
			float scale = parent.getContext().getResources( ).getDisplayMetrics().density;
			// Converts 45 dp to pixels, rounding to nearest: at density 1.5, 45*1.5+0.5 = 68.0,
			// giving 68 px.
			int pixels = (int) (45 * scale + 0.5f);
			LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, pixels);
			holder.icon.setLayoutParams(imageViewParams);
		} else {
			holder.icon.setLayoutParams(holder.iconParams);
		}
		// Each page fills the whole gallery.
		Gallery.LayoutParams myGalleryParams = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
		convertView.setLayoutParams(myGalleryParams);


		return convertView;
	}




	/**
	 * Tags the ImageView with its deal so that a download finishing later can tell whether the
	 * view still shows that deal.
	 */
	public void asssignIcon(final UberDeal mList, final ImageView mIcon) {

		mIcon.setTag(mList);
		File imgfile = new File(UberSocialPreferences.imageCachePath + mList.getImageHash());

		Log.i("UberDealAdapter", "Image URI: " + mList.image);
		// Shows the cached file at once; otherwise it clears the image so that a recycled view
		// does not show the previous deal's picture.
		if (imgfile.exists()) {
			final Bitmap myPic = BitmapFactory.decodeFile(UberSocialPreferences.imageCachePath + mList.getImageHash());

			mIcon.setImageBitmap(myPic);

		} else { //clearing the image while icon downloads
			mIcon.setImageBitmap(null);

		}

			// lastModified is 0 for a missing file, so a missing file also counts as stale; a file
			// written three hours ago exceeds the 170-minute limit and is fetched again.
			if (imgfile.lastModified() < (System.currentTimeMillis() - 10200000) || !imgfile.exists() || imgfile.length()==0) { // download if the cached image is stale, missing or empty
				new HttpTransport.SaveResourceToLocalStorageTask(
						mList.image,
						UberSocialPreferences.imageCachePath + mList.getImageHash(),
						HttpTransport.asMap("Accept", "application/json")) {

					public void onDownloadComplete(String value) {
						mHandler.post(new Runnable() {
							public void run() {
								// Reference check: if the view was rebound to another deal during
								// the download, the result is ignored.
								if (mIcon.getTag() != mList)
									return;
								final Bitmap myPic = BitmapFactory.decodeFile(UberSocialPreferences.imageCachePath
										+ mList.getImageHash());

								mIcon.setImageBitmap(myPic);


							}
						});
					}
				}.start();
			}


	}



}
