/*
 * Drives AudioCacheService and the FileDownloader it starts against a local HTTP server, checking
 * the cached file, the item state, the local broadcasts and the foreground status for a finished
 * download, a repeated request, refused answers, a download stopped midway, and a request with no
 * address or no network. Each test builds a fresh Host, which runs every started service to
 * completion, so asserts made right after host.start see the finished result. Only the
 * cancellation test builds FileDownloader by hand, so it can stop it mid-transfer.
 */
package com.zalveto.akasi;

import static android.os.Looper.getMainLooper;
import static com.zalveto.akasi.Host.EXTRA;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    /**
     * Body sent for .mp3 paths; tests compare the cached file to it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();
    /**
     * Counts only hits on the root handler, so a value of 1 after two requests shows the second
     * was served from the cache.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Handshake with the /slow.mp3 handler: the server counts this down after the first half is
     * sent, then blocks on sendSecondHalf until the test releases it.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    private final CountDownLatch sendSecondHalf = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // A path ending in .mp3 gets AUDIO as audio/mpeg and anything else gets an HTML page
            // as text/html. A path under /missing is answered 404 whatever its type, so
            // /missing.mp3 tests the status check alone.
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html>login</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            int status = path.startsWith("/missing") ? 404 : 200;
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // HttpServer sends a request to the longest matching context, so /slow.mp3 lands here,
        // uncounted. It announces twice AUDIO's length but pauses after one copy, holding the body
        // open; the 10 s wait keeps the server thread from hanging forever.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                firstHalfSent.countDown();
                sendSecondHalf.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static Intent download(String uri) {
        return Host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        Host host = new Host();
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        host.start(download(base + "lesson.mp3").putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        // Host.start has already run the download to its end, so the file is complete when read.
        String path = host.service.getFilePath(base + "lesson.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.service.hasFile(base + "lesson.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.service.getItem(base + "lesson.mp3").state);
        assertEquals(path, host.last("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(path, host.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay intent's broadcast shows the finished download fired it.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void downloadedUriIsAlreadyInCache() {
        Host host = new Host();
        host.start(download(base + "lesson.mp3"));
        host.start(download(base + "lesson.mp3"));
        assertEquals(1, requests.get());
        assertEquals(host.service.getFilePath(base + "lesson.mp3"),
                host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Nothing is downloading, so the service stays out of the foreground.
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void refusedAnswersGiveError() {
        Host host = new Host();
        // "page" is answered 200 with text/html, so the error can only come from the content type.
        host.start(download(base + "page"));
        assertEquals(CacheItem.CacheState.ERROR, host.service.getItem(base + "page").state);
        assertTrue(host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(host.service.getFilePath(base + "page")).exists());

        host.start(download(base + "missing.mp3"));
        assertEquals(CacheItem.CacheState.ERROR, host.service.getItem(base + "missing.mp3").state);
        assertTrue(host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void stoppedDownloadIsCancelledAndLeavesNoFile() throws Exception {
        Host host = new Host();
        // The command is sent without runStartedServices, so the FileDownloader it starts stays
        // queued and is built below, where the test can hold it.
        host.controller.withIntent(download(base + "slow.mp3")).startCommand(0, 1);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        // The download runs on the thread behind this looper; keeping it lets the test wait for
        // that thread to end.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
        // Destroying before the second half is released means the transfer cannot finish before it
        // is stopped.
        downloader.destroy();
        sendSecondHalf.countDown();
        // Join is bounded at 10 s, then the main looper is idled so the broadcasts that set the
        // item's state are delivered.
        worker.getThread().join(10000);
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, host.service.getItem(base + "slow.mp3").state);
        assertFalse(new File(host.service.getFilePath(base + "slow.mp3")).exists());
    }

    @Test
    public void noNetworkOrNoUriMeansNoDownload() {
        Host host = new Host();
        // An empty address is refused without starting anything.
        assertFalse(host.service.downloadSimple(""));
        ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the next request is refused too.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(host.service.downloadSimple(base + "lesson.mp3"));
        // Any downloader that was queued would run here, so zero requests proves none was started.
        host.runStartedServices();
        assertEquals(0, requests.get());
        // Nothing is downloading, so the service never goes foreground.
        assertNull(shadowOf(host.service).getLastForegroundNotification());
    }
}
