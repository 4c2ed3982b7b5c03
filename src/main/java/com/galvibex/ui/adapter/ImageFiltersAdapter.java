/*
 * Shows a list of filter previews for one template bitmap. Entry 0 is the unfiltered template, and
 * entries 1 to 10 are filled in later by a background task. The item list is built lazily on the
 * first getItems call, which also starts GenerateFiltersPreviewsAsyncTask. That task writes each
 * finished preview into the shared mItems list and asks the adapter to redraw, so an entry's
 * progress bar stays up until its image is set. The selected entry gets a highlight background,
 * which setSelectedFilter moves.
 */
package com.galvibex.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldaro.android.library.image.filtering.FilterTemplate;
import com.peldaro.android.library.image.filtering.SuperFilter;
import com.galvibex.R;
import com.solronex.async.AsyncTask;

import java.util.ArrayList;

public class ImageFiltersAdapter extends BaseAdapter {

    /**
     * Eleven name resources: index 0 is the unfiltered entry and index n names filter n, matching
     * the entry positions built in getItems.
     */
    private final int[] filtersNames = {R.string.filter_normal, R.string.filter_1, R.string.filter_2, R.string.filter_3, R.string.filter_4, R.string.filter_5,
            R.string.filter_6, R.string.filter_7, R.string.filter_8, R.string.filter_9, R.string.filter_10};

    private Drawable selectedBackground;
    /**
     * -1 means nothing is selected; getView only highlights positions above 0, so the unfiltered
     * entry at 0 is never highlighted.
     */
    private int selectedFilter = -1;

    private ArrayList<Filter> mItems;
    private Context mContext;
    private Bitmap mTemplateBitmap;


    /**
     * Leaves the template null, so getItems builds an empty list and the adapter shows no entries;
     * selectedBackground also stays null.
     */
    public ImageFiltersAdapter(Context context) {
        setContext(context);
    }

    public ImageFiltersAdapter(Context context, Bitmap template, int selectedFilter) {
        setContext(context);
        setTemplateBitmap(template);
        this.selectedFilter = selectedFilter;
        selectedBackground = ContextCompat.getDrawable(context,R.drawable.selected_filter);
    }

    private ArrayList<Filter> getItems() {
        // mItems is built once: with a null template it stays an empty list, later calls do not
        // retry, and getCount stays 0.
        if (mItems == null) {
            mItems = new ArrayList<Filter>();

            if (getTemplateBitmap() != null) {
                BitmapDrawable reg = new BitmapDrawable(getTemplateBitmap());
                mItems.add(new Filter(reg, getContext().getString(filtersNames[0]), 0));

                // Ten entries without an image; the guard gives an empty name if a filter has no
                // name resource, while here i = 9 reads filtersNames[10], the last one.
                for (int i = 0; i < 10; i++) {
                    mItems.add(new Filter(null, i + 1 < filtersNames.length ? getContext().getString(filtersNames[i + 1]) : "", i + 1));
                }

                // Started only here, so previews are generated once per adapter, on the first
                // getItems call.
                new GenerateFiltersPreviewsAsyncTask().execute(null, null);
            }
        }
        return mItems;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        //If there is no view to reuse, inflate a new one
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.attachment_filter, null);
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // A reused view may carry the highlight from an earlier position, so the background is
            // cleared before it is set again.
            vg.setBackground(null);

            if (selectedFilter > 0 && position == selectedFilter) {
                vg.setBackground(selectedBackground);
            }
        } else {
            // A layout whose root is not a ViewGroup is returned without binding any data.
            return view;
        }

        //Get Views
        ImageView preview = (ImageView) view.findViewById(R.id.filterpreview);
        ProgressBar progressBar = view.findViewById(R.id.filter_progress);
        TextView filterName = (TextView) view.findViewById(R.id.filtername);

        if (preview != null) {
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // setImageDrawable below also runs while the image is still null, which clears a
            // preview left on a reused view.
            Filter filer = getItem(position);

            //Once the preview is generated, show it instead of the progress bar
            if (filer.getImage() != null) {
                preview.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            //Set the image
            preview.setImageDrawable(filer.getImage());

            //Also set the filter name
            if (filterName != null) {
                filterName.setText(filer.getName());
            }
        }
        return view;
    }

    public void setSelectedFilter(int filter) {
        selectedFilter = filter;
        this.notifyDataSetChanged();
    }

    @Override
    public Filter getItem(int position) {
        return getItems() != null ? getItems().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return getItems() != null ? getItems().size() : 0;
    }

    private Context getContext() {
        return mContext;
    }

    private Bitmap getTemplateBitmap() {
        return mTemplateBitmap;
    }

    private void setContext(Context context) {
        mContext = context;
    }

    private void setTemplateBitmap(Bitmap bitmap) {
        this.mTemplateBitmap = bitmap;
    }

    private class GenerateFiltersPreviewsAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {
            // The loop fills positions 1 to 10 in order; each pass applies filter i + 1 to
            // sf.duplicate() rather than to sf itself.
            try {
                //Get a super filter using the adapters template
                SuperFilter sf = new SuperFilter(getTemplateBitmap());

                //Apply every one of the available templates
                for (int i = 0; i < 10; i++) {
                    //Run the effect and create a drawable from the generated preview
                    Bitmap b = FilterTemplate.effection(sf.duplicate(), i + 1).getBitmap();

                    // Writes into the shared list from the background thread; getView picks the
                    // image up on the redraw that publishProgress triggers.
                    mItems.get(i + 1).setImage(new BitmapDrawable(b));

                    //Publish progress
                    publishProgress(null, null);
                }

                //Return true if the process finished successfully
                return true;
            } catch (OutOfMemoryError e) {
                //return false on error
                return false;
            }
        }

        /**
         * On an OutOfMemoryError the result is false and the final redraw is skipped, but previews
         * stored before the error stay in the list and were already shown by progress updates.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                //Notify the adapter that the data set has been changed so it will update the interface
                ImageFiltersAdapter.this.notifyDataSetChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            //Notify the adapter that the data set has been changed so it will show the new preview
            ImageFiltersAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * One list entry; image is null until its preview is generated, while name and index are fixed
     * at construction.
     */
    class Filter {
        // Member variables
        private Drawable image;
        private final String name;
        private final int index;

        public Filter(Drawable image, String name, int index) {
            this.image = image;
            this.name = name;
            this.index = index;
        }

        public Drawable getImage() {
            return this.image;
        }

        public int getIndex() {
            return this.index;
        }

        public String getName() {
            return this.name;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }
    }

}
