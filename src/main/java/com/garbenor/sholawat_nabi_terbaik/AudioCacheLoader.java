package com.garbenor.sholawat_nabi_terbaik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCache). Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.garbenor.sholawat_nabi_terbaik.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.garbenor.sholawat_nabi_terbaik.AudioCacheLoader.broadcast."
                + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * A new map of AudioCacheService.getCacheSize() read from the app's private file of that name.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            cache.readFrom(in);
        }
        return cache;
    }
}
