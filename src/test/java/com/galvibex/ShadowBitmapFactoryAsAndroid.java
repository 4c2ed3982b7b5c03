package com.galvibex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Robolectric's BitmapFactory throws on an image file it cannot read, such as one still being written by the
 * image cache's download; Android's returns null, and the app's callers check for null (robolectric.properties).
 */
@Implements(BitmapFactory.class)
public class ShadowBitmapFactoryAsAndroid extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeFile(String pathName) {
        return decodeFile(pathName, null);
    }

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        try {
            return ShadowBitmapFactory.decodeFile(pathName, options);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }
}
