package com.galvibex.fragments.preview.instagram;

import com.galvibex.fragments.preview.common.BaseFetcher;

/**
 * Singleton fetcher for Instagram previews: reads the link's page for its image and video.
 */
public class HTMLUrlFetcher extends BaseFetcher {

    private static HTMLUrlFetcher ourInstance = new HTMLUrlFetcher();

    public static HTMLUrlFetcher getInstance() {
        return ourInstance;
    }
}
