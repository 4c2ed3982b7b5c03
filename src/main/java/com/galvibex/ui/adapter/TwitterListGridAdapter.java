package com.galvibex.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvibex.model.twitter.TwitterList;
import com.galvibex.model.twitter.TwitterListArray;
import com.velratra.android.ui.ImageCache;
import com.galvibex.helper.UIHelper;
import com.galvibex.R;

/**
 * Adapter over a TwitterListArray that serves both a GridView and a gallery-style strip. Only
 * parents that are not grids mark the current list.
 */
public class TwitterListGridAdapter  extends BaseAdapter
{
	protected LayoutInflater mInflater;
	
	int columnHeight = 128;
	int columnWidth = 150;
	
	Handler mHandler;
	
	 
	Context ctx;
	
	TwitterList twitterList = null;
	
	
	 public TwitterListGridAdapter(Context context, TwitterListArray twitterLists) {
	     this.twitterLists = twitterLists;
	     this.ctx = context;
	        
	        mHandler = new Handler();
	        
	    mInflater = LayoutInflater.from(context);
	    
	    // Item size is chosen from screen density and kept as raw pixels. Density 1.5 gives
	    // 160x120, anything below 0.99 gives 70x60, and exactly 1.0 falls through to 90x80.
	    if (context.getResources().getDisplayMetrics().density > 1.001)
	    {
	    	columnHeight = 120;
	    	columnWidth = 160;
	    }
	        
	    else if (context.getResources().getDisplayMetrics().density < 0.99)
	    {
	    	columnHeight = 60;
	    	columnWidth = 70;
	    }
	    else
	    {
	    	columnHeight = 80;
	    	columnWidth = 90;
	    }
	    	
	 }
	 
	 /**
	  * The array must not be null, because getCount reads its size on the next redraw.
	  */
	 public void setTwitterLists(TwitterListArray twitterLists)
	 {
		 this.twitterLists = twitterLists;
		 notifyDataSetChanged();
	 }
	 
	

	  class ViewHolder {
	        TextView text;
	        ImageView icon;
	    }
	 
	 private TwitterListArray twitterLists;


    /**
     * The number of items is the number of lists in the array.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return twitterLists.size();
    }

    /**
     * Returns the list at the given index.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
        return twitterLists.get(position);
    }

    /**
     * Use the array index as a unique id.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
        // Ids are positions, so they change when the array is replaced or reordered.
        return position;
    }

    /**
     * Make a view to hold each item.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // is null.
        TwitterList mList = twitterLists.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gridmenu_item, null);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            
            holder.text.setTypeface( Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD) );
            holder.text.setTextColor(Color.WHITE);
            
            
            holder.icon = (ImageView) convertView.findViewById(R.id.image1);
            

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (ViewHolder) convertView.getTag();          
        }
        
        
        // Colour is set on every call because recycled views keep the colour of the item they last
        // showed.
        if (parent instanceof GridView) //if gridview dont highlight twitter list
        {
        	holder.text.setTextColor(Color.WHITE);
        }
        else
        {
        	// With no current list set, every item stays white. Otherwise only the current list is
        	// white and the rest are gray.
        	if (twitterList!=null && !twitterList.equals(mList))
        		holder.text.setTextColor(Color.GRAY);
        	else 
        		holder.text.setTextColor(Color.WHITE);
        }
        
        // Bring up the image using a lazy approach with the ImageCache class
        holder.text.setText(mList.descriptiveName);
        ImageCache.assignRemoteImageToIcon(mList.getImageHash(), mList.getImageUri(UIHelper.screenDensityPostfix(ctx)),holder.icon,mHandler);
        
        
        
        // Sizes are passed to the layout params as pixels, not scaled by density again.
        if (!(parent instanceof GridView))
        { // gallery items get a fixed size
	        Gallery.LayoutParams galleryParams =  new Gallery.LayoutParams(columnWidth,columnHeight);
	        convertView.setLayoutParams(galleryParams);
        }
        
        return convertView;
    }
    
   
    
    
    /**
     * Passing null clears the highlight, so every item draws white.
     */
    public void setCurrentList(TwitterList mList)
    {
    	twitterList = mList;
    	notifyDataSetChanged();
    }
    
    
    
    
}
