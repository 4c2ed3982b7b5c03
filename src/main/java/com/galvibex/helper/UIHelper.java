/*
 * Static helpers for editing compose text, sorting screen density into three buckets, and
 * converting dp to pixels. Both density results are cached in process-wide statics the first time
 * they are called, using whatever Context is passed. Later calls return the cached value and
 * ignore their Context.
 */
package com.galvibex.helper;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.galvibex.ui.widgets.MyEditText;

public class UIHelper {
  public static int DENSITY_HIGH=3;
  public static int DENSITY_MED=2;
  public static int DENSITY_LOW=1;
  private static int screenDensityCache = -1;
  private static String screenDensityPostfix;
  
  /**
   * The concatenation turns the current text into a plain string, then the whole text is replaced
   * and the cursor moves to the end.
   */
  public static void addTweetText(MyEditText edit, String text){
    edit.setText(edit.getText()+text);
    edit.setSelection(edit.length());
  }

  /**
   * Splices text in at cursorPos and puts the cursor just after it. cursorPos must be between 0
   * and the current length, or subSequence throws. Example: "abc" with "X" at 1 gives "aXbc" with
   * the cursor at 2.
   */
  public static void insertTweetText(MyEditText edit, String text, int cursorPos){
    edit.setText(edit.getText().subSequence(0, cursorPos)+text+edit.getText().subSequence(cursorPos, edit.getText().length()));
    edit.setSelection(cursorPos+text.length());
  }

  /**
   * Density above 1.001 maps to DENSITY_HIGH, below 0.99 to DENSITY_LOW, and anything else to
   * DENSITY_MED. For example, 2.0 gives 3, 0.75 gives 1 and 1.0 gives 2. The value -1 marks the
   * cache as unset.
   */
  public static int screenDensity(Context c){
    if(screenDensityCache==-1){
      DisplayMetrics metrics = c.getResources().getDisplayMetrics();
      float densityFactor = metrics.density;

      if(densityFactor > 1.001){
        screenDensityCache=DENSITY_HIGH;
      }
      else if(densityFactor < .99){
        screenDensityCache=DENSITY_LOW;
      }
      else{
        screenDensityCache=DENSITY_MED;
      }
    }
    return screenDensityCache;
  }
  /**
   * Uses the same thresholds as screenDensity but returns the prefix h_, l_ or m_; null marks the
   * cache as unset.
   */
  public static String screenDensityPostfix(Context c){
    if(screenDensityPostfix==null){
      DisplayMetrics metrics = c.getResources().getDisplayMetrics();
      float densityFactor = metrics.density;

      if(densityFactor > 1.001){
        screenDensityPostfix="h_";
      }
      else if(densityFactor < .99){
        screenDensityPostfix="l_";
      }
      else{
        screenDensityPostfix="m_";
      }
    }
    return screenDensityPostfix;
  }
  


  /**
   * Get pixel count for density independent pixel size with current density
   *
   * @param context
   * @param dpValue Density independent pixel count
   * @return Pixel count for the density independent pixel count
   */
  public static int dpValueToPixels(Context context, int dpValue) {
    Resources r = context.getResources();
    // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values. For
    // example, 10 dp at density 1.5 gives 15.5, which becomes 15; 3 dp at density 1.5 gives 4.5 +
    // 0.5, which becomes 5.
    return (int) (dpValue * r.getDisplayMetrics().density + 0.5f);
  }
  
}
