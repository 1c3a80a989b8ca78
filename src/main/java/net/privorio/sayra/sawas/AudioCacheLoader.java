/*
 * Turns a saved JSON cache file back into an AudioCacheMap and broadcasts the whole map in one
 * reply. Each entry is rebuilt through the map's own setters. Every reply carries FILENAME, so the
 * receiver can tell which load it answers.
 */
package net.privorio.sayra.sawas;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Reads FILENAME from the app's files folder, as AudioCacheSaver wrote it, off the main thread,
 * and replies LOADED with the map as AUDIO_CACHE, or ERROR. A file not there yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
        File file = new File(getFilesDir(), filename);
        Intent reply = new Intent("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.LOADED");
        try {
            // This is built before the exists check. A missing file therefore replies LOADED with
            // a map that holds only the default directory and no entries.
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                cache.directory = json.getString("directory");
                JSONObject items = json.getJSONObject("items");
                for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject item = items.getJSONObject(key);
                    // setPath creates the entry with its tag set to the key, and the saved tag
                    // replaces it below. The fresh map has no listener, so setStatus notifies
                    // nobody.
                    cache.setPath(key, item.getString("path"));
                    // valueOf throws IllegalArgumentException for a status name the enum lacks,
                    // and the catch turns that into ERROR.
                    cache.updateItem(key, item.getInt("progress"), CacheStatus.valueOf(item.getString("status")));
                    cache.setComplete(key, item.getBoolean("complete"));
                    cache.getItem(key).tag = item.getString("tag");
                }
            }
            // This is reached only when parsing finished, so an ERROR reply never carries
            // AUDIO_CACHE.
            reply.putExtra("net.privorio.sayra.sawas.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            reply.setAction("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("net.privorio.sayra.sawas.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
