package com.garbenor.sholawat_nabi_terbaik;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.READY;
    public int progress;
    /**
     * A kept item is cached: it is never dropped to make room.
     */
    public boolean keep;
    public String tempPath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
