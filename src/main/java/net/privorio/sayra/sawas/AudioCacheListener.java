package net.privorio.sayra.sawas;

/**
 * Told by an AudioCache when the status of an entry changes.
 */
public interface AudioCacheListener {
    void onStatusChange(String uri, CacheStatus status);
}
