package net.privorio.sayra.sawas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader replies. A reply whose FILENAME differs from service.loadingFile is
 * ignored, so only the latest load request takes effect.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String str = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
            if (str == null) {
                return;
            }
            if (str.equals(service.loadingFile)) {
                // currentFile and cache are swapped before LOADED goes out, so a listener reacting
                // to it reads the new map.
                service.currentFile = str;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("net.privorio.sayra.sawas.extra.AUDIO_CACHE");
                if (str.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                // The loaded map gets a LoaderListener built on this receiver, not the
                // ServiceListener from onCreate.
                service.cache.setListener(new LoaderListener(this));
                service.broadcastLoaded(str);
                // The loading flags are cleared only after the swap, so a repeat request for this
                // file is dropped until then.
                service.loading = false;
                service.loadingFile = "";
                return;
            }
        }
        if ("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String str = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
            if (str == null) {
                return;
            }
            if (str.equals(service.loadingFile)) {
                service.broadcastCancelled(str);
                service.loading = false;
                service.loadingFile = "";
                return;
            }
        }
        if ("net.privorio.sayra.sawas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String str = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
            if (str == null) {
                return;
            }
            if (str.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
