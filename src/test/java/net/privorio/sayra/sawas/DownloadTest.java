/*
 * Runs real downloads against a local HttpServer. The server returns the same audio bytes at every
 * path, an HTML content type for .html paths and a slow stream for /slow.mp3. Tests cover a first
 * download and the cached answer after it, a refused content type, no network, cancelling
 * mid-stream and deleting a cached file. Each checks broadcasts, entry status and files on disk.
 */
package net.privorio.sayra.sawas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
    HttpServer server;
    String base;
    Host host;

    @Before
    public void serve() throws Exception {
        // Port 0 takes a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 means a chunked body with no declared length, so the client reads
            // until the server closes the stream.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // /slow.mp3 trickles for up to 20 s, so it is still running when cancelled
                for (int i = path.equals("/slow.mp3") ? 2000 : 1; i > 0; i--) {
                    out.write(AUDIO);
                    out.flush();
                    // The server sleeps only between writes, so a.mp3 is sent as one AUDIO block
                    // with no delay.
                    if (i > 1) {
                        Thread.sleep(10);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadsOnceThenAnswersFromTheCache() throws Exception {
        String uri = base + "a.mp3";
        // This is the DOWNLOAD command with AUTOPLAY true. FileDownloader copies AUTOPLAY from its
        // request into the DOWNLOADED reply.
        host.app.startService(new Intent(host.app, AudioCacheService.class)
                .setAction("net.privorio.sayra.sawas.AudioCache.action.DOWNLOAD")
                .putExtra("net.privorio.sayra.sawas.extra.FROM_URI", uri)
                .putExtra("net.privorio.sayra.sawas.extra.AUTOPLAY", true));
        assertTrue(host.settle());
        assertEquals(1, host.received("DOWNLOADING").size());
        Intent done = host.received("DOWNLOADED").get(0);
        assertTrue(done.getBooleanExtra("net.privorio.sayra.sawas.extra.AUTOPLAY", false));
        String path = done.getStringExtra("net.privorio.sayra.sawas.extra.TO_PATH");
        // The file at TO_PATH holds exactly the one AUDIO block the server sent.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.service.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, host.service.getStatus(uri));

        // Asking again for a complete entry is expected to return true without fetching. It should
        // reply ALREADY_IN_CACHE with the same path and leave the status READY.
        assertTrue(host.service.download(uri, false, false));
        host.settle();
        assertEquals(path, host.received("ALREADY_IN_CACHE").get(0).getStringExtra("net.privorio.sayra.sawas.extra.TO_PATH"));
        assertEquals(CacheStatus.READY, host.service.getStatus(uri));
    }

    @Test
    public void htmlAnswerIsAnError() {
        String uri = base + "page.html";
        assertTrue(host.service.download(uri, false, false));
        assertTrue(host.settle());
        // The .html path is served as "text/html; charset=utf-8" and is expected to be refused.
        // FileDownloader's error message includes the content type, hence the contains check.
        Intent error = host.received("ERROR").get(0);
        assertEquals(uri, error.getStringExtra("net.privorio.sayra.sawas.extra.FILE"));
        assertTrue(error.getStringExtra("net.privorio.sayra.sawas.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, host.service.getStatus(uri));
        // FileDownloader deletes the file on error, so the entry's path points at no file.
        assertFalse(new File(host.service.getPath(uri)).exists());
    }

    @Test
    public void noNetworkNoDownload() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Connectivity.isAvailable returns false, and download is expected
        // to return false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(host.service.download(base + "a.mp3", false, false));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = base + "slow.mp3";
        // slow.mp3 keeps streaming, so the download is still running when the test cancels after
        // seeing DOWNLOADING.
        host.service.download(uri, true, false);
        assertTrue(host.runUntil(() -> host.service.getStatus(uri) == CacheStatus.DOWNLOADING));
        host.service.cancelDownload(uri);
        assertTrue(host.runUntil(() -> host.service.getStatus(uri) == CacheStatus.CANCELLED));
        // On cancel, FileDownloader deletes the partial file.
        assertFalse(new File(host.service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        String uri = base + "a.mp3";
        // The file is placed by hand, so the delete path needs no download.
        File file = new File(host.app.getCacheDir(), "a.mp3");
        Files.write(file.toPath(), AUDIO);
        host.service.setPath(uri, file.getPath());
        host.service.setComplete(uri, true);
        host.app.startService(new Intent(host.app, AudioCacheService.class)
                .setAction("net.privorio.sayra.sawas.AudioCache.action.DELETE")
                .putExtra("net.privorio.sayra.sawas.extra.FROM_URI", uri));
        // Deletion runs in a CacheDeleteTask, so DELETED arrives later. DeleteAction marks the
        // entry incomplete before sending it.
        assertTrue(host.runUntil(() -> !host.received("DELETED").isEmpty()));
        Intent deleted = host.received("DELETED").get(0);
        assertEquals(uri, deleted.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("net.privorio.sayra.sawas.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(host.service.isCached(uri));

        int sent = host.broadcasts.size();
        // An unknown URI is expected to be refused at once and to broadcast nothing.
        assertFalse(host.service.deleteItem(base + "other.mp3"));
        host.runUntil(() -> true);
        assertEquals(sent, host.broadcasts.size());
    }
}
