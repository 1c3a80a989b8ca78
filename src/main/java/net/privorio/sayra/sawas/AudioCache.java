package net.privorio.sayra.sawas;

/**
 * Entries of the audio download cache, keyed by the URI they were downloaded from.
 */
public interface AudioCache {
    CacheItem getItem(String key);
    boolean hasItem(String key);
    void setProgress(String key, int progress);
    void updateItem(String key, int progress, CacheStatus status);
    void setPath(String key, String value);
    String getCacheDirectory();
    boolean isCached(String key);
    String getPath(String key);
    CacheStatus getStatus(String key);
    String getTag(String key);
    void setStatus(String key, CacheStatus value);
    void setComplete(String key, boolean value);
    String generatePath(String fromURI);
    void setListener(AudioCacheListener listener);
}
