/*
 * Plays one completed download, named by the "id" intent extra, from the local download cache. It
 * looks the download up in DownloadStore's manager index and refuses anything not completed. It
 * then builds an ExoPlayer whose data source reads only that cache, pausing on stop and releasing
 * on destroy.
 */
package video.ciallo.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

public final class OfflinePlayerActivity extends Activity {
    private ExoPlayer player;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A missing extra, an index read error or an incomplete download all reach the catch,
        // which shows a toast and finishes.
        try {
            Download download = DownloadStore.manager(this).getDownloadIndex()
                    .getDownload(getIntent().getStringExtra("id"));
            if (download == null || download.state != Download.STATE_COMPLETED) {
                throw new Exception("未完成");
            }
            // A null upstream factory makes the source read from the cache only, so a cache miss
            // is an error rather than a network fetch, and a null write sink keeps playback from
            // writing to the cache.
            CacheDataSource.Factory source = new CacheDataSource.Factory()
                    .setCache(DownloadStore.cache(this)).setUpstreamDataSourceFactory(null)
                    .setCacheWriteDataSinkFactory(null);
            player = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(source)).build();
            PlayerView view = new PlayerView(this);
            view.setPlayer(player);
            setContentView(view);
            // The media item comes from the stored request, so its URI and cache keys match what
            // the download wrote.
            player.setMediaItem(download.request.toMediaItem());
            player.prepare();
            player.play();
        } catch (Exception ignored) {
            Toast.makeText(this, "缓存未完成或文件不可用", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is null when onCreate failed before building it.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
