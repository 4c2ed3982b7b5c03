/*
 * Maps a channel action type code to a drawable resource id; codes 1 to 4 each get an icon, and
 * any other code yields -1.
 */
package com.galvibex.uberchannels;

import com.galvibex.R;

public class UberChannelUIHelper {
	
	public static int getActionIcon(int action_type){
		int id = -1;
		switch(action_type){
		case 4:
			id = R.drawable.icon_profile_bio;
			break;
		case 1:
			id = R.drawable.gridmenu_new_tweet;
			break;
		case 3:
			id = R.drawable.gridmenu_view_lists;
			break;
		case 2:
			id = R.drawable.gridmenu_follower_requests;
			break;
		}
		return id;
	}

}
