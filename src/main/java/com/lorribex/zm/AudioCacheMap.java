/*
 * Keeps one CacheItem per source URI in insertion order, and tells an optional listener when a
 * status is set. Queries never add entries; for an unknown URI they answer from a fresh empty
 * item. Every setter first creates the entry if it is missing. The parcel form, and the index file
 * that AudioCacheSaver writes, carry the same five fields in the same order.
 */
package com.lorribex.zm;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache index, a map from source URI to CacheItem. It is Parcelable, since
 * AudioCacheService hands it to AudioCacheSaver and gets it back from AudioCacheLoader as an
 * intent extra. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Shared empty instance. AudioCacheService replaces it with a map of its own before it
     * attaches a listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            // Must read exactly what writeToParcel writes, in the same order: a count, then for
            // each entry the URI, path, cached as 0 or 1, status name and progress.
            AudioCacheMap map = new AudioCacheMap();

            // A count of zero or less yields an empty map.
            for(int n = source.readInt(); n > 0; n--) {
                CacheItem item = new CacheItem();
                String fromUri = source.readString();

                item.path = source.readString();
                item.cached = source.readInt() != 0;
                item.status = CacheStatus.valueOf(source.readString());
                item.progress = source.readInt();

                map.items.put(fromUri, item);
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    // AudioCacheSaver writes these entries and AudioCacheLoader fills them.
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Null means status changes go unreported. The map holds at most one listener, and each
     * setListener call replaces it.
     */
    private AudioCacheListener listener;

    /**
     * Setters create the entry of a URI the map does not hold yet.
     */
    private CacheItem item(String fromUri) {
        // The new entry starts with CacheItem defaults. It stays in the map even if the caller
        // sets nothing else on it.
        CacheItem item = items.get(fromUri);

        if(item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }

        return item;
    }

    private void statusChanged(String fromUri, CacheStatus status) {
        if(listener != null) {
            listener.onStatusChange(fromUri, status);
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);

        // The empty item is a new object each time and is not stored, so writing to it changes
        // nothing in the map; the setters are the way to change an entry.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * java.io.tmpdir is the app's cache folder on Android.
     */
    @Override
    public String getCacheDirPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audiocache").getPath();
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getLocalPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getSourceUrl(String toPath) {
        // Linear scan in insertion order: the first entry whose path matches wins, and no match
        // gives an empty string.
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if(entry.getValue().path.equals(toPath)) {
                return entry.getKey();
            }
        }

        return "";
    }

    /**
     * A name in the cache folder, made from the URI, that no file and no other entry has yet. The
     * file itself is not created.
     */
    @Override
    public String getTempPath(String fromUri) {
        // For example, the hashCode of "u" is 117, so the first candidate is 75_0.tmp, then
        // 75_1.tmp, and so on.
        String name = Integer.toHexString(fromUri.hashCode());
        File file;
        int n = 0;

        do {
            // n++ uses the current value first. Names taken on disk or by an entry's path are
            // skipped. Nothing is created, so two calls made before either file is written return
            // the same name.
            file = new File(getCacheDirPath(), name + "_" + n++ + ".tmp");
        } while(file.exists() || getSourceUrl(file.getPath()).length() > 0);

        return file.getPath();
    }

    @Override
    public void setListener(AudioCacheListener listen) {
        listener = listen;
    }

    @Override
    public void setProgress(String fromUri, int percent) {
        // Unlike setProgressStatus and setStatus, this does not notify the listener.
        item(fromUri).progress = percent;
    }

    @Override
    public void setProgressStatus(String fromUri, int percent, CacheStatus status) {
        CacheItem item = item(fromUri);

        item.progress = percent;
        item.status = status;

        // The listener runs after both fields are stored, so it reads the new values. It is called
        // even when the status did not change.
        statusChanged(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        item(fromUri).status = status;

        statusChanged(fromUri, status);
    }

    @Override
    public void setCached(String fromUri, boolean iscached) {
        // setCached and setPath never notify the listener.
        item(fromUri).cached = iscached;
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so that CREATOR knows how many entries follow.
        dest.writeInt(items.size());

        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();

            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
        }
    }
}
