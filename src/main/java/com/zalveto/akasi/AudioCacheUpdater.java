package com.zalveto.akasi;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache file that is not AudioCacheService's current one: SET_DOWNLOADED
 * marks KEY downloaded with the file PATH in the map registered under AUDIO_CACHE_FILENAME, else
 * in the map read from that file, and writes the file. It answers SAVED with its intent's extras,
 * or ERROR. Like the saver, it is started with startForegroundService.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action gets no answer at all.
        if (!"com.zalveto.akasi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.zalveto.akasi.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.zalveto.akasi.extra.KEY");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so whoever holds it sees the download too.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                // A cache file that does not exist yet starts from an empty map and is then
                // written.
                if (getFileStreamPath(filename).exists())
                    AudioCacheLoader.read(this, filename, map);
            }
            // setState comes first because setPath and setDownloaded ignore a URI that has no
            // entry. Setting downloaded to true never deletes anything.
            map.setState(uri, CacheItem.CacheState.DOWNLOADED);
            map.setPath(uri, new File(intent.getStringExtra("com.zalveto.akasi.extra.PATH")).getName());
            map.setDownloaded(uri, true);
            if (save(filename, map))
                result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // answered as ERROR
        }
        AudioCacheSaver.answer(this, intent, "com.zalveto.akasi.AudioCacheUpdater.broadcast." + result);
    }
}
