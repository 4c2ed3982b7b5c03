/*
 * Shows an attached image in a popup that is anchored to a view. The user can pick a filter from a
 * horizontal list, and when the popup is not cancelable the user can also remove the attachment.
 * Picking a filter starts a background task that decodes the source file downsampled to the
 * preview size and then applies or clears the filter. The task writes any filtered copy under the
 * attachment name with an "_f" suffix, stores a thumbnail on the attachment and reloads the
 * preview from disk. Only one filter task runs at a time, and closing or removing is refused with
 * a toast while it runs. On dismissal the close callback gets a Message with the attachment and
 * flags for a changed filter and for removal.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.peldaro.android.library.image.filtering.FilterTemplate;
import com.peldaro.android.library.image.filtering.SuperFilter;
import com.galvibex.R;
import com.galvibex.SendTweet;
import com.galvibex.helper.PreviewImageHelper;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.image.PhotoProvider;
import com.galvibex.ui.adapter.ImageFiltersAdapter;
import com.galvibex.ui.widgets.AlertDialog;
import com.galvibex.ui.widgets.HorizontialListView;
import com.solronex.async.AsyncTask;
import com.solronex.helper.ThumbnailUtilsHelper;
import com.solronex.helper.UCLogger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/*Popup window for previewing an attached image and applying filters to it.
  It also lets the user remove the attachment when the dialog is not cancelable.*/

public class AttachedMediaDialog extends PopupWindow {

//pixel size used for filtered previews
	private int preview_size = 640;

//preview ImageView
	private ImageView mImagePreview;

//progress bar for filter apply waiting
	private ProgressBar mPreviewProgress;

//weak reference to context from when dialog was created
	private WeakReference<Context> mContext;

//whether the filters list is shown
	private final boolean mFiltersAvailable;

//notified with the attachment when the dialog is dismissed
	private Handler.Callback mOnCloseListener;

//set when the user chose to remove the attachment
	private boolean mIsRemoved;

//applied filter index
	private int mFilter;

//using media preview for filtering
	private final boolean mUseMediaForFiltersPreview;

//when false, the remove button is shown
	private final boolean mCancelable;

//media that can be viewed or filters applied to
	private final SendTweet.MediaModel mMedia;

//adapter for filter images
	private ImageFiltersAdapter adapter;

//task of applying filter image heavy operation
	private ApplyFilterAsyncTask mFilterTask;

//whether the attachment belongs to a direct message
	private boolean isDM;


//constructor for attachments that are not part of a direct message
    public AttachedMediaDialog(Activity activity, View anchor, SendTweet.MediaModel media,
        boolean filtersAvailable, boolean usePreviewForFiltersList, boolean cancelable) {

        // Delegates with isDM false, which only changes the message text of the removal
        // confirmation.
        this(activity, anchor, media, filtersAvailable, usePreviewForFiltersList, cancelable, false);
    }

//class constructor
    public AttachedMediaDialog(Activity activity, View anchor, SendTweet.MediaModel media,
                               boolean filtersAvailable, boolean usePreviewForFiltersList, boolean cancelable, boolean isDM) {

        // PopupWindow(View) uses the anchor as the content view, so init looks up its child views
        // inside the anchor; if that view is not a ViewGroup, getMainContentView returns null and
        // init sets nothing up.
        super(anchor);
		mMedia = media;
		// Because the reference is weak, getContext can return null after the activity has been
		// collected.
		mContext = new WeakReference<Context>(activity);
		mFiltersAvailable = filtersAvailable;
		// -1 means no filter has been picked in this dialog; the dismiss listener reports a change
		// only for values of 0 or more.
		mFilter = -1;
		mUseMediaForFiltersPreview = usePreviewForFiltersList;
		mCancelable = cancelable;
		// Overwrites the 640 default with a size chosen for the current display; it sets both the
		// decode sample size and the thumbnail edge in the filter task.
		preview_size = SendTweet.determineFilterPreviewSizeForCurrentDisplaySize(activity);
        this.isDM = isDM;
		// init must run last, since it reads every field assigned above.
		init();
    }

//sets up the views and listeners of the content view
    private void init() {

        ViewGroup mainView = getMainContentView();
        if(mainView != null) {

            mImagePreview = (ImageView) mainView.findViewById(R.id.imagepreview);
			mPreviewProgress = (ProgressBar) mainView.findViewById(R.id.preview_progress_bar);
            Context context = getContext();
            // Loads the preview before listeners are attached, so the image already shows any
            // filtered copy saved earlier for this attachment.
            updatePreviewImage();

            View.OnClickListener btnExitDialogClickListener = new View.OnClickListener() {

                public void onClick(View v) {

					// Leaving is blocked while a filter task is unfinished, so the dismiss
					// listener never reads mFilter before the task has set it.
					if (filterTaskInProccess()) {
						Toast.makeText(getContext(), R.string.attachments_dialog_please_wait, Toast.LENGTH_SHORT).show();
						return;
					}
                    dismiss();
                }
            };

            ViewGroup b = (ViewGroup) mainView.findViewById(R.id.back_button);
            if(b != null) {
                b.setOnClickListener(btnExitDialogClickListener);
            }
            ImageButton completeButton = (ImageButton) mainView.findViewById(R.id.complete_button);
            if(completeButton != null) {
                completeButton.setOnClickListener(btnExitDialogClickListener);
            }
            // Remove is offered only for non-cancelable dialogs, and it still goes through a
            // confirmation dialog.
            if(!isCancelable()) {
                ImageButton removeButton = (ImageButton) mainView.findViewById(R.id.remove_items_button);
                if(removeButton != null) {
                    removeButton.setVisibility(View.VISIBLE);
                    removeButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

							// Same check as filterTaskInProccess.
							if (mFilterTask != null && mFilterTask.getStatus() != AsyncTask.Status.FINISHED) {
								Toast.makeText(getContext(), R.string.attachments_dialog_please_wait, Toast.LENGTH_SHORT).show();
								return;
							}
							showRemoveMediaDialog();
                        }
                    });
                }
            }
            //if support applying filters
            HorizontialListView filterslist = (HorizontialListView) mainView.findViewById(R.id.filterslist);
            if(areFiltersAvailable()) {
                filterslist.setVisibility(View.VISIBLE);
                Bitmap previewSrc = null;
                // With media previews, the list thumbnails come from a small decode of the full
                // file at the filter_preview_height dimension. If there is no Activity context, or
                // that decode fails or hits OutOfMemoryError, the bitmap already held by the
                // attachment is used instead.
                if(isUsingMediaForFiltersPreview()) {
                    if((getContext()!=null)&&(getContext() instanceof Activity)) {
                        try {
                            int filterPreviewSize = getContext().getResources().getDimensionPixelSize(R.dimen.filter_preview_height);
                            previewSrc = PreviewImageHelper.getImagePreview((Activity) getContext(),
                                getAttachment().getFullPath(), filterPreviewSize);
                        } catch(OutOfMemoryError ex) {

                        }
                    }
                    else {
                        previewSrc = getAttachment().getImage();
                    }
                    if(previewSrc == null) {
                        previewSrc = getAttachment().getImage();
                    }

                    // The adapter receives the filter stored on the attachment together with the
                    // source bitmap.
                    adapter = new ImageFiltersAdapter(context, previewSrc, getAttachment()
                        .getAppliedFilter());
                }
                else {
                    adapter = new ImageFiltersAdapter(context);
                }
                filterslist.setAdapter(adapter);
                filterslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
						// Clicks during a running task are dropped rather than queued, so only one
						// task writes the filtered file at a time.
						if (filterTaskInProccess()) {
							return;
						}
						mFilterTask = new ApplyFilterAsyncTask();
						// The list position is used as the filter index: 0 restores the original,
						// and any other position is handed to FilterTemplate.effection.
						FilterParameters params = new FilterParameters(getAttachment(), position);
						mFilterTask.execute(params);
                    }
                });
            }


            // super is called because this class overrides setOnDismissListener with an empty
            // body, so this is the only way a dismiss listener gets installed.
            super.setOnDismissListener(new PopupWindow.OnDismissListener() {

                public void onDismiss() {

                    if(getOnCloseListener() != null) {
                        Message msg = new Message();
                        // arg2 is 1 when removal was confirmed, arg1 is 1 when the filter picked
                        // here differs from the one stored on the attachment, and obj is the
                        // attachment itself.
                        msg.arg2 = isAttachmentRemoved() ? 1 : 0;
                        if(getAttachment() != null) {
                            boolean appliedFilterIsChanged = false;
                            // Example: the attachment stores 2 and the user picks 3, then 2 again;
                            // mFilter ends at 2, so no change is reported. If nothing is picked,
                            // mFilter stays -1 and again no change is reported.
                            if(getAppliedFilter() >= 0 && getAttachment().getAppliedFilter() != getAppliedFilter()) {
                                appliedFilterIsChanged = true;
                            }

                            msg.arg1 = appliedFilterIsChanged ? 1 : 0;

                            //adding analytics to track imageFilterApplied
                            if(appliedFilterIsChanged) {
                                // Only indexes above 0 are tracked, so a return to the original
                                // (0) is stored on the attachment but sends no event.
                                if(getAppliedFilter() > 0) {
                                    Map<String, String> param = new HashMap<String, String>();
                                    param.put("filtertype", getAppliedFilter().toString());
                                    AnalyticsHelper.trackEvent("imageFilterApplied", param);
                                    param.clear();
                                }

                                // The new filter is written to the attachment only here, at
                                // dismissal, and not when the task finishes.
                                getAttachment().setAppliedFilter(getAppliedFilter());
                            }

                        }
                        msg.obj = getAttachment();
                        getOnCloseListener().handleMessage(msg);
                    }
                }
            });
        }
    }

//update preview image in ImageView
    private void updatePreviewImage() {
		if(mImagePreview==null)
			return;
        // The old bitmap is captured before the view is cleared and is recycled only after the new
        // image is set, so the view never draws a recycled bitmap.
        Drawable olddrw = mImagePreview.getDrawable();
        Bitmap oldBitmap = null;
        if((olddrw != null) && (olddrw instanceof BitmapDrawable)) {
            oldBitmap = ((BitmapDrawable) olddrw).getBitmap();
        }

        mImagePreview.setImageBitmap(null);

        if(getAttachment() != null) {
            try {
                // By using custom path will be chosen most appropriate file
                String pathToImage = extractImagePath(getAttachment());
                Bitmap bm;
                // This decode has no sample size, so the file is loaded at full resolution; an
                // OutOfMemoryError is logged and leaves the view empty.
                bm = BitmapFactory.decodeFile(pathToImage);
                mImagePreview.setImageBitmap(bm);
            } catch(OutOfMemoryError ex) {
                UCLogger.e("AttachedMediaDialog", "", ex);
                System.gc();
            }
    	}
        if(oldBitmap != null) {
            oldBitmap.recycle();
        }
    }

    /**
     * Picks the file to display in this order: filtered JPEG copy, filtered PNG copy, original
     * file, else null. Path and name are joined with no separator, e.g. path "/media/" and name
     * "img" give "/media/img_f.jpg", then "/media/img_f.png", then getFullPath().
     */
    public static String extractImagePath(@NonNull SendTweet.MediaModel mediaModel) {
        String jpegPath = mediaModel.getPath() + mediaModel.getName() + "_f" + ".jpg";
        String pngPath = mediaModel.getPath() + mediaModel.getName() + "_f" + ".png";
        if(new File(jpegPath).exists()) {
            return jpegPath;
        } else if(new File(pngPath).exists()) {
            return pngPath;
        } else {
            String fullPath = mediaModel.getFullPath();
            if(new File(fullPath).exists()) {
                return fullPath;
            } else {
                return null;
            }
        }
    }

//shows progressbar while image filter is applied
	private void showPreviewProgress() {
		if(mPreviewProgress!=null)
			mPreviewProgress.setVisibility(View.VISIBLE);
	}

//hides progressbar after image filter was applied
	private void hidePreviewProgress() {
		if(mPreviewProgress!=null)
			mPreviewProgress.setVisibility(View.GONE);
	}

//external listeners are ignored; the dialog sets its own dismiss listener in init()
	@Override
	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {

	}

//resizes the popup
	public void onConfigurationChanged(int width, int height) {
		// PopupWindow.update(width, height) changes only the size and keeps the current position.
		super.update(width, height);
	}

//parameters passed to the task on image filtering
	class FilterParameters {

		/**
		 * At the only call site this holds the dialog's attachment itself.
		 */
		public SendTweet.MediaModel getPreview() {

			return mPreview;
		}

		public int getSelectedEffect() {

			return mSelectedEffect;
		}

		private final SendTweet.MediaModel mPreview;

		private final int mSelectedEffect;

		public FilterParameters(SendTweet.MediaModel preview, int selectedEffect) {

			mPreview = preview;
			mSelectedEffect = selectedEffect;
		}
	}

//task doing the heavy filter applying operations
	class ApplyFilterAsyncTask extends AsyncTask<FilterParameters, Void, FilterResult> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Runs on the UI thread before the background work starts.
			showPreviewProgress();
		}

		@Override
		protected FilterResult doInBackground(FilterParameters... parametersList) {

			// A null result only hides the progress bar in onPostExecute.
			if (parametersList == null || parametersList.length == 0) {
				return null;
			}

			FilterParameters parameters = parametersList[0];

			Bitmap originalBitmap = null;
			Bitmap updatedBitmap = null;
			Bitmap thumbnail = null;
			Integer appliedFilterInfo = null;
			Bitmap previewOptimalBitmap = null;
			// A missing attachment or an index of -1 also yields null.
			if(parameters==null || (parameters.getPreview()==null|(parameters.getSelectedEffect()==-1)))
				return null;

			try {
				File rollBack = new File(parameters.getPreview().getFullPath());
				String namePathFiltered = parameters.getPreview().getName() + "_f";
				// The sample size is derived from the file and preview_size, so decoding is
				// downsampled and the filter works on this reduced bitmap, not on the full image.
				int simplifyStep = PhotoProvider.getSampleSizeForPixelSize(rollBack, preview_size);
				BitmapFactory.Options decode_options = new BitmapFactory.Options();
				decode_options.inSampleSize = simplifyStep;

				if (parameters.getSelectedEffect() == 0) {
					// the original image is restored, so filtered copies are removed
					String pathToFiltered = parameters.getPreview().getPath() + namePathFiltered;
					File filtered = new File(pathToFiltered + ".jpg");
					if (filtered.exists()) {
						filtered.delete();
					}
					filtered = new File(pathToFiltered + ".png");
					if (filtered.exists()) {
						filtered.delete();
					}

					// When createProportionalThumbnail returns a bitmap, that thumbnail rather
					// than the decoded original becomes the preview.
					originalBitmap = BitmapFactory.decodeFile(rollBack.getAbsolutePath(), decode_options);
					thumbnail = ThumbnailUtilsHelper.createProportionalThumbnail(originalBitmap, preview_size);
					previewOptimalBitmap = thumbnail != null ? thumbnail : originalBitmap;
					appliedFilterInfo = 0;

				}
				else if (rollBack.exists()) {
					// For a nonzero index with a missing source file nothing is decoded and no
					// preview is set, but the result still reports filter 0.
					originalBitmap = BitmapFactory.decodeFile(rollBack.getAbsolutePath(), decode_options);
					updatedBitmap = FilterTemplate.effection(new SuperFilter(originalBitmap), parameters.getSelectedEffect()).getBitmap();

					// The filtered bitmap is saved as PNG under the "_f" name, the name that
					// extractImagePath looks for.
					PreviewImageHelper.saveBitmapInTemporaryStorage(updatedBitmap,
							namePathFiltered, Bitmap.CompressFormat.PNG, getContext());

					thumbnail = ThumbnailUtilsHelper.createProportionalThumbnail(updatedBitmap, preview_size);
					appliedFilterInfo = parameters.getSelectedEffect();
					previewOptimalBitmap = thumbnail != null ? thumbnail : updatedBitmap;
				}
			} catch (OutOfMemoryError e) {
				return new FilterResult(e);
			} catch (IOException e) {
				return new FilterResult(e);
			} finally {
				// Each bitmap is recycled unless it is the one kept as the preview. In the filter
				// case with a thumbnail, the original and the filtered bitmap are both recycled
				// and only the thumbnail survives. Without a thumbnail, the filtered bitmap is
				// kept and only the original is recycled.
				boolean recycleOriginal = (originalBitmap != null && thumbnail != originalBitmap && previewOptimalBitmap != originalBitmap);
				boolean recycleUpdated = (updatedBitmap != null && thumbnail != updatedBitmap && previewOptimalBitmap != updatedBitmap);

				if (recycleOriginal) {
					originalBitmap.recycle();
				}

				if (recycleUpdated) {
					updatedBitmap.recycle();
				}
			}

			if(previewOptimalBitmap != null) {
				// Runs on the background thread and replaces the bitmap held by the attachment.
				getAttachment().setImage(previewOptimalBitmap);
			}

			return new FilterResult(appliedFilterInfo!=null?appliedFilterInfo:0);
		}

		@Override
		protected void onPostExecute(FilterResult result) {

			super.onPostExecute(result);

			// The progress bar is hidden for every result, including null results and errors.
			hidePreviewProgress();
			if (result != null) {
				Throwable error = result.getError();
				if (error == null) {
					if (mFilterTask != null && mFilterTask.getStatus() != AsyncTask.Status.FINISHED) {
						mFilterTask.cancel(true);
					}
					// Results built from an index are 0 or higher, since they come from
					// appliedFilterInfo or 0. updatePreviewImage then reloads the image from disk
					// rather than using the bitmap set on the attachment.
					if (result.appliedFilter != -1) {
						setAppliedFilter(result.appliedFilter);
					}
					updatePreviewImage();
				} else if (error instanceof OutOfMemoryError) {
					// Only OutOfMemoryError is shown to the user; an IOException result only hides
					// the progress bar.
					Toast.makeText(getContext(), "Image is too large to apply this effect", Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

//class that represents results to be handled when the filter was applied
	class FilterResult {

		public FilterResult(Throwable error) {

			mError = error;
		}

		public FilterResult(int appliedFilter) {

			// The error stays null for this constructor, which is how onPostExecute tells success
			// from failure.
			this(null);
			this.appliedFilter = appliedFilter;
		}

		public Throwable getError() {

			return mError;
		}

		private final Throwable mError;

		/**
		 * Stays -1 for results built from an error.
		 */
		private int appliedFilter = -1;
	}

	private void setAppliedFilter(int selectedEffect) {

        mFilter = selectedEffect;
		// Also moves the list selection; adapter is null when filters are not available.
		if (adapter != null) {
			adapter.setSelectedFilter(mFilter);
		}
    }

	private void showRemoveMediaDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(isDM ? R.string.remove_photo_message_dm : R.string.remove_photo_message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removal only sets the flag; dismiss() then fires the dismiss listener, which
				// reports it as arg2 of the close message.
				performAttachmentRemove();
				dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null); //listener = null
		builder.create().show();

	}
	public void performAttachmentRemove() {

        mIsRemoved = true;
    }

	private boolean filterTaskInProccess() {

		// Any status other than FINISHED counts as in progress, so a task that is created but not
		// yet finished blocks other actions.
		return (mFilterTask != null && mFilterTask.getStatus() != AsyncTask.Status.FINISHED);
	}

	private boolean isAttachmentRemoved() {

        return mIsRemoved;
    }

    private ViewGroup getMainContentView() {

        return (getContentView() != null) && (getContentView() instanceof ViewGroup) ? (ViewGroup) getContentView() : null;
    }

    private boolean isCancelable() {

        return mCancelable;
    }

    private boolean isUsingMediaForFiltersPreview() {

        return mUseMediaForFiltersPreview;
    }

    private SendTweet.MediaModel getAttachment() {

        return mMedia;
    }

    /**
     * Boxed, so the dismiss listener can call toString on it for the analytics parameter.
     */
    private Integer getAppliedFilter() {

        return mFilter;
    }

    private Handler.Callback getOnCloseListener() {

        return mOnCloseListener;
    }

    /**
     * Only one listener is held, and setting a new one replaces the old. Without a listener,
     * dismissal sends nothing.
     */
    public void setOnCloseListener(Handler.Callback listener) {

        mOnCloseListener = listener;
    }

    private boolean areFiltersAvailable() {

        return mFiltersAvailable;
    }

    private Context getContext() {

        // May return null once the activity has been collected.
        return mContext.get();
    }
}
