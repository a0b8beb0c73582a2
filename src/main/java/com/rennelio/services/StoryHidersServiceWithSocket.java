/*
 * Shows a low-importance foreground notification as soon as it is started, then waits for one
 * completion event on the shared BackendService socket. When that event arrives, the work moves to
 * the main thread: the signed-in user, if there is one, is marked as having finished the
 * story-hiders check, and the service removes its notification and stops itself.
 * BackendService.socket must already be set when the service starts, because onStartCommand
 * registers on it without a null check.
 */
package com.rennelio.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import io.socket.emitter.Emitter;

/**
 * Runs in the foreground while the backend checks the story hiders the selection screen sent, and
 * stops when the backend says on the socket that the check is done.
 */
public class StoryHidersServiceWithSocket extends Service {
    /**
     * The socket event that onStartCommand waits for.
     */
    public static final String CHECK_COMPLETED = "story-hiders-check-completed";
    private static final String CHANNEL = "storyHiders";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26 (O). From that level on, the foreground
        // notification must name an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Story hiders", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle("Checking your story hiders")
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .build();
        // The id passed to startForeground must not be zero, so 1 is used.
        startForeground(1, notification);

        // once removes the listener after the first event. Each start of the service adds one more
        // one-shot listener.
        BackendService.socket.once(CHECK_COMPLETED, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Socket callbacks arrive on the socket's own thread, so the user update and the
                // service stop are posted to the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (BackendService.user != null) {
                            BackendService.user.setStoryHidersCheckCompleted(true);
                        }
                        stopForeground(true);
                        stopSelf();
                    }
                });
            }
        });
        // If the system kills the service, it is not restarted, so no listener is registered
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
