package com.zalveto.akasi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it with
 * AudioCacheService under that name and answers LOADED; FILE_NOT_FOUND when there is no such file
 * and ERROR when it cannot be read. Each answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file answers FILE_NOT_FOUND, not ERROR. A file with bad JSON or an unknown state
     * name answers ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
        String result = "LOADED";
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = new AudioCacheMap(null);
                read(this, filename, map);
                // The map is registered before the answer goes out, so a receiver of LOADED can
                // already fetch it.
                AudioCacheService.registerCacheMap(filename, map);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        AudioCacheSaver.answer(this, intent, "com.zalveto.akasi.AudioCacheLoader.broadcast." + result);
    }

    static void read(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            map.read(in);
        }
    }
}
