/*
 * Serialises the AudioCacheMap passed in the intent into a JSON file. The file holds a directory
 * field and an items object keyed by URI, in the layout AudioCacheLoader parses. The outcome is
 * broadcast with FILENAME, so the sender can match it.
 */
package net.privorio.sayra.sawas;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files folder as JSON, off the main thread,
 * and replies SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("net.privorio.sayra.sawas.extra.AUDIO_CACHE");
        String action = "net.privorio.sayra.sawas.AudioCacheSaver.broadcast.SAVED";
        // FileOutputStream replaces any earlier content of the file, and try-with-resources closes
        // it on success and on failure.
        try (OutputStream out = new FileOutputStream(new File(getFilesDir(), filename))) {
            JSONObject items = new JSONObject();
            for (Map.Entry<String, CacheItem> e : cache.items.entrySet()) {
                CacheItem item = e.getValue();
                // The status is stored by name, so the loader's CacheStatus.valueOf can turn it
                // back into the enum.
                items.put(e.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("complete", item.complete)
                        .put("tag", item.tag));
            }
            JSONObject json = new JSONObject().put("directory", cache.directory).put("items", items);
            // toString(1) indents each nested level by one space. The bytes are UTF-8, matching
            // the loader's decoding.
            out.write(json.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            action = "net.privorio.sayra.sawas.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("net.privorio.sayra.sawas.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
