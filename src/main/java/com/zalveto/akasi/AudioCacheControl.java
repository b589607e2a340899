/*
 * Lists the per-URI operations on the audio cache: starting or deleting a download, setting an
 * entry's keep flag, state and progress, and reading its item, download status and file path.
 */
package com.zalveto.akasi;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of the audio cache.
 */
public interface AudioCacheControl
{
    /**
     * Told the URI and new state whenever an entry's state changes.
     */
    interface CacheStatusListener
    {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    void setStatusListener(CacheStatusListener listener);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadSimple(String uri);

    boolean deleteCachedFile(String uri);

    void setKeep(String uri, boolean keep);

    void setItemState(String uri, CacheItem.CacheState status);

    void setProgress2(String uri, int progress);

    CacheItem getItem(String uri);

    boolean isDownloaded(String uri);

    boolean hasFile(String uri);

    String getFilePath(String uri);
}
