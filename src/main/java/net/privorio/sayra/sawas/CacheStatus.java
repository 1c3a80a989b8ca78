package net.privorio.sayra.sawas;

/**
 * State of one cache entry; its name() is the STATUS extra of the STATUS_CHANGE broadcast.
 */
public enum CacheStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
