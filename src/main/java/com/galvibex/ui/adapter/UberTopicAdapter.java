package com.galvibex.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velratra.android.models.UberTopic;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.R;
import com.galvibex.helper.UberSocialPreferences;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter over UberTopic items. Icons come from a file cache and are refreshed in the background
 * when stale.
 */
public class UberTopicAdapter  extends BaseAdapter
{
	protected LayoutInflater mInflater;
	
	public int columnHeight = 128;
	public int columnWidth = 150;
	
	Handler mHandler;
	
	 
	Context ctx;
	
	UberTopic twitterList = null;
	
	
	 public UberTopicAdapter(Context context) {
	     this.twitterLists = new ArrayList<UberTopic>();
	     this.ctx = context;
	        
	        mHandler = new Handler();
	        
	    mInflater = LayoutInflater.from(context);
	    
	    
	    // Same density split as the two-argument constructor but with different widths: density
	    // 1.5 gives 130x100 here and 160x100 there.
	    if (context.getResources().getDisplayMetrics().density > 1.001)
	    {
	    	columnHeight = 100;
	    	columnWidth = 130;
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
	  * Keeps the given list itself, so later changes to it show after notifyDataSetChanged.
	  */
	 public UberTopicAdapter(Context context, ArrayList<UberTopic> twitterLists) {
	     this.twitterLists = twitterLists;
	     this.ctx = context;
	        
	        mHandler = new Handler();
	        
	    mInflater = LayoutInflater.from(context);
	    
	    
	    if (context.getResources().getDisplayMetrics().density > 1.001)
	    {
	    	columnHeight = 100;
	    	columnWidth = 160;
	    }
	        
	    else if (context.getResources().getDisplayMetrics().density < 0.99)
	    {
	    	columnHeight = 60;
	    	columnWidth = 90;
	    }
	    else
	    {
	    	columnHeight = 80;
	    	columnWidth = 110;
	    }
	    	
	 }
	 
	 public void setTwitterLists(ArrayList<UberTopic> twitterLists)
	 {
		 this.twitterLists = twitterLists;
		 notifyDataSetChanged();
	 }
	 
	

	  class ViewHolder {
	        TextView text;
	        ImageView icon;
	    }
	 
	  protected ArrayList<UberTopic> twitterLists;
	  

    /**
     * The number of items is the number of topics in the array.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
        return twitterLists.size();
    }

    /**
     * Returns the topic at the given index.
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
        UberTopic mList = twitterLists.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gridmenu_item, null);
            

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            
            holder.text.setTypeface( Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD) );
            holder.text.setTextColor(Color.GRAY);
            
            // The title is hidden in every inflated view. Colour and text are still set below, but
            // nothing here makes the title visible again.
            holder.text.setVisibility(View.GONE);
            
            
            holder.icon = (ImageView) convertView.findViewById(R.id.image1);
            

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (ViewHolder) convertView.getTag();          
        }
        
        
        // In a grid every topic gets the unselected background. Outside a grid only the current
        // topic, or every topic when none is set, gets it; the others keep the background the view
        // already had.
        if (parent instanceof GridView) //if gridview dont highlight topic
        {
        	holder.text.setTextColor(Color.WHITE);
        	holder.icon.setBackgroundResource(R.drawable.uberchannel_unselected);
        }
        else
        {
        	
        	if (twitterList!=null && !twitterList.equals(mList))
        	{
        		holder.text.setTextColor(Color.GRAY);
        	}
        	else 
        	{
        		holder.text.setTextColor(Color.WHITE);
        		holder.icon.setBackgroundResource(R.drawable.uberchannel_unselected);
        	}
        }
        
        holder.text.setText(mList.title);
        
        
      
        asssignIcon(mList,holder.icon);
        
        // The parent type decides the layout params. A Gallery gets the fixed pixel size, and any
        // other parent keeps the inflated params.
        if (parent instanceof Gallery)
        { 
        	
	        Gallery.LayoutParams galleryParams =  new Gallery.LayoutParams(columnWidth,columnHeight);
	      
	        convertView.setLayoutParams(galleryParams);
        }
       
        // Wrap-content with 8 px side margins and 4 px top and bottom margins.
        if (parent instanceof LinearLayout)
        { 
        	
	        LinearLayout.LayoutParams linearParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        linearParams.setMargins(8, 4, 8, 4);
	        convertView.setLayoutParams(linearParams);
        }
        
        return convertView;
    }
    
  
    
    
    /**
     * Shows the cached topic image, and downloads it again when it is missing or stale.
     */
    public void asssignIcon(UberTopic mList,final ImageView mIcon)
    {
    	// The cache file is the cache path followed by the image hash. The same name is read here
    	// and written by the download below.
    	File f = new File(UberSocialPreferences.imageCachePath+mList.getImageHash());
    	mIcon.setTag(mList);
    	Log.i("UberTopicAdapter","Image URI: "+mList.getImageUri());
		
	    // The icon is cleared when no file exists, so a recycled view does not keep another
	    // topic's image.
	    if (f.exists())
	    {
			Bitmap m = BitmapFactory.decodeFile(UberSocialPreferences.imageCachePath+mList.getImageHash());
			mIcon.setImageBitmap(m);
	    }
		else
			mIcon.setImageBitmap(null);
	    
		
		// A download starts when the file is older than 10,200,000 ms (170 minutes). For a missing
		// file lastModified returns 0, so the age test alone is already true.
		if (f.lastModified() <System.currentTimeMillis()-10200000 || !f.exists())
		{
			new HttpTransport.SaveResourceToLocalStorageTask(mList.getImageUri(), 
					UberSocialPreferences.imageCachePath+mList.getImageHash(), 
					HttpTransport.asMap("Accept", "application/json"))
			{
				

				@Override
				public void onDownloadComplete(String fileName) {
					// Posting through mHandler puts the bitmap update on the thread that built the
					// adapter, whatever thread reports completion. A view that now shows another
					// topic is left alone.
					mHandler.post(new Runnable(){ public void run(){ if (mIcon.getTag() != mList) return; Bitmap m = BitmapFactory.decodeFile(UberSocialPreferences.imageCachePath+mList.getImageHash());
					mIcon.setImageBitmap(m); }});
				}
			}.start();
		}
		
    }
    
    /**
     * Passing null clears the highlight, so every topic draws as current.
     */
    public void setCurrentTopic(UberTopic mList)
    {
    	twitterList = mList;
    	notifyDataSetChanged();
    }
    
    
    
    
}
