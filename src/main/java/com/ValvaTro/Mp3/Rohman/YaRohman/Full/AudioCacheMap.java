/*
 * Keeps one entry per track URI (state, position, path and downloaded flag) in insertion order.
 * Writes create the entry on first use, while reads of an unknown key return a blank item without
 * adding one. The map crosses components as a Parcelable and reaches disk through writeTo and
 * readFrom. Both formats store the count, then each entry's key, state name, downloaded flag,
 * position and path in that order.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ValvaTro.Mp3.Rohman.YaRohman.Full.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The track cache: entries by URI, downloaded files in the app's external cache folder. Screens'
 * background tasks and the service's receivers share it, so every method on the entries is
 * synchronized. The listener is neither parcelled nor saved.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: every put method goes through here, so writing any field of an unknown key
     * adds the entry and makes contains true. readFrom and CREATOR use it too, so a key repeated
     * in the input folds into one entry holding the last values.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public synchronized void putItem(String location, CacheItemState state) {
        item(location).state = state;
        // The listener is called only after the state is stored, and still under this map's lock,
        // so a listener that reads the entry back sees the new state.
        if (listener != null) {
            listener.onItemReady(location, state);
        }
    }

    @Override
    public synchronized void putInt(String key, int value) {
        // Stores the position without telling the listener.
        item(key).position = value;
    }

    @Override
    public synchronized void putIntTyped(String location, int position, CacheItemState state) {
        // The position is set before putItem fires the listener, so the listener sees both values.
        // The nested synchronized call is allowed because Java monitors are reentrant.
        item(location).position = position;
        putItem(location, state);
    }

    @Override
    public synchronized void putString(String key, String value) {
        item(key).path = value;
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        item(key).downloaded = value;
    }

    @Override
    public synchronized boolean contains(String location) {
        return items.containsKey(location);
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Unlike item(), a missing key is not added here; getItemType and getString read from this
        // blank item in that case.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheItemState getItemType(String location) {
        return getItem(location).state;
    }

    @Override
    public synchronized String getString(String key) {
        return getItem(key).path;
    }

    @Override
    public synchronized boolean remove(String location) {
        // True only when the key was present.
        return items.remove(location) != null;
    }

    @Override
    public String getFilePath(String key) {
        // Not synchronized, since it touches no entries. It joins the cache folder with
        // getDisplayName's result.
        return new File(getCachePath(), getDisplayName(key)).getPath();
    }

    @Override
    public String getCachePath() {
        final File folder = AndromoApplication.getAppContext().getExternalCacheDir();
        return folder != null ? folder.getPath() : "";
    }

    /**
     * The URI's file name, prefixed with the URI's hash so that tracks of the same name from
     * different places keep apart.
     */
    @Override
    public String getDisplayName(String key) {
        // toHexString prints the hash as unsigned, so a hash of -1 becomes "ffffffff"; the name
        // then ends in the URI's last path segment.
        return Integer.toHexString(key.hashCode()) + "-" + Uri.parse(key).getLastPathSegment();
    }

    /** Writes every entry, for AudioCacheSaver. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // The count comes first so readFrom knows how many records follow. The record order must
        // match readFrom exactly, or saved files can no longer be read.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.position);
            out.writeUTF(item.path);
        }
    }

    /** Reads what writeTo wrote, for AudioCacheLoader. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no records and gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.item(in.readUTF());
            // valueOf throws IllegalArgumentException for a name that no longer matches a
            // constant, so renaming CacheItemState constants breaks older saved files.
            item.state = CacheItemState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.position = in.readInt();
            item.path = in.readUTF();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            // A Parcel has no boolean writer here, so the flag goes out as 1 or 0 and CREATOR
            // reads any non-zero value as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.position);
            dest.writeString(item.path);
        }
    }

    /**
     * Rebuilds a fresh map with no listener, reading fields in the same order writeToParcel wrote
     * them.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                final CacheItem item = map.item(source.readString());
                item.state = CacheItemState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.position = source.readInt();
                item.path = source.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
