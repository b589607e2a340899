/*
 * Drives AudioCacheService through a fresh Host in each test. Bound calls go through host.service
 * and action intents through host.start. runStartedServices then lets the queued loader, saver,
 * updater and downloader run. Results are checked through the broadcast returned by host.last, the
 * maps registered with AudioCacheService, and the files in the app's folders. The cases cover
 * saving on destroy, saving and switching cache files, conditional saves, worker failures, merging
 * another file, downloads finishing after a switch, deletes and status reporting.
 */
package com.zalveto.akasi;

import static com.zalveto.akasi.Host.EXTRA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * No test fetches this URI; it only carries states. Real downloads use file: URIs made by
     * downloadFile.
     */
    private static final String URI = "http://127.0.0.1/audio/lesson.mp3";

    /** A file on this machine, downloaded through the service as a file: URI. */
    private static String downloadFile(Host host, String name) throws IOException {
        // Three bytes in the app's cache folder are enough for the service to copy them into its
        // own folder.
        File source = new File(host.app.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(source)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        String uri = Uri.fromFile(source).toString();
        host.start(Host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // hasFile is already true after host.start, so the download has finished by the time start
        // returns.
        assertTrue(host.service.hasFile(uri));
        return uri;
    }

    @Test
    public void startAndBindGiveTheServiceAndDestroySavesChanges() {
        Host host = new Host();
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saver builds its foreground notification on this channel id, so the channel must
        // exist once the service is created.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        host.service.switchCache("start.cache", false);
        host.runStartedServices();
        host.service.setItemState(URI, CacheItem.CacheState.QUEUED);

        // The change is still unsaved here, so destroying must queue the saver. start.cache exists
        // only after runStartedServices lets it run.
        host.controller.destroy();
        host.runStartedServices();
        assertTrue(host.app.getFileStreamPath("start.cache").exists());
        // The receivers are gone, so the saver's answer is not turned into AudioCache SAVED.
        assertNull(host.last("SAVED"));
    }

    @Test
    public void savedMapComesBackWhenSwitchedTo() {
        Host host = new Host();
        host.service.setItemState(URI, CacheItem.CacheState.QUEUED);
        // The SAVED answer echoes the name that the map was written under.
        host.start(Host.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "lessons.cache"));
        assertEquals("lessons.cache", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // A file that is not the current one is read again each time it is asked for.
        Intent load = Host.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "lessons.cache");
        host.start(load);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("lessons.cache");
        host.start(load);
        // assertNotSame compares identity, so two loads must register two distinct map objects.
        assertNotSame(loaded, AudioCacheService.getCacheMap("lessons.cache"));

        // With the registration cleared, switchCache cannot reuse the map and must read the file
        // through the loader.
        AudioCacheService.registerCacheMap("lessons.cache", null); // as in a new process
        host.service.switchCache("lessons.cache", false);
        host.runStartedServices();
        assertEquals("lessons.cache", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The switched-to map holds the QUEUED state that was saved before.
        assertEquals(CacheItem.CacheState.QUEUED, host.service.getItem(URI).state);
    }

    @Test
    public void saveOnlyIfChangedWaitsForAChange() {
        Host host = new Host();
        host.service.switchCache("only.cache", false);
        host.runStartedServices();
        // There is no FILENAME here, so the save targets the current file, as the SAVED answer's
        // name shows.
        Intent onlyIfChanged = Host.action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.start(onlyIfChanged);
        // Nothing changed since the switch, so no save happens.
        assertNull(host.last("SAVED"));

        // One state change is enough for the next ONLY_IF_CHANGED save to write.
        host.service.setItemState(URI, CacheItem.CacheState.QUEUED);
        host.start(onlyIfChanged);
        assertEquals("only.cache", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void workerFailuresSendError() throws IOException {
        Host host = new Host();
        // missing.cache does not exist, and this reaches the caller as ERROR.
        host.start(Host.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        assertNotNull(host.last("ERROR"));

        host.broadcasts.clear();
        try (OutputStream out = host.app.openFileOutput("broken.cache", 0)) {
            // This is not valid JSON, so the loader's read throws JSONException and answers ERROR.
            out.write("{ not json".getBytes("UTF-8"));
        }
        host.start(Host.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken.cache"));
        assertNotNull(host.last("ERROR"));

        host.broadcasts.clear();
        // startCommand only queues the saver. The registration is removed before the saver runs,
        // so it finds no map and answers ERROR.
        host.controller.withIntent(Host.action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "gone.cache"))
                .startCommand(0, 10);
        AudioCacheService.registerCacheMap("gone.cache", null);
        host.runStartedServices();
        assertNotNull(host.last("ERROR"));
        assertNull(host.last("SAVED"));
    }

    @Test
    public void mergeAndDeleteBringsAnotherFileIn() throws Exception {
        Host host = new Host();
        host.service.switchCache("current.cache", false);
        host.runStartedServices();
        host.service.setItemState(URI, CacheItem.CacheState.QUEUED);
        // This map is written straight to the files folder without the service, so only the
        // MERGE_AND_DELETE load can bring it in.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("http://127.0.0.1/other.mp3", CacheItem.CacheState.READY);
        try (OutputStream out = host.app.openFileOutput("other.cache", 0)) {
            other.write(out);
        }

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runStartedServices();
        assertEquals("other.cache", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.service.isDownloaded("http://127.0.0.1/other.mp3"));
        assertTrue(host.service.isDownloaded(URI));
        // After the merge the other file is deleted, and wasNotFound reports it as absent.
        assertFalse(host.app.getFileStreamPath("other.cache").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "other.cache"));

        // A missing other file is only flagged.
        host.broadcasts.clear();
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "never.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runStartedServices();
        assertTrue(AudioCacheService.wasNotFound(host.app, "never.cache"));
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoIt() throws Exception {
        Host host = new Host();
        host.service.switchCache("first.cache", false);
        File source = new File(host.app.getCacheDir(), "talk.mp3");
        new FileOutputStream(source).close();
        String uri = Uri.fromFile(source).toString();
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        // autoplay is true, so the PendingIntent must be sent once the download ends.
        assertTrue(host.service.download(uri, false, true, autoplay));

        // The switch happens before the workers run, so the finished download belongs to
        // first.cache, which is no longer current.
        host.service.switchCache("second.cache", false);
        host.runStartedServices();
        assertEquals(uri, host.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The autoplay PendingIntent is the app's first broadcast.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        AudioCacheMap first = new AudioCacheMap(null);
        // The record is read from first.cache on disk, and its path points to a file that exists.
        AudioCacheLoader.read(host.app, "first.cache", first);
        assertTrue(first.hasFile(uri));
        assertTrue(new File(first.getFilePath(uri)).exists());
        // second.cache is now current and has no downloaded entry for the URI.
        assertFalse(host.service.isDownloaded(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        Host host = new Host();
        String uri = downloadFile(host, "delete.mp3");
        File file = new File(host.service.getFilePath(uri));
        // Replacing the file with a non-empty folder makes File.delete fail, so DELETE answers
        // ERROR with the unable_to_delete_file message for that path.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        host.start(Host.action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // Emptying the folder lets the second DELETE succeed.
        assertTrue(new File(file, "inside").delete());
        host.start(Host.action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(uri, host.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(host.service.hasFile(uri));
        // After a delete the entry stays known but goes back to READY without a file.
        assertEquals(CacheItem.CacheState.READY, host.service.getItem(uri).state);

        host.broadcasts.clear();
        // An unknown URI is refused at once and queues no worker, so no broadcast follows.
        assertFalse(host.service.deleteCachedFile("http://127.0.0.1/unknown.mp3"));
        host.runStartedServices();
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void keepOffDeletesTheFileAndReportsIt() throws IOException {
        Host host = new Host();
        String uri = downloadFile(host, "keep.mp3");
        String path = host.service.getFilePath(uri);
        // Turning keep off deletes the downloaded file and answers DELETED with its path as
        // TO_PATH.
        host.service.setKeep(uri, false);
        host.runStartedServices();
        assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void stateChangesReachBroadcastAndListener() {
        Host host = new Host();
        final List<String> heard = new ArrayList<>();
        host.service.setStatusListener(new AudioCacheControl.CacheStatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState status) {
                heard.add(uri + " " + status);
            }
        });
        host.service.setItemState(URI, CacheItem.CacheState.QUEUED);
        host.runStartedServices();
        // One state change reaches both the STATUS_CHANGE broadcast, carrying STATUS and FILE, and
        // the bound listener, exactly once.
        Intent change = host.last("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(List.of(URI + " QUEUED"), heard);
    }
}
