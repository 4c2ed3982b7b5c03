/*
 * Plain holder for a URL and its start and end positions.
 */
package com.galvibex.misc;

class LinkSpec {
	String url;
	int start;
	int end;
}
