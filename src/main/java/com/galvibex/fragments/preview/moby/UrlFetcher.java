package com.galvibex.fragments.preview.moby;

import com.galvibex.fragments.preview.common.BaseFetcher;

/**
 * Singleton fetcher for Moby previews: reads the link's page for its image and video.
 */
public class UrlFetcher extends BaseFetcher {

    private static UrlFetcher ourInstance = new UrlFetcher();

    public static UrlFetcher getInstance() {
        return ourInstance;
    }
}
