package com.garbenor.sholawat_nabi_terbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded and kept in the map of AUDIO_CACHE_FILENAME and saves it. Broadcasts SAVED or
 * ERROR with KEY, PATH and the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.garbenor.sholawat_nabi_terbaik.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.garbenor.sholawat_nabi_terbaik.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garbenor.sholawat_nabi_terbaik.extra.KEY");
        boolean saved = false;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
                AudioCacheService.registerCache(filename, cache);
            }
            cache.setKeepFlag(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            saved = AudioCacheSaver.save(this, filename, cache);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.garbenor.sholawat_nabi_terbaik.AudioCacheUpdater.broadcast."
                + (saved ? "SAVED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
