/*
 * Checks DownloadLibrary against Robolectric's Android. It covers which cover images it caches
 * from a local HTTPS host and how it scales them, and how it reads the metadata bytes kept in a
 * download request. It also covers how it merges the stored download index with the live
 * DownloadManager, and how it names states and sizes. Tests that open the download store leave
 * static managers and caches behind, so reset releases them after every test.
 */
package video.ciallo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.media3.common.C;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DownloadLibraryTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @After
  public void reset() throws Exception {
    // Without this, the next test would find DownloadStore's statics still bound to this test's
    // data folder.
    Fixtures.resetStore();
  }

  /**
   * Encodes a blank RGB image of the given size as PNG bytes; 1100 by 700 serves as an oversized
   * cover.
   */
  private static byte[] png(int width, int height) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", output);
    return output.toByteArray();
  }

  /** Runs cacheArtwork and waits for its thread. */
  private File cache(String id, String url) throws Exception {
    DownloadLibrary.cacheArtwork(app, id, url);
    // Thread.getAllStackTraces lists live threads only, so a cache-artwork thread that already
    // ended is skipped, and the file is then read as that thread left it.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("cache-artwork")) thread.join();
    }
    return DownloadLibrary.artworkFile(app, id);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @ConscryptMode(ConscryptMode.Mode.OFF) // TLS on loopback is the JVM's, for the server and the app
  public void artworkKeepsHttpsImagesScaledDownAndNothingElse() throws Exception {
    // The JVM-wide default factory is swapped for one that trusts the loopback certificate, so
    // HttpsURLConnection in the app accepts the test host; the finally block restores the original
    // for later tests.
    SSLSocketFactory system = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(LoopbackServer.tls().getSocketFactory());
    try (LoopbackServer https = new LoopbackServer(true);
        LoopbackServer http = new LoopbackServer(false)) {
      byte[] cover = png(1100, 700);
      https.serve("/cover.png", 200, cover);
      https.serve("/moved", 302, "/cover.png".getBytes());
      https.serve("/missing", 404, cover);
      // 2 * 1024 * 1024 + 1 = 2097153 bytes, the PNG followed by zero padding from Arrays.copyOf;
      // the loop below asserts that nothing is stored for it.
      https.serve("/huge", 200, Arrays.copyOf(cover, 2 * 1024 * 1024 + 1));
      https.serve("/page", 200, "<html>".getBytes());
      http.serve("/cover.png", 200, cover);

      // The stored name is 64 lowercase hex digits and .png, so the id ep1 does not appear in it.
      File stored = cache("ep1", https.url("/cover.png"));
      assertTrue(stored.getName().matches("[0-9a-f]{64}\\.png"));
      BufferedImage image = ImageIO.read(stored);
      // 1100x700 comes back as 275x175, a quarter on each side, so the aspect ratio is kept.
      assertEquals(275, image.getWidth());
      assertEquals(175, image.getHeight());
      // A redirect, an error status with an image body, an oversized body and a non-image body all
      // leave no file.
      for (String path : new String[] {"/moved", "/missing", "/huge", "/page"}) {
        assertFalse(path, cache(path, https.url(path)).exists());
      }
      // Plain HTTP is refused before any connection is made: the http server counts zero requests.
      assertFalse(cache("plain", http.url("/cover.png")).exists());
      assertEquals(0, http.requests.get());
      // A second request for ep1 reuses the stored file: the size matches and the HTTPS request
      // count does not move.
      int fetched = https.requests.get();
      assertEquals(stored.length(), cache("ep1", https.url("/cover.png")).length());
      assertEquals(fetched, https.requests.get());
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(system);
    }
  }

  @Test
  public void metadataKeepsVersionOneAndOtherwiseWrapsTheText() throws Exception {
    String url = "https://cdn.video-mirror.example/a.mp4";
    String kept = "{\"version\":1,\"title\":\"甲\",\"cover\":\"https://c.example/a.png\"}";
    // Version 1 JSON is returned as stored. Any other text, including JSON of another version,
    // becomes the title of a wrapped object.
    assertEquals("https://c.example/a.png",
        DownloadLibrary.metadata(Fixtures.request("a", url, kept)).getString("cover"));
    for (String text : new String[] {"{\"version\":2,\"title\":\"乙\"}", "第三集"}) {
      assertEquals(text, DownloadLibrary.metadata(Fixtures.request("b", url, text))
          .getString("title"));
    }
    // Empty data falls back to the request id c as the title.
    assertEquals("c", DownloadLibrary.metadata(Fixtures.request("c", url, "")).getString("title"));
  }

  @Test
  public void itemsMergeTheIndexWithCurrentDownloadsNewestFirst() throws Exception {
    // These rows are written before the manager starts, so it loads old and live from them.
    Fixtures.seed(app, "old", Download.STATE_COMPLETED, 100, 1024);
    Fixtures.seed(app, "live", Download.STATE_QUEUED, 200, 0);
    DownloadManager manager = DownloadStore.manager(app);
    Fixtures.waitFor(manager::isInitialized);
    // The index now says otherwise; the manager's current state of "live" wins.
    Fixtures.seed(app, "live", Download.STATE_FAILED, 200, 0);
    // new is written only to the index after the manager started, yet it still appears, so items
    // reads the index as well. The order follows start times 300, 200, 100.
    Fixtures.seed(app, "new", Download.STATE_FAILED, 300, 0);
    List<String> items = new ArrayList<>();
    for (Download item : DownloadLibrary.items(app)) {
      items.add(item.request.id + " " + DownloadLibrary.status(app, item));
    }
    assertEquals(List.of("new failed", "live queued", "old completed"), items);
  }

  @Test
  public void statusAndLabelPerStateWithQueuedStoppedWhilePaused() {
    DownloadRequest request = Fixtures.request("a", "https://cdn.video-mirror.example/a.mp4");
    // Each state pairs with its status key and label; a failure reason is given for FAILED alone,
    // matching what Download accepts.
    int[] states = {Download.STATE_DOWNLOADING, Download.STATE_COMPLETED, Download.STATE_FAILED,
        Download.STATE_REMOVING, Download.STATE_STOPPED, Download.STATE_QUEUED};
    String[] expected = {"downloading 正在缓存", "completed 已缓存", "failed 缓存失败",
        "removing 正在删除", "stopped 已暂停", "queued 等待网络 / 排队"};
    for (int i = 0; i < states.length; i++) {
      Download download = new Download(request, states[i], 0, 0, C.LENGTH_UNSET, 0,
          states[i] == Download.STATE_FAILED ? Download.FAILURE_REASON_UNKNOWN : 0);
      assertEquals(expected[i], DownloadLibrary.status(app, download) + " "
          + DownloadLibrary.label(app, download));
    }
    // Once the manager is paused, a queued download reports stopped, so the status depends on the
    // manager's paused flag and not on the download's state alone.
    DownloadStore.manager(app).pauseDownloads();
    Download queued = new Download(request, Download.STATE_QUEUED, 0, 0, C.LENGTH_UNSET, 0, 0);
    assertEquals("stopped 已暂停",
        DownloadLibrary.status(app, queued) + " " + DownloadLibrary.label(app, queued));
  }

  @Test
  public void sizeInBinaryUnits() {
    // 1073741824 = 1024^3 shows two decimals as GB; 5242880 = 5 * 1024^2 shows one decimal as MB;
    // a negative size such as C.LENGTH_UNSET shows 0.0 MB.
    assertEquals("1.00 GB", DownloadLibrary.size(1073741824L));
    assertEquals("5.0 MB", DownloadLibrary.size(5242880L));
    assertEquals("0.0 MB", DownloadLibrary.size(-1L));
  }
}
