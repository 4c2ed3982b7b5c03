/*
 * Shows the open source licenses screen, with no title bar.
 */
package com.galvibex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class OpenSourceLicenses extends Activity{
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle icicle) {
      super.onCreate(icicle);                                        
      // Window features must be requested before setContentView, which is why this comes first.
      requestWindowFeature( Window.FEATURE_NO_TITLE );
    setContentView(R.layout.main_licenses);
    setTitle( this.getText( R.string.open_source_licenses ) );
    
  }  

}
