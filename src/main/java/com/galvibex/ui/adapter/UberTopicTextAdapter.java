package com.galvibex.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.velratra.android.models.UberTopic;
import com.galvibex.R;

import java.util.ArrayList;

/**
 * Text-only variant: each item is a bare TextView holding the topic title, with no icon.
 */
public class UberTopicTextAdapter  extends UberTopicAdapter
{
	
	
	int fontSize = 11;
	int padding = 2;
	int textColor = Color.WHITE;
	
	
	 public UberTopicTextAdapter(Context context) 
	 {
	        super(context);
	 }
	 
	 
	 public UberTopicTextAdapter(Context context, ArrayList<UberTopic> twitterLists) 
	 {
	        super(context,twitterLists);
	 }
	 
	public void setStyle(int fontsize, int mPadding)
	{
		fontSize = fontsize;
		padding = mPadding;
	}
	
	/**
	 * Takes effect on the next getView. It does not refresh the list itself.
	 */
	public void setTextColor(int color)
	{
		textColor = color;
	}
    
    /**
     * Make a view to hold each item.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // is null.
        UberTopic mList = twitterLists.get(position);
        // The layout root must be a TextView. Padding and size, in sp, are applied only
        // when a view is inflated, so setStyle affects only views created afterwards.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.uberchannels_topic_item, null);
            
            ((TextView) convertView).setPadding(padding, padding, padding, padding);
            ((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
        
        
      
        if (parent instanceof GridView) //if gridview dont highlight topic
        {
        	((TextView) convertView).setTextColor(textColor);
        }
        else
        {
        	
        	if (twitterList!=null && !twitterList.equals(mList))
        		((TextView) convertView).setTextColor(Color.GRAY);
        	else 
        		((TextView) convertView).setTextColor(textColor);
        }
        
        ((TextView) convertView).setText(mList.title);
        
        return convertView;
    }
    
}
