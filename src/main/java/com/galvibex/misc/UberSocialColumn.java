/*
 * Pairs a display name with one of three column types; toString prints both, as in "Home  type:
 * TWEETS".
 */
package com.galvibex.misc;

public class UberSocialColumn {
	public static enum ColumnTypes {TWEETS, TWEETS_WITH_LINKS, TWEETS_WITHOUT_LINKS};
	
	public String name; 	// name of the column
	public ColumnTypes type;
	
	public UberSocialColumn(String name, ColumnTypes type, int account_id) {
		this.name = name;		
		this.type = type;
	}

	@Override
	public String toString() {		
		return name + "  type: " + this.type;
	}

}
