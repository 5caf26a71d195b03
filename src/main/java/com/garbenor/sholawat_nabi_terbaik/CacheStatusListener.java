package com.garbenor.sholawat_nabi_terbaik;

/**
 * Implemented by whoever follows the states of an AudioCacheMap's items.
 */
public interface CacheStatusListener {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
