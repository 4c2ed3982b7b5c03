/*
 * Shows a static map image centered on coordinates passed in the intent extras, with a button that
 * returns RESULT_REMOVE_LOCATION to the caller and closes the screen. The coordinates build a map
 * image URL sized to the screen width and a 200 dp height. ImageCache then loads that image into
 * the view under a key derived from the coordinates.
 */
package com.galvibex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UIHelper;
import com.galvibex.ui.ImageCache;
import com.solronex.helper.util.SimpleMD5;

public class LocationActivity extends AppCompatActivity {

    public final static String KEY_LATITUDE = "latitude";

    public final static String KEY_LONGITUDE = "longitude";

    public static final int RESULT_REMOVE_LOCATION = 2;

    ImageView mapView;

    private double lat;
    private double lon;
    /**
     * The flag to show if we should display user's current location or not.
     */
    private boolean showMyLocation = true;
    private TextView removeLocation;

    /**
     * Converts microdegrees to degrees, e.g. 37422000 becomes 37.422.
     */
    public static double E6ToDegree(int e6) {
        return e6 / 1E6;
    }

    /**
     * Converts degrees to microdegrees; the cast truncates toward zero, e.g. 12.3456789 gives
     * 12345678 and -0.0000015 gives -1.
     */
    public static int degreeToE6(double deg) {
        return (int) (deg * 1E6);
    }

    /**
     * Builds a static map image URL at zoom 14 with a red marker on the same point; %7C is the
     * encoded pipe that separates the marker style from its position.
     */
    public static String getMapUrlForLocation(double lat, double lon, int width, int height) {

        return "http://maps.googleapis.com/maps/api/staticmap?center=" + lat + "," + lon + "&zoom=14&size=" + width + "x" + height + "&sensor=false&markers=color:red%7C" + lat + "," + lon;
    }

    private void parseIntentExtras(Intent intent) {

        Bundle ext = intent.getExtras();
        // Coordinates are read only when both keys are present; otherwise lat and lon keep their
        // previous values, 0.0 on a fresh start.
        if (ext != null && ext.containsKey(KEY_LATITUDE) && ext.containsKey(KEY_LONGITUDE)) {
            lat = ext.getDouble(KEY_LATITUDE);
            lon = ext.getDouble(KEY_LONGITUDE);

            showMyLocation = false;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        UberSocialApplication apiPlus = (UberSocialApplication) getApplication();

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_layout);

        mapView = findViewById(R.id.mapview);
        removeLocation = findViewById(R.id.remove_location);
        removeLocation.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setResult(RESULT_REMOVE_LOCATION);
                finish();
            }

        });


        parseIntentExtras(getIntent());
        WindowManager wndm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display screen = wndm.getDefaultDisplay();
        // Width is the display width in pixels and height is 200 dp converted to pixels.
        String mapUrl = getMapUrlForLocation(lat, lon, screen.getWidth(), UIHelper.dpValueToPixels(this, 200));


        // The cache key is the MD5 of the latitude and longitude text joined together, so the same
        // point reuses its cached image.
        ImageCache.assignRemoteImageToIcon(SimpleMD5.MD5(String.valueOf(lat) + String.valueOf(lon)), mapUrl, mapView, new Handler(), screen.getWidth(), false);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the coordinates from a new intent when it carries both keys.
        parseIntentExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
