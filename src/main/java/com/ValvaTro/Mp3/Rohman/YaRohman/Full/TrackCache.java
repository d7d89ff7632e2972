package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

/**
 * The name AudioCacheService uses for CacheStore.
 */
public interface TrackCache extends CacheStore {
}
