package net.privorio.sayra.sawas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies FileDownloader replies to cache entries and ignores URIs the cache has no item for.
 * DOWNLOADING, DOWNLOADED and ERROR are re-sent to AudioCache listeners; CANCELLED only changes
 * the status.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Not part of the else-if chain below, but the actions differ, so at most one branch runs
        // per intent.
        if ("net.privorio.sayra.sawas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                String path = intent.getStringExtra("net.privorio.sayra.sawas.extra.TO_PATH");
                service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(uri, path);
            }
        }
        if ("net.privorio.sayra.sawas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String uri = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                String path = intent.getStringExtra("net.privorio.sayra.sawas.extra.TO_PATH");
                // The complete flag and DOWNLOADED status are set before the broadcast, so a
                // listener reading the cache sees the finished state.
                service.cache.setComplete(uri, true);
                service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
                service.broadcastDownloaded(uri, path, intent.getBooleanExtra("net.privorio.sayra.sawas.extra.AUTOPLAY", false));
            }
        } else if ("net.privorio.sayra.sawas.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                service.cache.setStatus(uri, CacheStatus.CANCELLED);
            }
        } else if ("net.privorio.sayra.sawas.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("net.privorio.sayra.sawas.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                // ERROR is stored before broadcasting. With no message, a plain error with an
                // empty FILE extra is sent.
                service.cache.setStatus(uri, CacheStatus.ERROR);
                String message = intent.getStringExtra("net.privorio.sayra.sawas.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    service.broadcastErrorMessage(uri, message);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
