/*
 * Activity that sets its title from a(13) and its whole content from the view a() builds with this
 * activity and the string a(14).
 */
package com.galvibex.net.hockeyapp.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ExpiryInfoActivity extends Activity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setTitle(a(13));
    setContentView(a());
  }

  protected View a() {
    return new p(this, a(14));
  }

  protected String a(int resourceId) {
    return r.a(aa.b(), resourceId);
  }
}
