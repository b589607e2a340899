package com.zalveto.akasi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder, then answers SAVED, or ERROR when no map is registered or the write fails. It is started
 * with startForegroundService, so it goes foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops it. The "audio_cache" channel must already exist.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalveto.akasi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved = (map != null) && save(filename, map);
        answer(this, intent, "com.zalveto.akasi.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
    }

    /**
     * MODE_PRIVATE replaces any earlier content of the file.
     */
    final boolean save(String filename, AudioCacheMap map) {
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /**
     * Sends a worker's answer to AudioCacheService: the action, category DEFAULT and the extras of
     * the request that it answers.
     */
    static void answer(Context context, Intent request, String action) {
        // The copied extras let a receiver tell which file or URI an answer is for. A filter
        // matches only if it lists every category of the intent, so receivers must list DEFAULT.
        Intent answer = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
    }
}
