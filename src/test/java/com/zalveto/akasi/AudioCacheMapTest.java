/*
 * Checks AudioCacheMap on its own, with no service involved. A JSON write and read keeps every
 * field of an entry. merge replaces a shared URI with the other map's entry. createPath steps past
 * names already used on disk or by another entry.
 */
package com.zalveto.akasi;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    /**
     * Both URIs end in the same segment, so createPath starts from lesson.mp3 for each.
     */
    private static final String FIRST = "http://127.0.0.1/a/lesson.mp3";
    private static final String SECOND = "http://127.0.0.1/b/lesson.mp3";

    @Test
    public void writtenMapReadsBack() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(FIRST, CacheItem.CacheState.DOWNLOADED);
        map.setPath(FIRST, "lesson.mp3");
        // Passing true skips the file deletion that false would try.
        map.setDownloaded(FIRST, true);
        // setProgress only changes an existing entry, so it must follow setState, which created
        // FIRST.
        map.setProgress(FIRST, 40);
        map.setState(SECOND, CacheItem.CacheState.QUEUED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem item = read.getItem(FIRST);
        assertEquals("lesson.mp3", item.path);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(40, item.progress);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.QUEUED, read.getItem(SECOND).state);
        // SECOND was never marked downloaded, and false survives the round trip.
        assertFalse(read.hasFile(SECOND));
    }

    @Test
    public void mergeLetsTheOtherEntryWin() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(FIRST, CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState(FIRST, CacheItem.CacheState.ERROR);
        other.setState(SECOND, CacheItem.CacheState.READY);
        map.merge(other);
        assertEquals(CacheItem.CacheState.ERROR, map.getItem(FIRST).state);
        assertTrue(map.contains(SECOND));
    }

    @Test
    public void createPathSkipsTakenNames() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        File folder = new File(map.getDirectory());
        // mkdirs must return true, so the folder cannot exist beforehand. The lesson.mp3 on disk
        // makes FIRST's first candidate taken.
        assertTrue(folder.mkdirs() && new File(folder, "lesson.mp3").createNewFile());
        map.setState(FIRST, CacheItem.CacheState.QUEUED);
        map.setPath(FIRST, map.createPath(FIRST));
        assertEquals("lesson_1.mp3", map.getItem(FIRST).path);
        // lesson.mp3 is taken on disk and lesson_1.mp3 by FIRST's entry, so SECOND gets
        // lesson_2.mp3.
        assertEquals("lesson_2.mp3", map.createPath(SECOND));
    }
}
