/*
 * Bar item typed with the channels id, carrying a URI string that stays empty until set.
 */
package com.galvibex.ui.uberbar;

public class ChannelBarItem extends UberBarItem {
	
	private String uri = "";
	
	public ChannelBarItem(){
		super();
		type = UberBarSettings.ITEM_CHANNELS;
	}

	public String getUri() {
		return uri;
	}
	
	public void setUri(String uri){
		this.uri = uri;
	}
}
