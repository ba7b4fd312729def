/*
 * Holds one process-wide media3 DownloadManager and its SimpleCache, created together on first
 * use. manager lazily builds both: the cache lives in files/offline-video with no eviction, and
 * HTTP fetching refuses cross-protocol redirects. Downloads need a network connection, run at most
 * two at a time, and any manager-wide pause is cleared on creation. cache goes through manager
 * first, so callers always get the cache the manager writes to.
 */
package video.ciallo.app;

import android.content.Context;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.scheduler.Requirements;

import java.io.File;
import java.util.concurrent.Executors;

/** Process-wide offline store, accessed through the same application Context. */
public final class DownloadStore {
  private static SimpleCache cache;
  private static DownloadManager manager;

  private DownloadStore() {}

  /**
   * The method is synchronized so two threads cannot both see null and each create a cache over
   * the same folder, which SimpleCache does not allow.
   */
  public static synchronized DownloadManager manager(Context context) {
    if (manager == null) {
      Context app = context.getApplicationContext();
      DatabaseProvider database = new StandaloneDatabaseProvider(app);
      cache =
          new SimpleCache(
              new File(app.getFilesDir(), "offline-video"),
              new NoOpCacheEvictor(),
              database);
      DefaultHttpDataSource.Factory http =
          new DefaultHttpDataSource.Factory()
              .setUserAgent("CialloVideo/0.3")
              .setAllowCrossProtocolRedirects(false);
      manager =
          new DownloadManager(app, database, cache, http, Executors.newFixedThreadPool(3));
      manager.setMaxParallelDownloads(2);
      manager.setRequirements(new Requirements(Requirements.NETWORK));
      // Clears any manager-wide pause left from earlier, so queued downloads restart when the
      // process starts.
      manager.resumeDownloads();
    }
    return manager;
  }

  /**
   * Calling manager first makes sure the cache field has been set before it is returned.
   */
  public static SimpleCache cache(Context context) {
    manager(context);
    return cache;
  }
}
