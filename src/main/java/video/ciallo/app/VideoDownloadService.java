/*
 * A Media3 DownloadService that runs downloads for the manager supplied by DownloadStore and shows
 * their progress in a foreground notification on the "video-downloads" channel.
 */
package video.ciallo.app;

import android.app.Notification;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

public final class VideoDownloadService extends DownloadService {
    private DownloadNotificationHelper notifications;

    public VideoDownloadService() {
        // 1101 is the foreground notification id; the channel id must match the one given to the
        // notification helper below.
        super(1101, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, "video-downloads",
                R.string.download_channel, R.string.download_description);
    }

    @Override
    public void onCreate() {
        // Built before super.onCreate so it already exists whenever a notification is requested.
        notifications = new DownloadNotificationHelper(this, "video-downloads");
        super.onCreate();
    }

    @Override
    protected DownloadManager getDownloadManager() {
        // Uses the same DownloadStore.manager call that the offline player uses to read the
        // download index.
        return DownloadStore.manager(this);
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int reason) {
        return notifications.buildProgressNotification(this, android.R.drawable.stat_sys_download,
                null, "CIALLO VIDEO · 缓存影片", downloads, reason);
    }

    @Override
    protected Scheduler getScheduler() {
        // With no Scheduler the system cannot restart this service to resume downloads whose
        // requirements were unmet; they proceed only while the service is running.
        return null;
    }
}
