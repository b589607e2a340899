package com.zalveto.akasi;

/**
 * One entry of an AudioCacheMap: the name of its file inside the map's folder, its state, its
 * download progress and whether its file is downloaded.
 */
public class CacheItem
{
    public enum CacheState { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /**
     * Defaults are no path, READY, progress 0 and not downloaded; empty() relies on them.
     */
    String path = "";
    CacheState state = CacheState.READY;
    int progress;
    boolean downloaded;

    /**
     * What a URI that is not known looks like: no path, READY, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
