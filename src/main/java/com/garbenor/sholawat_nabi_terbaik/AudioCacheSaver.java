package com.garbenor.sholawat_nabi_terbaik;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.garbenor.sholawat_nabi_terbaik.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        boolean saved = cache != null && save(this, filename, cache);
        Intent broadcastIntent = new Intent("com.garbenor.sholawat_nabi_terbaik.AudioCacheSaver.broadcast."
                + (saved ? "SAVED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the map to the app's private file of that name. Returns false where that fails.
     */
    static boolean save(Context context, String filename, AudioCacheMap cache) {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cache.writeTo(out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A service started with startForegroundService must go to the foreground, as Android
     * requires. Its notification goes when the service stops.
     */
    static void showForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }
}
