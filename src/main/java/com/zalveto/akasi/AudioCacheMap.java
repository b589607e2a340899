package com.zalveto.akasi;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The URI to CacheItem map of one cache file. Item paths are file names inside getDirectory().
 * The map is read on the main thread while the saver writes it on its worker thread, hence the
 * ConcurrentHashMap.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * One shared map that has no entries and no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheControl.CacheStatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String uri) {
        // ConcurrentHashMap does not accept null keys, so a null URI is treated as having no
        // entry.
        return (uri == null) ? null : items.get(uri);
    }

    /**
     * Creates the entry when needed, and tells statusListener when the state changes.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        // A new entry always notifies, even when the state is READY, which is a new item's
        // default.
        CacheItem item = find(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        } else if (item.state == state) {
            return;
        }
        item.state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(uri, state);
    }

    /**
     * Does nothing for an unknown URI, so setState must create the entry first.
     */
    public void setProgress(String uri, int progress) {
        CacheItem item = find(uri);
        if (item != null) item.progress = progress;
    }

    /**
     * Takes a file name inside getDirectory(), not a full path. Unknown URIs are ignored.
     */
    public void setPath(String uri, String path) {
        CacheItem item = find(uri);
        if (item != null) item.path = path;
    }

    /**
     * Marking an entry not downloaded deletes its file, if it still has one, and reports the
     * result to deleteListener.
     */
    public void setDownloaded(final String uri, boolean downloaded) {
        CacheItem item = find(uri);
        if (item == null) return;
        // The flag changes at once; the file is deleted later, in the background.
        item.downloaded = downloaded;
        if (downloaded) return;
        final String path = getFilePath(uri);
        // An entry without a path gives "", so nothing is deleted.
        if ((path.length() > 0) && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                public void onDeleted(boolean deleted) {
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(uri, path, deleted);
                }
            }).execute(path);
        }
    }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        // A new empty item each time, so changing it never changes the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean contains(String uri) {
        return find(uri) != null;
    }

    public boolean hasFile(String uri) {
        CacheItem item = find(uri);
        return (item != null) && item.downloaded;
    }

    /**
     * The absolute path of the entry's file, or "" when it has none.
     */
    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        if ((item == null) || (item.path == null) || (item.path.length() <= 0))
            return "";
        return new File(getDirectory(), item.path).getAbsolutePath();
    }

    /**
     * The app's external cache folder. A map has no Context, so it is built from the storage root.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zalveto.akasi/cache").getAbsolutePath();
    }

    /**
     * A new file name for the URI, from its last path segment, that neither a file in the folder
     * nor another entry has yet: "a.mp3", then "a_1.mp3", "a_2.mp3" and so on.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || (name.length() <= 0))
            name = "audio";
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character starts the extension. "a.tar.gz" gives base "a.tar"
        // and extension ".gz"; ".mp3" is all base.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String path = name;
        // Nothing is reserved here. A name counts as taken only once a file with that name exists
        // in the folder or an entry has it as its path.
        for (int n = 1; isTaken(path); n++)
            path = base + "_" + n + extension;
        return path;
    }

    private boolean isTaken(String path) {
        if (new File(getDirectory(), path).exists())
            return true;
        for (CacheItem item : items.values())
            if (path.equals(item.path)) return true;
        return false;
    }

    /**
     * Copies other's entries in; for a URI in both, other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // Both maps then hold the same CacheItem objects.
        items.putAll(other.items);
    }

    public void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Iterating a ConcurrentHashMap does not throw while another thread changes it; an entry
        // changed meanwhile may or may not be written.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("path", item.path)
                    .put("state", item.state.name()).put("progress", item.progress)
                    .put("downloaded", item.downloaded));
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    public void read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, count);
        // JSONObject parses a whole string, so the stream is read to its end first.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // Entries are added to what the map already holds, and a URI already present is replaced.
        // A missing key throws JSONException; an unknown state name throws
        // IllegalArgumentException.
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.path = entry.getString("path");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            item.downloaded = entry.getBoolean("downloaded");
            items.put(uri, item);
        }
    }
}
