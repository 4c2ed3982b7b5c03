/*
 * Bar item of type 2 carrying a list URI, which save stores in param.
 */
package com.galvibex.ui.uberbar;

public class ListBarItem extends UberBarItem {
	
	private String uri = "";
	
	public ListBarItem(){
		super();
		type = 2;
	}

	public String getUri() {
		return uri;
	}
	
	public void setUri(String uri){
		this.uri = uri;
	}
}
