package net.privorio.sayra.sawas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver replies for service.savingFile. SAVED, CANCELLED and ERROR all go on to
 * load pendingFile, so a file switch never waits on a successful save.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("net.privorio.sayra.sawas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String str = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
            if (str == null) {
                return;
            }
            if (str.equals(service.savingFile)) {
                service.broadcastSaved(str);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    // loadCache already clears pendingFile when it starts a load. This also clears
                    // it when loadCache skips the request, for example when that file is already
                    // loading.
                    service.pendingFile = "";
                    return;
                }
            }
        }
        if ("net.privorio.sayra.sawas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String str = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
            if (str == null) {
                return;
            }
            if (str.equals(service.savingFile)) {
                service.broadcastCancelled(str);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                    return;
                }
            }
        }
        if ("net.privorio.sayra.sawas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String str = intent.getStringExtra("net.privorio.sayra.sawas.extra.FILENAME");
            if (str == null) {
                return;
            }
            if (str.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
