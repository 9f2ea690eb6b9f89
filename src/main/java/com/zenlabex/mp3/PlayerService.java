/*
 * Keeps one app-wide MediaPlayer in a static field. A stop action releases it, clears the field
 * and stops the service, and binding is refused because onBind returns null.
 */
package com.zenlabex.mp3;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class PlayerService extends Service {
    public static MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a stop when no player exists, leaves the service running.
        if ("action.ACTION_STOP".equals(intent.getAction()) && player != null) {
            player.release();
            player = null;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
