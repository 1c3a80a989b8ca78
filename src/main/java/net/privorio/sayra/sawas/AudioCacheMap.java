/*
 * Holds each cache entry in a HashMap keyed by URI and serves the AudioCache reads and writes over
 * it. Reads go through getItem, which hands back a throwaway empty item for an unknown key. Writes
 * go through item, which creates and stores the entry first. Only setStatus reports to the
 * listener, and only on a real change. The directory and all entries travel through a Parcel; the
 * listener does not.
 */
package net.privorio.sayra.sawas;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * AudioCache kept in a map from URI to CacheItem. A setter on an unknown key creates its entry.
 * Parcelable, as the whole map goes to AudioCacheSaver and comes back from AudioCacheLoader.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * This is package-private, so AudioCacheSaver can walk the entries directly.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();

    String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/net.privorio.sayra.sawas/cache").getPath();

    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * A new entry starts with the CacheItem defaults and its tag set to the key, so getTag of a
     * fresh entry returns its URI.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.tag = key;
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored. Changing what getItem returns for an unknown key therefore
        // alters nothing in the map, and hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public void updateItem(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public void setPath(String key, String value) {
        item(key).path = value;
    }

    @Override
    public String getCacheDirectory() {
        return directory;
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).complete;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    @Override
    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getTag(String key) {
        return getItem(key).tag;
    }

    @Override
    public void setStatus(String key, CacheStatus value) {
        CacheItem item = item(key);
        // Setting the same status twice fires the listener once. For example, updateItem to
        // DOWNLOADING followed by setPath is heard as a single change.
        if (item.status != value) {
            item.status = value;
            if (listener != null) {
                listener.onStatusChange(key, value);
            }
        }
    }

    @Override
    public void setComplete(String key, boolean value) {
        item(key).complete = value;
    }

    /** A new file in the cache directory at every call. */
    @Override
    public String generatePath(String fromURI) {
        return new File(directory, UUID.randomUUID().toString()).getPath();
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel field by field: directory, entry count, then
        // for each entry its key, path, status name, progress, complete as 1 or 0, and tag.
        dest.writeString(directory);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.tag);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            map.directory = in.readString();
            // The count written first drives the loop, so a count of 0 yields a map with only the
            // directory set.
            for (int n = in.readInt(); n > 0; n--) {
                // This goes through item, so the entry is created with tag equal to the key before
                // the saved tag replaces it.
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                // This reads back the name written by writeToParcel; a name the enum lacks throws
                // IllegalArgumentException.
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.complete = in.readInt() != 0;
                item.tag = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
