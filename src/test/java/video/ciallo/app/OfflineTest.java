/*
 * Exercises the offline path end to end under Robolectric. A clip served by LoopbackServer is
 * queued through DownloadService, run by a VideoDownloadService built from the next started
 * service intent, and awaited in the DownloadStore index. OfflinePlayerActivity then plays it from
 * the cache, and DownloadsActivity renders seeded rows and turns clicks into service commands. All
 * tests share the application's download index and cache, which is why the store is reset after
 * each one.
 */
package video.ciallo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.ui.PlayerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The offline half: VideoDownloadService, the downloads screen and the offline player. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Runs after every test because the index and cache belong to the shared application and would
   * otherwise carry rows such as clip or seeded ids into the next test.
   */
  @After
  public void reset() throws Exception {
    Fixtures.resetStore();
  }

  /**
   * Reads one download's state straight from the index, with -1 meaning no row, so waitFor can
   * poll an id that does not exist yet; index errors become AssertionError so the lambdas calling
   * this need no throws clause.
   */
  private int state(String id) {
    try {
      Download download = DownloadStore.manager(app).getDownloadIndex().getDownload(id);
      return download == null ? -1 : download.state;
    } catch (Exception error) {
      throw new AssertionError(error);
    }
  }

  /** Downloads the test clip from server through VideoDownloadService, as Android delivers it. */
  private VideoDownloadService download(LoopbackServer server, byte[] clip) throws Exception {
    Fixtures.validateNetwork();
    server.serve("/clip.mp4", 200, clip);
    // Under Robolectric this only records a started-service intent; the service is then built from
    // that same intent and its start command run, so the request reaches it by the route Android
    // would use.
    DownloadService.sendAddDownload(app, VideoDownloadService.class,
        Fixtures.request("clip", server.url("/clip.mp4")), true);
    VideoDownloadService service = Robolectric.buildService(VideoDownloadService.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    // The download finishes asynchronously, so the state is polled until the index reports
    // completion instead of being asserted right after startCommand.
    Fixtures.waitFor(() -> state("clip") == Download.STATE_COMPLETED);
    return service;
  }

  private static byte[] clip() throws Exception {
    try (InputStream input = OfflineTest.class.getResourceAsStream("/clip.mp4")) {
      return input.readAllBytes();
    }
  }

  /**
   * Carries the download id under the id extra, the same shape the downloads screen sends when
   * starting offline playback.
   */
  private static Intent play(String id) {
    return new Intent(RuntimeEnvironment.getApplication(), OfflinePlayerActivity.class)
        .putExtra("id", id);
  }

  @Test
  public void serviceDownloadsIntoTheCacheWithAProgressNotification() throws Exception {
    byte[] clip = clip();
    try (LoopbackServer server = new LoopbackServer(false)) {
      VideoDownloadService service = download(server, clip);
      Notification shown = shadowOf(service).getLastForegroundNotification();
      assertEquals("video-downloads", shown.getChannelId());
      // A maximum of 100 shows that progress is reported as a percentage.
      assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
      assertEquals("CIALLO VIDEO · 缓存影片",
          shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
      assertEquals(app.getString(R.string.download_channel), app.getSystemService(
          NotificationManager.class).getNotificationChannel("video-downloads").getName());
      Download done = DownloadStore.manager(app).getDownloadIndex().getDownload("clip");
      // Both the index byte count and the cache's count for the request URI from offset 0 must
      // equal the clip length, so the whole file sits in the cache the player reads.
      assertEquals(clip.length, done.getBytesDownloaded());
      assertEquals(clip.length,
          DownloadStore.cache(app).getCachedBytes(done.request.uri.toString(), 0, clip.length));
    }
  }

  @Test
  public void completedDownloadPlaysFromTheCacheAlone() throws Exception {
    try (LoopbackServer server = new LoopbackServer(false)) {
      download(server, clip());
    }
    Activity activity = Robolectric.buildActivity(OfflinePlayerActivity.class, play("clip"))
        .setup().get();
    Player player = Fixtures.views(activity, PlayerView.class).get(0).getPlayer();
    Fixtures.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
    assertNull(player.getPlayerError());
    // The expected duration is 2000 ms within 100 ms, confirming that the real clip was parsed.
    assertEquals(2000, player.getDuration(), 100);
  }

  @Test
  public void unknownOrUnfinishedDownloadDoesNotPlay() throws Exception {
    Fixtures.seed(app, "half", Download.STATE_QUEUED, 100, 1024);
    for (String id : new String[] {"missing", "half"}) {
      ShadowToast.reset();
      // Only create is run, because the refusal must happen there; the toast is reset on each pass
      // so the text checked belongs to this id.
      Activity activity = Robolectric.buildActivity(OfflinePlayerActivity.class, play(id))
          .create().get();
      assertTrue(id, activity.isFinishing());
      assertEquals("缓存未完成或文件不可用", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void downloadsScreenShowsTabsRowsAndActs() throws Exception {
    Fixtures.seed(app, "a", Download.STATE_COMPLETED, 100, 5242880);
    Fixtures.seed(app, "b", Download.STATE_FAILED, 300, 0);
    Fixtures.seed(app, "c", Download.STATE_QUEUED, 200, 1048576);
    Fixtures.seed(app, "d", Download.STATE_STOPPED, 400, 0);
    File artwork = DownloadLibrary.artworkFile(app, "a");
    artwork.getParentFile().mkdirs();
    ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", artwork);
    Activity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
    // The active tab holds the failed, queued and stopped rows, hence a count of 3 against 1
    // completed. Rows appear in descending order of the fourth seed value (d 400, b 300, c 200).
    // Sizes are bytes divided by 1048576 shown to one decimal, so 1048576 shows as 1.0 MB and 0 as
    // 0.0 MB.
    assertEquals(List.of("我的缓存", "下载管理", "正在缓存  3", "已缓存  1",
        "标题d", "已暂停  ·  0.0 MB", "继续", "取消",
        "标题b", "缓存失败  ·  0.0 MB", "重试", "取消",
        "标题c", "等待网络 / 排队  ·  1.0 MB", "暂停", "取消"), Fixtures.texts(screen));
    for (ProgressBar bar : Fixtures.views(screen, ProgressBar.class)) {
      assertEquals(View.VISIBLE, bar.getVisibility());
    }
    // Only a has artwork on disk, so no row on this tab gets a drawable.
    for (ImageView image : Fixtures.views(screen, ImageView.class)) {
      assertNull(image.getDrawable());
    }
    Fixtures.click(screen, "继续");
    Fixtures.click(screen, "重试");
    Fixtures.click(screen, "暂停");
    Fixtures.click(screen, "下载管理");
    // Commands are recorded in click order: continue on stopped d resumes downloads and sets d's
    // stop reason to 0, retry on failed b adds it again, pause on queued c sets stop reason 1, and
    // the header button resumes downloads.
    assertEquals(List.of("RESUME_DOWNLOADS", "SET_STOP_REASON d 0", "ADD_DOWNLOAD b",
        "SET_STOP_REASON c 1", "RESUME_DOWNLOADS"), Fixtures.services());

    Fixtures.click(screen, "已缓存  1");
    assertEquals(List.of("我的缓存", "下载管理", "正在缓存  3", "已缓存  1",
        "标题a", "已缓存  ·  5.0 MB", "离线播放", "删除缓存"), Fixtures.texts(screen));
    // Completed rows hide the progress bar and show the 30x40 artwork written above.
    assertEquals(View.GONE, Fixtures.views(screen, ProgressBar.class).get(0).getVisibility());
    assertNotNull(Fixtures.views(screen, ImageView.class).get(0).getDrawable());
    Fixtures.click(screen, "离线播放");
    Intent played = shadowOf(screen).getNextStartedActivity();
    assertEquals(OfflinePlayerActivity.class.getName(), played.getComponent().getClassName());
    assertEquals("a", played.getStringExtra("id"));
    // Delete only opens a confirmation dialog; nothing is sent until its positive button is
    // pressed, and the removal then also deletes the artwork file.
    Fixtures.click(screen, "删除缓存");
    assertEquals(List.of(), Fixtures.services());
    Fixtures.answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals(List.of("REMOVE_DOWNLOAD a"), Fixtures.services());
    assertFalse(artwork.exists());
  }

  @Test
  public void downloadsScreenHintsWhenEmptyAndRefreshesWhileResumed() throws Exception {
    ActivityController<DownloadsActivity> controller =
        Robolectric.buildActivity(DownloadsActivity.class).setup();
    Activity screen = controller.get();
    assertTrue(Fixtures.texts(screen).contains("当前没有进行中的缓存"));
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    Fixtures.seed(app, "late", Download.STATE_FAILED, 100, 0);
    // A row seeded after setup is still absent at 1700 ms and present by 1800 ms, so the screen
    // re-reads the index on the main looper about every 1.8 s; the second seed shows the refresh
    // repeats.
    main.idleFor(Duration.ofMillis(1700));
    assertFalse(Fixtures.texts(screen).contains("标题late"));
    main.idleFor(Duration.ofMillis(100));
    assertTrue(Fixtures.texts(screen).contains("标题late"));
    Fixtures.seed(app, "later", Download.STATE_FAILED, 200, 0);
    main.idleFor(Duration.ofMillis(1800));
    assertTrue(Fixtures.texts(screen).contains("标题later"));
    // Once paused, no refresh runs even after 4 s.
    controller.pause();
    Fixtures.seed(app, "latest", Download.STATE_FAILED, 300, 0);
    main.idleFor(Duration.ofSeconds(4));
    assertFalse(Fixtures.texts(screen).contains("标题latest"));
  }
}
