/*
 * Contract for a store of cached items and plain typed values. Item states are looked up by
 * location, and a listener is told when the item at a location is ready.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import com.ValvaTro.Mp3.Rohman.YaRohman.Full.CacheItem.CacheItemState;

public interface CacheStore {
    void setListener(CacheListener cacheListener);

    void putItem(String location, CacheItemState state);

    void putInt(String key, int value);

    void putIntTyped(String location, int position, CacheItemState state);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    boolean contains(String location);

    CacheItem getItem(String key);

    CacheItemState getItemType(String location);

    String getString(String key);

    boolean remove(String location);

    String getFilePath(String key);

    String getCachePath();

    String getDisplayName(String key);

    /**
     * Receives each ready location with its state; setListener installs the listener.
     */
    interface CacheListener {
        void onItemReady(String location, CacheItemState state);
    }
}
