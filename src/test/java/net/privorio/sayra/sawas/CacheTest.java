/*
 * Robolectric tests that drive AudioCacheService through Host. They cover a bound client's direct
 * calls, LOAD_CACHE and SAVE_CACHE commands, switching cache files and destroying the service.
 * They check the cache contents, the listener, the broadcasts and the saved files; most assertions
 * come after host.settle or host.runUntil returns.
 */
package net.privorio.sayra.sawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String URI = "http://example.org/a.mp3", URI2 = "http://example.org/b.mp3";

    /**
     * Builds an AudioCacheService command whose action is the AudioCache action prefix plus the
     * given name. FILENAME is put as given, including null.
     */
    static Intent command(Host host, String action, String filename) {
        return new Intent(host.app, AudioCacheService.class)
                .setAction("net.privorio.sayra.sawas.AudioCache.action." + action)
                .putExtra("net.privorio.sayra.sawas.extra.FILENAME", filename);
    }

    @Test
    public void boundClientUpdatesAnEntryAndHearsTheChange() {
        Host host = new Host();
        List<String> heard = new ArrayList<>();
        host.service.setListener((uri, status) -> heard.add(uri + " " + status));
        host.service.updateItem(URI, 40, CacheStatus.DOWNLOADING);
        host.service.setPath(URI, "/x");
        host.runUntil(() -> true);

        CacheItem item = host.service.getItem(URI);
        assertEquals(40, item.progress);
        assertEquals("/x", host.service.getPath(URI));
        assertEquals(CacheStatus.DOWNLOADING, host.service.getStatus(URI));
        // A single entry is expected, because setPath changes no status and
        // AudioCacheMap.setStatus reports only real changes.
        assertEquals(List.of(URI + " DOWNLOADING"), heard);
        // The STATUS_CHANGE broadcast is expected to carry the URI as FILE and the status name as
        // STATUS.
        Intent change = host.received("STATUS_CHANGE").get(0);
        assertEquals(URI, change.getStringExtra("net.privorio.sayra.sawas.extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra("net.privorio.sayra.sawas.extra.STATUS"));
    }

    @Test
    public void mapSurvivesAParcelRoundTrip() {
        AudioCacheMap map = new AudioCacheMap();
        map.updateItem(URI, 70, CacheStatus.DOWNLOADED);
        map.setPath(URI, "/p");
        map.setComplete(URI, true);
        map.directory = "/d";
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("/d", copy.getCacheDirectory());
        assertEquals("/p", copy.getPath(URI));
        assertEquals(70, copy.getItem(URI).progress);
        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus(URI));
        assertTrue(copy.isCached(URI));
        // getTag equals URI because item set the tag to the key when updateItem created the entry.
        assertEquals(URI, copy.getTag(URI));
    }

    @Test
    public void destroyedServiceAnswersEmptyDefaults() {
        Host host = new Host();
        host.service.setComplete(URI, true);
        host.controller.destroy();
        assertFalse(host.service.isCached(URI));
        assertFalse(host.service.hasItem(URI));
        assertEquals(CacheStatus.NONE, host.service.getStatus(URI));
        assertEquals("", host.service.getCacheDirectory());
        assertFalse(host.service.download(URI, false, false));
    }

    @Test
    public void savedCacheLoadsBackInAnotherService() {
        Host host = new Host();
        host.service.updateItem(URI, 100, CacheStatus.DOWNLOADED);
        host.service.setPath(URI, "/a");
        host.service.setComplete(URI, true);
        // URI2 exists only through setStatus, which checks that an entry made by one setter is
        // saved and restored too.
        host.service.setStatus(URI2, CacheStatus.ERROR);
        // An empty FILENAME is expected to save under the default name, and the LOAD_CACHE below
        // with a null FILENAME to load from that same name.
        host.app.startService(command(host, "SAVE_CACHE", ""));
        assertTrue(host.settle());
        assertEquals("net.privorio.sayra.sawas_cache.dat",
                host.received("SAVED").get(0).getStringExtra("net.privorio.sayra.sawas.extra.FILENAME"));

        // A fresh service is expected to restore every field from the saved file, the cache
        // directory included.
        Host other = new Host();
        other.app.startService(command(other, "LOAD_CACHE", null));
        assertTrue(other.settle());
        assertEquals(1, other.received("LOADED").size());
        assertEquals("net.privorio.sayra.sawas_cache.dat", other.service.currentFile);
        assertEquals("/a", other.service.getPath(URI));
        assertEquals(100, other.service.getItem(URI).progress);
        assertTrue(other.service.isCached(URI));
        assertEquals(CacheStatus.DOWNLOADED, other.service.getStatus(URI));
        assertEquals(CacheStatus.ERROR, other.service.getStatus(URI2));
        assertEquals(host.service.getCacheDirectory(), other.service.getCacheDirectory());
    }

    @Test
    public void switchingFilesSavesTheCurrentOneThenLoadsTheOther() throws Exception {
        Host host = new Host();
        // a.dat does not exist yet, so it loads as an empty map; its reply is LOADED entry 0.
        host.service.setCacheFile("a.dat");
        assertTrue(host.settle());
        assertEquals("a.dat", host.service.currentFile);
        host.service.setComplete(URI, true);

        host.service.setCacheFile("b.dat");
        assertTrue(host.settle());
        assertEquals("a.dat", host.received("SAVED").get(0).getStringExtra("net.privorio.sayra.sawas.extra.FILENAME"));
        // Switching is expected to save a.dat before loading b.dat. The entry made while a.dat was
        // current is then in that file but not in the newly loaded cache.
        assertEquals("b.dat", host.received("LOADED").get(1).getStringExtra("net.privorio.sayra.sawas.extra.FILENAME"));
        assertEquals("b.dat", host.service.currentFile);
        assertFalse(host.service.isCached(URI));
        // The saved JSON keys entries by URI, so the file text contains a.mp3.
        assertTrue(Files.readString(new File(host.app.getFilesDir(), "a.dat").toPath()).contains("a.mp3"));
    }

    @Test
    public void stoppingTheServiceSavesTheCurrentFile() throws Exception {
        Host host = new Host();
        host.service.setCacheFile("a.dat");
        assertTrue(host.settle());
        host.service.setComplete(URI, true);
        // Destroying the service is expected to save the current file.
        host.controller.destroy();
        assertTrue(host.settle());
        assertTrue(Files.readString(new File(host.app.getFilesDir(), "a.dat").toPath()).contains("a.mp3"));
    }

    @Test
    public void unreadableFileGivesAnErrorAndKeepsTheCache() throws Exception {
        Host host = new Host();
        // Plain text makes JSONObject throw JSONException, so the loader replies ERROR without
        // AUDIO_CACHE.
        Files.writeString(new File(host.app.getFilesDir(), "bad.dat").toPath(), "not a cache");
        AudioCache before = host.service.cache;
        host.app.startService(command(host, "LOAD_CACHE", "bad.dat"));
        assertTrue(host.settle());
        assertEquals(1, host.received("ERROR").size());
        // On error the service is expected to keep its existing cache object and clear its loading
        // state.
        assertSame(before, host.service.cache);
        assertFalse(host.service.loading);
        assertEquals("", host.service.loadingFile);
        assertEquals("", host.service.currentFile);
    }
}
