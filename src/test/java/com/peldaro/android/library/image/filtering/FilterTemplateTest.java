package com.peldaro.android.library.image.filtering;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.galvibex.AppTestRunner;
import com.galvibex.helper.FilterHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FilterTemplateTest {

    @Test
    public void effectsWorkOnACopyOfThePicture() throws Exception {
        Bitmap source = Bitmap.createBitmap(new int[]{Color.rgb(30, 60, 90), Color.rgb(255, 0, 0)}, 2, 1, Bitmap.Config.ARGB_8888);

        Bitmap gray = FilterTemplate.effection(new SuperFilter(source), 1).getBitmap();
        assertEquals(Color.rgb(60, 60, 60), gray.getPixel(0, 0));
        assertEquals(Color.rgb(85, 85, 85), gray.getPixel(1, 0));

        Bitmap negative = FilterTemplate.effection(new SuperFilter(source).duplicate(), 3).getBitmap();
        assertEquals(Color.rgb(225, 195, 165), negative.getPixel(0, 0));

        assertEquals(Color.rgb(30, 60, 90), source.getPixel(0, 0));

        // as a direct message's photo is sent with a filter: from its file, to a filtered file
        File photo = File.createTempFile("photo", ".png");
        try (OutputStream out = new FileOutputStream(photo)) { source.compress(Bitmap.CompressFormat.PNG, 100, out); }
        String filtered = FilterHelper.applyFilterToGeTJPEGImagePath(null, photo.getPath(), 1, 1, true);
        assertEquals(Color.rgb(60, 60, 60), BitmapFactory.decodeFile(filtered.substring("file://".length())).getPixel(0, 0));
    }

    @Test
    public void blursAndSobelEdgesKeepAFlatPictureFlat() {
        int[] flat = new int[25];
        Arrays.fill(flat, Color.rgb(100, 100, 100));

        CheapFilter blurred = new CheapFilter(flat, 5, 5);
        blurred.core.blur();
        assertEquals(Color.rgb(98, 98, 98), blurred.getCurrentImageData()[12]);

        CheapFilter gaussian = new CheapFilter(flat, 5, 5);
        gaussian.core.gaussianBlur();
        assertEquals(Color.rgb(90, 90, 90), gaussian.getCurrentImageData()[12]);

        CheapFilter edges = new CheapFilter(flat, 5, 5);
        edges.core.edgeDetection("sobel");
        assertEquals(Color.rgb(0, 0, 0), edges.getCurrentImageData()[12]);
    }

    @Test
    public void gammaDarkensMidTonesAndKeepsWhite() {
        CheapFilter filter = new CheapFilter(new int[]{Color.rgb(100, 128, 255)}, 1, 1);
        filter.core.gamma(2);
        assertEquals(Color.rgb(39, 64, 255), filter.getCurrentImageData()[0]);
    }
}
