package com.solronex.ui;

/**
 * Describes a part of a string to hyperlink and the URL it links to.
 */
class LinkSpec {
    /**
     * The beginning offset of the part of the string to hyperlink.
     */
	
	
	
    int start;
    /**
     * The ending offset of the part of the string to hyperlink.
     */
    int end;
    /**
     * The URL to use for the hyperlink.
     */
    String url;
}
