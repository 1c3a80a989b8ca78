package net.privorio.sayra.sawas;

/**
 * One cache entry: where its file is, how far its download got and whether it is complete.
 */
public class CacheItem {
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public boolean complete;
    public String tag = "";

    /** What an unknown key reads as. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
