/*
 * Supplies the app's fifteen built-in color themes in two forms: a table pairing each numeric id
 * with a display name, for listing the choices, and a factory that turns an id into a fully
 * populated UberSocialTheme. A caller reads the table through getBuiltinThemesDescription to show
 * the choices, then passes the chosen id to getTheme. getTheme keeps no state between calls. Each
 * call allocates fresh color arrays and a new theme object. An unknown id falls through to the
 * gray theme instead of failing.
 */
package com.galvibex.ui.themes;

import com.galvibex.R;
import com.galvibex.helper.ThemeHelper;

/**
 * Holds only static members and no instance state, so it is used without being constructed.
 */
public class UberSocialThemeFactory {
	
	
	//  ================================
	public static final int PINK_THEME 			= 4;
    public static final int MINT_THEME 			= 3;
    public static final int ORANGE_THEME 		= 13;
    public static final int TANGERINE_THEME 	= 14;
    public static final int COTTONCANDY_THEME 	= 10;
    public static final int OCEANAIR_THEME  	= 12;
    public static final int GREENTEA_THEME  	= 11;
    public static final int BLUE_THEME 			= 5;
    public static final int DARK_THEME 			= 2;
    public static final int RED_THEME 			= 8;
    public static final int PURPLE_THEME 		= 6;
    public static final int MIDNIGHT_THEME 		= 7;
    public static final int SAFARI_THEME 		= 9;
    public static final int SKY_THEME 			= 15;
    public static final int GRAY_THEME 			= 1;
											
	//  ================================

    private static final String THEME_NAME_GRAY_THEME 		=  "Clean Slate";
    private static final String THEME_NAME_DARK_THEME 		=  "Jack-O-Lantern";
    private static final String THEME_NAME_MINT_THEME 		=  "Mint Leaf";
    private static final String THEME_NAME_PINK_THEME 		=  "Berry Sorbet";
    private static final String THEME_NAME_SKY_THEME 		=  "Sky Blue";
    private static final String THEME_NAME_BLUE_THEME 		=  "Blue Raspberry";
    private static final String THEME_NAME_PURPLE_THEME 	=  "Grape Ice";
    private static final String THEME_NAME_MIDNIGHT_THEME 	=  "Midnight Blue";
    private static final String THEME_NAME_RED_THEME 		=  "Peppermint Stick";
    private static final String THEME_NAME_COTTONCANDY_THEME 	=  "Cotton Candy";
    private static final String THEME_NAME_SAFARI_THEME 	=  "Safari";
    private static final String THEME_NAME_GREENTEA_THEME 	=  "Green Tea";
    private static final String THEME_NAME_OCEANAIR_THEME 	=  "Ocean Air";
    private static final String THEME_NAME_ORANGE_THEME 	=  "Mandarin Orange";
    private static final String THEME_NAME_TANGERINE_THEME 	=  "Tangerine Whip";
    
    /**
     * Pairs each id, turned into a decimal string by String.valueOf (GRAY_THEME gives "1"), with
     * its display name. Entries are ordered by id, so entry i holds id i+1. The field is public,
     * static and not final, so any code can replace the array or edit its entries.
     */
    public static ThemeHelper.ThemeItem[] builtinThemes = 
    		new ThemeHelper.ThemeItem[]{ 	 new ThemeHelper.ThemeItem(String.valueOf(GRAY_THEME) 		, THEME_NAME_GRAY_THEME) //1
    							,new ThemeHelper.ThemeItem(String.valueOf(DARK_THEME) 		, THEME_NAME_DARK_THEME) //2
    							,new ThemeHelper.ThemeItem(String.valueOf(MINT_THEME) 		, THEME_NAME_MINT_THEME) //3
    							,new ThemeHelper.ThemeItem(String.valueOf(PINK_THEME) 		, THEME_NAME_PINK_THEME) //4
    							,new ThemeHelper.ThemeItem(String.valueOf(BLUE_THEME) 		, THEME_NAME_BLUE_THEME) //5
    							,new ThemeHelper.ThemeItem(String.valueOf(PURPLE_THEME) 		, THEME_NAME_PURPLE_THEME) //6
    							,new ThemeHelper.ThemeItem(String.valueOf(MIDNIGHT_THEME)	, THEME_NAME_MIDNIGHT_THEME) //7
    							,new ThemeHelper.ThemeItem(String.valueOf(RED_THEME) 		, THEME_NAME_RED_THEME) //8
    							,new ThemeHelper.ThemeItem(String.valueOf(SAFARI_THEME) 		, THEME_NAME_SAFARI_THEME) //9
    							,new ThemeHelper.ThemeItem(String.valueOf(COTTONCANDY_THEME) , THEME_NAME_COTTONCANDY_THEME) //10
    							,new ThemeHelper.ThemeItem(String.valueOf(GREENTEA_THEME) 	, THEME_NAME_GREENTEA_THEME) //11
    							,new ThemeHelper.ThemeItem(String.valueOf(OCEANAIR_THEME) 	, THEME_NAME_OCEANAIR_THEME) //12
    							,new ThemeHelper.ThemeItem(String.valueOf(ORANGE_THEME) 		, THEME_NAME_ORANGE_THEME) //13
    							,new ThemeHelper.ThemeItem(String.valueOf(TANGERINE_THEME) 	, THEME_NAME_TANGERINE_THEME) //14
    							,new ThemeHelper.ThemeItem(String.valueOf(SKY_THEME)			, THEME_NAME_SKY_THEME) //15
    	};
    
    /**
     * Returns the shared builtinThemes array itself, not a copy, so a change a caller makes to its
     * entries is seen by every later caller.
     */
    public static ThemeHelper.ThemeItem[] getBuiltinThemesDescription(){
    	return builtinThemes;
    }
    
    
    
	/**
	 * Builds a new theme for the given id. Each case fills four local arrays, passes them with a
	 * long run of literal colors to the UberSocialTheme constructor, then sets the action bar
	 * graphic options. GRAY_THEME shares its block with default, so any id outside 1 to 15, such
	 * as 0 or 99, yields Clean Slate and the result is never null.
	 */
	public static UberSocialTheme getTheme(int id){
		// This array and the next are allocated on each call and handed to the theme being built,
		// so two calls never share them. Every case passes this same pair.
		int [] muLightBackground = new int[]{0xFF858585, 0xFF858585};
		// Twelve entries: six of one value followed by six of another.
		int [] muDarkBackground = new int [] {0xFF73AAF7, 0xFF73AAF7, 0xFF73AAF7, 0xFF73AAF7, 0xFF73AAF7, 0xFF73AAF7,
				0xFF004DBD, 0xFF004DBD, 0xFF004DBD, 0xFF004DBD, 0xFF004DBD, 0xFF004DBD};
		// Every case, default included, assigns this before breaking, so the null start value
		// never reaches the return.
		UberSocialTheme uTheme = null;
		
		// Case order has no effect on matching in a Java switch. SKY_THEME and BLUE_THEME sit
		// after default yet still reach their own blocks for ids 15 and 5.
		switch (id){
			// Each case is braced so that its identically named locals stay scoped to that case.
			case MINT_THEME: { 
				// Three-color header gradient. Its middle entry is also passed on its own below as
				// headerGradient[1], which here is 0xff669900.
				int[] headerGradient = new int[]{0xff66bb6a, 0xff669900, 0xff5b8702};
				// Two equal ARGB values whose alpha byte is 0x14, 20 of 255, so black drawn at
				// about 8 percent opacity.
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				// Two equal entries, as in every case.
				int[] randLineColors = new int[]{0xffdddddd, 0xffdddddd};
				// Six entries that alternate a color value with a small integer. Most cases use
				// this length, while Cotton Candy passes four.
				int[] gradientStops = new int[]{0xff000000, 75, 0xffffffff, 100, 0xff000000, 10};
				// Argument order must follow the UberSocialTheme constructor exactly. Nearly every
				// argument is a plain int, so a shift by one position still compiles but swaps
				// colors. The seven nulls, the true flag and the two background arrays are the
				// same in every case.
				uTheme = new UberSocialTheme(
						"Mint Leaf",
						0xff000000, 0xffffffff, headerGradient, 0xffffffff, 0xffffffff, 0xffffffff,
						0xffd7d7d7, 0xff555555, 0xff000000, 0xff333333, 0xff339900, 0xffffffff, 0xff333333,
						actionBarGradient, 0xff339900, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xff339900, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff000000,
						0xff9f9f9f, 0xff339900, 0xfff1f2f4, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0xff8c8e94,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xff99cc33,
						R.style.Theme_UberSocialMint);
				// Records the drawable for this theme's action bar, although the next call
				// switches use of the graphic off.
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_mint_leaf);
				// Every case sets this to false, so no built-in theme starts with the action bar
				// graphic enabled.
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Berry Sorbet follows the Mint Leaf layout. It differs mainly in its header gradient,
			// its accent 0xffa31180 and a sixth color of 0xffededed.
			case PINK_THEME: { 
				int[] headerGradient = new int[]{0xffe91e63, 0xffc42795, 0xffc42795};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0xfff9ecf3, 0xfff9ecf3};
				// Here the integers read 50, 50 and 75, unlike the 75, 100, 10 pattern that most
				// other cases use.
				int[] gradientStops = new int[]{0xffb30a5d, 50, 0xfff2dbe8, 50, 0xffffffff, 75};
				uTheme = new UberSocialTheme(
						"Berry Sorbet",
						0xff000000, 0xffffffff, headerGradient, 0xffffffff, 0xffffffff, 0xffededed,
						0xffd7d7d7, 0xff555555, 0xff000000, 0xff333333, 0xffa31180, 0xffffffff, 0xff333333,
						actionBarGradient, 0xffa31180, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xffa31180, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff000000,
						0xff9f9f9f, 0xffa31180, 0xffededed, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0xffc107ee,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xffcf289d,
						R.style.Theme_UberSocialBerry);
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_berry_sorbet);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Its header gradient has only two colors. The slot where other cases pass
			// headerGradient[1] instead gets 0xff242424 directly.
			case DARK_THEME: { 
				int[] headerGradient = new int[]{0xff212121, 0xff222222};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0xff111111, 0xff111111};
				int[] gradientStops = new int[]{0xff1d1d1d, 100, 0xff737373, 100, 0xffffffff, 75};
				// The integer after the false flag is 3 here, where every other case passes 10.
				uTheme = new UberSocialTheme( 
						"Jack-O-Lantern",
						0xffffffff, 0xff555555, headerGradient, 0xffffffff, 0xffffffff, 0xff2f3030,
						0xff666666, 0xff5b5b5b, 0xff000000, 0xffffffff, 0xffff9900, 0xff375100, 0xffffffff,
						actionBarGradient, 0xffff9900, 0xff5f5f5f, 0xffd6edfe, 0xff242424, 0xff242424,
						gradientStops, 0xffc2e275, 0xff333333, 0xffffffff, 0xff242424, 0xffffffff, 0xff333333,
						0xfffb901e,
						false,
						3,
						randLineColors, 0xffff9900, 0xff375100, 0xffffffff, 0xffc2e275, 0xff0168a0, 0xffffffff,
						0xff9f9f9f, 0xffff9900, 0xff000000, 0xff2f351d, 0xff3b311c, 0xff013149, 0xff000000,
						0xff111111, 0xff484848,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xffff9900,
						R.style.Theme_UberSocialJack);
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_jack_o_lantern);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Grape Ice keeps Mint Leaf's secondary colors. Only the header gradient, the accent
			// 0xff9b5cbb and the style differ.
			case PURPLE_THEME: {
				int[] headerGradient = new int[]{0xff673ab7, 0xffaa66cc, 0xff9b5cbb};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0xffdddddd, 0xffdddddd};
				int[] gradientStops = new int[]{0xff000000, 75, 0xffffffff, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme(
						"Grape Ice",
						0xff000000, 0xffffffff, headerGradient, 0xffffffff, 0xffffffff, 0xffffffff,
						0xffd7d7d7, 0xff555555, 0xff000000, 0xff333333, 0xff9b5cbb, 0xffffffff, 0xff333333,
						actionBarGradient, 0xff9b5cbb, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xff9b5cbb, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff000000,
						0xff9f9f9f, 0xff9b5cbb, 0xfff1f2f4, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0xff8c8e94,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xff9b5cbb,
						R.style.Theme_UberSocialGrape);
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_grape_ice);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Midnight Blue is a dark-background case. Its first color is white and its second is
			// 0xff1e1e1e, the reverse of the light themes.
			case MIDNIGHT_THEME: {
				int[] headerGradient = new int[]{0xff313131, 0xff202020};
				// The alpha byte 0x1f, 31 of 255, makes this overlay a little stronger than the
				// 0x14 used in the other cases.
				int[] actionBarGradient = new int[]{0x1f000000, 0x1f000000};
				int[] randLineColors = new int[]{0xff333536, 0xff333536};
				int[] gradientStops = new int[]{0xff000000, 75, 0xff9f9f9f, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme(
						"Midnight Blue",
						0xffffffff, 0xff1e1e1e, headerGradient, 0xffffffff, 0xffffffff, 0xff1e1e1e,
						0xffd7d7d7, 0xff555555, 0xff000000, 0xffffffff, 0xff3ea1e5, 0xffffffff, 0xffffffff,
						actionBarGradient, 0xff3ea1e5, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xff3ea1e5, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xfffafafa,
						0xff9f9f9f, 0xff3ea1e5, 0xff000000, 0xff2f351d, 0xff3b311c, 0xff013149, 0xff000000,
						0xff111111, 0xff484848,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xff3ea1e5,
						R.style.Theme_UberSocialMidnight);
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_midnight_blue);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Peppermint Stick follows the Mint Leaf layout with 0xff990000 as its accent and
			// 0xffcc0000 near the end.
			case RED_THEME: {
				int[] headerGradient = new int[]{0xffe11e22, 0xff8f1a1e};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0xffffd0d0, 0xffffd0d0};
				int[] gradientStops = new int[]{0xff000000, 75, 0xffffffff, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme(
						"Peppermint Stick",
						0xff000000, 0xffffffff, headerGradient, 0xffffffff, 0xffffffff, 0xffffffff,
						0xffd7d7d7, 0xff555555, 0xff000000, 0xff333333, 0xff990000, 0xffffffff, 0xff333333,
						actionBarGradient, 0xff990000, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xff990000, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff000000,
						0xff9f9f9f, 0xff990000, 0xfff1f2f4, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0xff8c8e94,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xffcc0000,
						R.style.Theme_UberSocialPepStick);	
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_peppermint_stick);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Safari uses the beige 0xffe6e0c2 as its second and sixth color arguments instead of
			// white.
			case SAFARI_THEME: {
				int[] headerGradient = new int[]{0xff99cc33, 0xff669900};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				// The alpha byte 0x11 gives a faint translucent black here, where the Mint-style
				// cases use an opaque gray.
				int[] randLineColors = new int[]{0x11000000, 0x11000000};
				int[] gradientStops = new int[]{0xff000000, 75, 0xff9f9f9f, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme(
						"Safari",
						0xff000000, 0xffe6e0c2, headerGradient, 0xffffffff, 0xffffffff, 0xffe6e0c2,
						0xffd7d7d7, 0xff555555, 0xff333333, 0xff333333, 0xff993300, 0xffffffff, 0xff333333,
						actionBarGradient, 0xff993300, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xff993300, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff333333,
						0xff333333, 0xff993300, 0xfff1f2f4, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0xff8c8e94,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xff99cc33,
						R.style.Theme_UberSocialSafari);
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_safari);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Cotton Candy passes 0xffffdfff as its background colors, with 0xff990099 as its
			// accent.
			case COTTONCANDY_THEME: {
				int[] headerGradient = new int[]{0xff9c27b0, 0xffcc33cc};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0x11000000, 0x11000000};
				// Two color-and-integer pairs rather than the three that every other case passes.
				int[] gradientStops = new int[]{0xff000000, 30, 0xff9f9f9f, 100};
				uTheme = new UberSocialTheme(
						"Cotton Candy",
						0xff000000, 0xffffdfff, headerGradient, 0xffffffff, 0xffffffff, 0xffffdfff,
						0xffd7d7d7, 0xff555555, 0xff333333, 0xff333333, 0xff990099, 0xffffffff, 0xff333333,
						actionBarGradient, 0xff990099, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xff990099, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff333333,
						0xff333333, 0xff990099, 0xfff1f2f4, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0xff8c8e94,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xffff33ff,
						R.style.Theme_UberSocialCotton);
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_cotton_candy);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Green Tea pairs white text with a 0xff555555 background. Its later colors come from
			// the dark set (0xff000000, 0xff2f351d and so on) that the Jack-O-Lantern and Midnight
			// Blue cases also use.
			case GREENTEA_THEME: {
				int[] headerGradient = new int[]{0xffcddc39, 0xff86bc1b};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				// The alpha byte 0x66 makes these separators a much stronger translucent black
				// than the 0x11 and 0x22 used by other themes.
				int[] randLineColors = new int[]{0x66000000, 0x66000000};
				int[] gradientStops = new int[]{0xff000000, 75, 0xff9f9f9f, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme(
						"Green Tea",
						0xffffffff, 0xff555555, headerGradient, 0xffffffff, 0xffffffff, 0xff555555,
						0xffd7d7d7, 0xff555555, 0xff333333, 0xffffffff, 0xffbfd98b, 0xffffffff, 0xffffffff,
						actionBarGradient, 0xffbfd98b, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xffbfd98b, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xffffffff,
						0xffffffff, 0xffbfd98b, 0xff000000, 0xff2f351d, 0xff3b311c, 0xff013149, 0xff000000,
						0xff111111, 0xff484848,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xffbfd98b,
						R.style.Theme_UberSocialGreenTea);
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_green_tea);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Ocean Air puts its name on the same line as the constructor call. The arguments are
			// otherwise laid out as in the other cases.
			case OCEANAIR_THEME: {
				int[] headerGradient = new int[]{0xff03a9f4, 0xff3399cc};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0x22000000, 0x22000000};
				int[] gradientStops = new int[]{0xff000000, 25, 0xff9f9f9f, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme("Ocean Air",
						0xff000000, 0xffedfbfe, headerGradient, 0xffffffff, 0xffffffff, 0xffedfbfe,
						0xffd7d7d7, 0xff555555, 0xff333333, 0xff333333, 0xff1185bb, 0xffffffff, 0xff333333,
						actionBarGradient, 0xff1185bb, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xff1185bb, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff333333,
						0xff333333, 0xff1185bb, 0xffedfbfe, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0xff8c8e94,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xff33ccff,
						R.style.Theme_UberSocialOcean);
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_ocean_air);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Mandarin Orange shares Green Tea's dark-background layout and its 0x66000000 line
			// colors. It differs in the header gradient and the accent 0xffff9900.
			case ORANGE_THEME: {
				int[] headerGradient = new int[]{0xffff9900, 0xffcc6600};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0x66000000, 0x66000000};
				int[] gradientStops = new int[]{0xff000000, 75, 0xff9f9f9f, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme(
						"Mandarin Orange",
						0xffffffff, 0xff555555, headerGradient, 0xffffffff, 0xffffffff, 0xff555555,
						0xffd7d7d7, 0xff555555, 0xff333333, 0xffffffff, 0xffff9900, 0xffffffff, 0xffffffff,
						actionBarGradient, 0xffff9900, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xffff9900, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xffffffff,
						0xffffffff, 0xffff9900, 0xff000000, 0xff2f351d, 0xff3b311c, 0xff013149, 0xff000000,
						0xff111111, 0xff484848,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xffff9900,
						R.style.Theme_UberSocialOrange);
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_mandarin_orange);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Tangerine Whip, unlike the cases above it, sets no action bar drawable id.
			case TANGERINE_THEME: {
				int[] headerGradient = new int[]{0xfff8d012, 0xffeea82f};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0x22000000, 0x22000000};
				int[] gradientStops = new int[]{0xff000000, 25, 0xffffffff, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme(
						"Tangerine Whip",
						0xff000000, 0xff555555, headerGradient, 0xffffffff, 0xffffffff, 0xfffff3cc,
						0xffd7d7d7, 0xff555555, 0xff333333, 0xffffffff, 0xffff9900, 0xffffffff, 0xff8d9ea6,
						actionBarGradient, 0xffff9900, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xffff9900, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff333333,
						0xfff04400, 0xffff9900, 0xfff1f2f4, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0xff8c8e94,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xffff9900,
						R.style.Theme_UberSocialTangerine);
				// Only the flag is set here. No setActionBarBackgroundGraphicId call comes before
				// it in this case.
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
				
			// Putting GRAY_THEME and default in one block makes Clean Slate the fallback for every
			// id that has no case of its own.
			case GRAY_THEME :
			default: {
				int[] headerGradient = new int[]{0xff37474f, 0xff414042, 0xff2e2d2e};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0xffdddddd, 0xffdddddd};
				int[] gradientStops = new int[]{0xff000000, 75, 0xffffffff, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme( 
						"Clean Slate",
						0xff000000, 0xffffffff, headerGradient, 0xffffffff, 0xffffffff, 0xffffffff,
						0xffd7d7d7, 0xff555555, 0xff000000, 0xff333333, 0xff004c73, 0xffffffff, 0xff8d9ea6,
						actionBarGradient, 0xff004c73, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xff004c73, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff000000,
						0xff9f9f9f, 0xff004c73, 0xfff1f2f4, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0xff8c8e94,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xff006699,
						R.style.Theme_UberSocialSlate);
				// Like Tangerine Whip and Sky Blue, this case sets no action bar drawable.
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			// Sky Blue repeats Clean Slate's arguments except for the first header gradient color,
			// 0xff00bcd4, and the style resource. The accent stays 0xff004c73.
			case SKY_THEME: { 
				int[] headerGradient = new int[]{0xff00bcd4, 0xff414042, 0xff2e2d2e};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0xffdddddd, 0xffdddddd};
				int[] gradientStops = new int[]{0xff000000, 75, 0xffffffff, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme( 
						"Sky Blue",
						0xff000000, 0xffffffff, headerGradient, 0xffffffff, 0xffffffff, 0xffffffff,
						0xffd7d7d7, 0xff555555, 0xff000000, 0xff333333, 0xff004c73, 0xffffffff, 0xff8d9ea6,
						actionBarGradient, 0xff004c73, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xff004c73, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff000000,
						0xff9f9f9f, 0xff004c73, 0xfff1f2f4, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0xff8c8e94,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xff006699,
						R.style.Theme_UberSocialSky);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			// Blue Raspberry passes 0xff003366 in two later accent slots, while its header color
			// is 0xff004c73. Where most light themes pass 0xff8c8e94, it passes the fully
			// transparent 0x00000000.
			case BLUE_THEME: {
				int[] headerGradient = new int[]{0xff004c73, 0xff006292, 0xff00496d};
				int[] actionBarGradient = new int[]{0x14000000, 0x14000000};
				int[] randLineColors = new int[]{0xffdddddd, 0xffdddddd};
				int[] gradientStops = new int[]{0xff000000, 75, 0xffffffff, 100, 0xff000000, 10};
				uTheme = new UberSocialTheme( 
						"Blue Raspberry",
						0xff004c73, 0xffffffff, headerGradient, 0xffffffff, 0xffffffff, 0xffffffff,
						0xffd7d7d7, 0xff555555, 0xff004c73, 0xff333333, 0xff004c73, 0xffffffff, 0xff8d9ea6,
						actionBarGradient, 0xff004c73, 0xffbababa, 0xffb7b6b6, 0xff333333, headerGradient[1],
						gradientStops, 0xffffffff, 0xff333333, 0xffffffff, 0xff027abb, 0xffffffff, 0xff333333,
						0xff333333,
						false,
						10,
						randLineColors, 0xff003366, 0xffffffff, 0xffffffff, 0xffffffff, 0xffb7b6b6, 0xff000000,
						0xff9f9f9f, 0xff003366, 0xfff1f2f4, 0xfff2f8e0, 0xfffef4df, 0xffe2f4fb, 0x00000000,
						0xffdddddd, 0xffc2c2c2,
						null, null, null, null, null, null, null,
						true,
						muLightBackground,
						muDarkBackground,
						0xff004dbd, 0xff004dbd, 0xff006699,
						R.style.Theme_UberSocialDefault);
				// Sets its own drawable even though the style it passes is
				// Theme_UberSocialDefault.
				uTheme.setActionBarBackgroundGraphicId(R.drawable.mab_blue_raspberry);
				uTheme.setUsingActionBarBackgroundGraphic(false);
				break;
			}
			
			
		}
		
		// A newly built, non-null theme on every path, so the caller holds the only reference to
		// it.
		return uTheme;
	}
}
