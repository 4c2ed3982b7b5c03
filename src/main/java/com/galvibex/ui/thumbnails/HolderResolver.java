/*
 * Routes image-preview and media-counter updates for a tweet list row to the views that match the
 * kind of preview. The constructor picks an implementation by TYPE, and every public method only
 * forwards to it. HolderResolverImpl works on the row's main preview views, while
 * QuotedHolderResolverImpl works on the quoted-tweet views. DM_IMG_PREVIEW and the default branch
 * assign no implementation, so only the two tweet types can use the forwarding methods.
 */
package com.galvibex.ui.thumbnails;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.fragments.preview.common.BaseFetcher;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.ui.adapter.TweetAdapter;

public class HolderResolver {

	TweetAdapter.ViewHolder viewHolder;
	ImagePreviewHelper.RemoteImage remoteImage;
	/**
	 * Set once in the constructor; stays null for DM_IMG_PREVIEW and the default branch.
	 */
	HolderResolverInterface resolver;
	
	public enum TYPE {
		TWEET_IMG_PREVIEW,  
		QUOTED_TWEET_IMG_PREVIEW, 
		DM_IMG_PREVIEW

	}

	public HolderResolver(TYPE type, TweetAdapter.ViewHolder holder, ImagePreviewHelper.RemoteImage remoteImage) {

		this.viewHolder = holder;
		this.remoteImage = remoteImage;
		switch (type) {
		case TWEET_IMG_PREVIEW: 
			resolver = new HolderResolverImpl(holder, remoteImage);
			break;

		case QUOTED_TWEET_IMG_PREVIEW: 
			resolver = new QuotedHolderResolverImpl(holder, remoteImage);
			break;

		case DM_IMG_PREVIEW: break;

		default:                       break;
		}
	}

	/**
	 * Only HolderResolverImpl uses viewHolder2; the quoted variant ignores it and clears its own
	 * quoted image.
	 */
	public void clearPreview(BaseFetcher.ViewHolder viewHolder2) {
		resolver.clearPreview(viewHolder2);
	}

	public TextView getCountImage() {
		return resolver.getCountImage();
	}

	public ImageView getPreviewImage() {
		return resolver.getPreviewImage();
	}


	public void hidePreview() {
		resolver.hidePreview();
	}


	public void hideShortcut() {
		resolver.hideShortcut();
	}

	public void setPreview(Bitmap preivewBitmap) {
		resolver.setPreview(preivewBitmap);
	}

	/**
	 * Stores the media URL as the counter view's tag. If the tag already held a different URL, the
	 * old preview image is cleared first so it is not shown for the new media.
	 */
	public void setTAG(String urlMedia) {
		resolver.setTAG(urlMedia);
	}

	public void showCounterShortcut(String string) {
		resolver.showCounterShortcut(string);
	}

	public void showPreview() {
		resolver.showPreview();
	}

	public void showVideoShortcut() {
		resolver.showVideoShortcut();
	}

	/**
	 * Drives the quoted-tweet views quoteImagePreviewHolder, quoteImgPreview and quoteMediaCount.
	 * Its hide methods tolerate missing views, while its show and set methods expect them to be
	 * present.
	 */
	protected class QuotedHolderResolverImpl implements HolderResolverInterface {

		TweetAdapter.ViewHolder viewHolder;
		ImagePreviewHelper.RemoteImage remoteImage;

		public QuotedHolderResolverImpl(TweetAdapter.ViewHolder holder, ImagePreviewHelper.RemoteImage remoteImage) {

			this.viewHolder = holder;
			this.remoteImage = remoteImage;

		}

		public void hidePreview() {
			if (viewHolder.quoteImagePreviewHolder != null) {
				viewHolder.quoteImagePreviewHolder.setVisibility(View.GONE);
			}
		}

		public void hideShortcut() {
			if (viewHolder.quoteMediaCount != null) {
				// Also drops a play icon left by showVideoShortcut.
				viewHolder.quoteMediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				viewHolder.quoteMediaCount.setVisibility(View.GONE);
			}
		}

		public void setTAG(String urlMedia) {
			// Example: tag "a.jpg" with urlMedia "b.jpg" blanks the image; a null tag, as on a
			// view never tagged, or an equal URL keeps it.
			if (viewHolder.quoteMediaCount.getTag() != null && !viewHolder.quoteMediaCount.getTag().equals(urlMedia)) {
				viewHolder.quoteImgPreview.setImageDrawable(null);
			}

			if (viewHolder.quoteMediaCount != null) {
				viewHolder.quoteMediaCount.setTag(urlMedia);
			}
		}

		public void showCounterShortcut(String string) {
			viewHolder.quoteMediaCount.setText("" + string);
			viewHolder.quoteMediaCount.setVisibility(View.VISIBLE);
			// Removes any play icon from an earlier showVideoShortcut so only the count is shown.
			viewHolder.quoteMediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		public void showPreview() {
			viewHolder.quoteImagePreviewHolder.setVisibility(View.VISIBLE);
			viewHolder.quoteImagePreviewHolder.setVisibility(View.VISIBLE);
		}

		public void showVideoShortcut() {
			viewHolder.quoteMediaCount.setText("");
			viewHolder.quoteMediaCount.setVisibility(View.VISIBLE);
			// The play icon goes in the right-hand slot of the counter, with empty text, to mark
			// video instead of a count.
			viewHolder.quoteMediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
		}

		public void clearPreview(BaseFetcher.ViewHolder viewHolder2) {
			getPreviewImage().setImageDrawable(null);
		}

		public TextView getCountImage() {
			return viewHolder.quoteMediaCount;
		}

		public ImageView getPreviewImage() {
			return viewHolder.quoteImgPreview;
		}

		public void setPreview(Bitmap preivewBitmap) {
			getPreviewImage().setImageBitmap(preivewBitmap);
			// Only the counter text is cleared; its visibility and icon stay as earlier calls left
			// them.
			viewHolder.quoteMediaCount.setText("");
		}

		

	}

	/**
	 * Same contract for the row's own preview, using image_preview_holder, imgPreview and
	 * mediaCount.
	 */
	protected class HolderResolverImpl implements HolderResolverInterface {

		TweetAdapter.ViewHolder viewHolder;
		ImagePreviewHelper.RemoteImage remoteImage;

		public HolderResolverImpl(TweetAdapter.ViewHolder holder, ImagePreviewHelper.RemoteImage remoteImage) {

			this.viewHolder = holder;
			this.remoteImage = remoteImage;

		}

		public void hidePreview() {
			if (viewHolder.image_preview_holder != null) {
				viewHolder.image_preview_holder.setVisibility(View.GONE);
			}
		}

		public void hideShortcut() {
			if (viewHolder.mediaCount != null) {
				viewHolder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				viewHolder.mediaCount.setVisibility(View.GONE);
			}
		}

		public void setTAG(String urlMedia) {
			if (viewHolder.mediaCount.getTag() != null && !viewHolder.mediaCount.getTag().equals(urlMedia)) {
				viewHolder.imgPreview.setImageDrawable(null);
			}

			if (viewHolder.mediaCount != null) {
				viewHolder.mediaCount.setTag(urlMedia);
			}

		}

		public void showCounterShortcut(String string) {
			viewHolder.mediaCount.setText(string);
			viewHolder.mediaCount.setVisibility(View.VISIBLE);
			viewHolder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		public void showPreview() {
			viewHolder.image_preview_holder.setVisibility(View.VISIBLE);
			// Unlike the quoted variant, also makes the image view itself visible, not only its
			// container.
			viewHolder.imgPreview.setVisibility(View.VISIBLE);
		}

		public void showVideoShortcut() {
			viewHolder.mediaCount.setText("");
			viewHolder.mediaCount.setVisibility(View.VISIBLE);
			viewHolder.mediaCount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_play_arrow_white_18dp, 0);
		}

		public void clearPreview(BaseFetcher.ViewHolder viewHolder2) {
			// Clears the image in the fetcher holder passed in, not this row's imgPreview.
			viewHolder2.getImagePreview().setImageDrawable(null);
		}

		public TextView getCountImage() {
			return viewHolder.mediaCount;
		}

		public ImageView getPreviewImage() {
			return viewHolder.imgPreview;
		}

		public void setPreview(Bitmap preivewBitmap) {
			viewHolder.imgPreview.setImageBitmap(preivewBitmap);
			viewHolder.mediaCount.setText("");
		}

		

	}

	/**
	 * Operations each preview variant supplies; every view lookup and visibility change for a row
	 * happens behind it.
	 */
	public interface HolderResolverInterface {

		public void hidePreview();

		public void hideShortcut();

		public void setTAG(String urlMedia);

		public void showCounterShortcut(String string);

		public void showPreview();

		public void showVideoShortcut();

		public void clearPreview(BaseFetcher.ViewHolder viewHolder2);

		public TextView getCountImage();

		public ImageView getPreviewImage();

		public void setPreview(Bitmap preivewBitmap);

	}

	

}
