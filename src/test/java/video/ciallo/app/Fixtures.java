/*
 * Test helpers over Robolectric and Media3. They clear the download store's static singletons
 * between tests, mark the simulated network usable, and build and persist download requests
 * carrying metadata. They also pump the main looper until a condition holds and read back service
 * intents as short strings. The view helpers recurse over the tree, so click and texts see every
 * button and text view under the activity's content. seed writes straight to the database,
 * independent of any running manager.
 */
package video.ciallo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadProgress;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Helpers shared by the tests. */
final class Fixtures {
  private Fixtures() {}

  /**
   * DownloadStore and DownloadService keep the manager, the cache and the service's helper in
   * static fields, which outlive a test's data folder under Robolectric's shared class loader.
   */
  static void resetStore() throws Exception {
    // Each value is released before its field is nulled, freeing the database handle and the cache
    // folder, which SimpleCache lets only one instance hold at a time.
    for (String name : new String[] {"manager", "cache"}) {
      Field field = DownloadStore.class.getDeclaredField(name);
      field.setAccessible(true);
      Object value = field.get(null);
      if (value instanceof DownloadManager) ((DownloadManager) value).release();
      if (value instanceof SimpleCache) ((SimpleCache) value).release();
      field.set(null, null);
    }
    // DownloadService keeps one helper per service class in a static map; clearing it stops a
    // later test's service from being paired with a released manager.
    Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
    helpers.setAccessible(true);
    ((Map<?, ?>) helpers.get(null)).clear();
  }

  /** Gives the active network INTERNET and VALIDATED, which the download requirement waits for. */
  static void validateNetwork() {
    ConnectivityManager connectivity =
        RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    // The capabilities are attached to the network ConnectivityManager currently reports as
    // active.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  static DownloadRequest request(String id, String url, String data) {
    // The data is the given text as UTF-8 bytes, so a test can store JSON of any version, plain
    // text or nothing.
    return new DownloadRequest.Builder(id, Uri.parse(url))
        .setData(data.getBytes(StandardCharsets.UTF_8)).build();
  }

  /** A request as the page's confirmation makes it, titled 标题 and the id. */
  static DownloadRequest request(String id, String url) {
    // For id ep1 the data is version 1 JSON with title 标题ep1.
    return request(id, url, "{\"version\":1,\"title\":\"标题" + id + "\"}");
  }

  /** Writes a download to the index, as an earlier run of the app left it. */
  static void seed(Context context, String id, int state, long startTimeMs, long bytes) {
    // bytes serves as both the content length and the bytes downloaded. Completed rows report 100
    // percent and all others 0.
    DownloadProgress progress = new DownloadProgress();
    progress.bytesDownloaded = bytes;
    progress.percentDownloaded = state == Download.STATE_COMPLETED ? 100f : 0f;
    // Each call opens and closes its own database connection, so the row is written before
    // anything else reads the index.
    StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
    try {
      new DefaultDownloadIndex(database).putDownload(new Download(
          request(id, "https://cdn.video-mirror.example/" + id + ".mp4"), state, startTimeMs,
          startTimeMs, bytes, state == Download.STATE_STOPPED ? 1 : 0,
          state == Download.STATE_FAILED ? Download.FAILURE_REASON_UNKNOWN : 0, progress));
    } catch (Exception error) {
      // Database errors become assertion failures, so callers need no throws clause.
      throw new AssertionError(error);
    } finally {
      database.close();
    }
  }

  /** Runs the main looper and lets time pass until condition holds, for 20 s at most. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Each round sleeps 20 ms of real time and advances the looper 50 ms. Over 400 rounds,
    // background threads get about 8 s of real time while 400 * 50 ms = 20 s pass on the looper.
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    // A final check fails the test here when the condition never held, instead of letting the
    // caller carry on.
    assertTrue(condition.getAsBoolean());
  }

  /** What was sent to VideoDownloadService, e.g. "SET_STOP_REASON ep1 1", in order. */
  static List<String> services() {
    List<String> sent = new ArrayList<>();
    Intent intent;
    // Drains the started-service queue, so each call returns only what was sent since the previous
    // call; every intent must target VideoDownloadService.
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      assertEquals(VideoDownloadService.class.getName(), intent.getComponent().getClassName());
      // Keeps the part after the last dot, for example SET_STOP_REASON.
      String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
      DownloadRequest request = intent.getParcelableExtra(DownloadService.KEY_DOWNLOAD_REQUEST);
      // Add intents carry the whole request, and other actions carry only a content id. Actions
      // with neither, such as RESUME_DOWNLOADS, get no id part.
      String id = request != null ? request.id : intent.getStringExtra(DownloadService.KEY_CONTENT_ID);
      // Only stop-reason intents append the reason, with -1 when the extra is absent.
      sent.add(action + (id == null ? "" : " " + id) + (action.equals("SET_STOP_REASON")
          ? " " + intent.getIntExtra(DownloadService.KEY_STOP_REASON, -1) : ""));
    }
    return sent;
  }

  static <T extends View> List<T> views(View view, Class<T> type) {
    List<T> found = new ArrayList<>();
    // Depth-first with the parent before its children, so the list follows the order of the view
    // tree.
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        found.addAll(views(((ViewGroup) view).getChildAt(i), type));
      }
    }
    return found;
  }

  static <T extends View> List<T> views(Activity activity, Class<T> type) {
    // Starts at the content frame, so window decor outside the layout is not searched.
    return views(activity.findViewById(android.R.id.content), type);
  }

  static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<>();
    for (TextView view : views(activity, TextView.class)) texts.add(view.getText().toString());
    return texts;
  }

  static void click(Activity activity, String text) {
    for (Button button : views(activity, Button.class)) {
      // contentEquals compares characters, so styled button text still matches; the first match in
      // tree order is clicked.
      if (text.contentEquals(button.getText())) {
        button.performClick();
        return;
      }
    }
    // The failure message lists every text on screen, to show what was there.
    fail("no button " + text + " in " + texts(activity));
  }

  /** Taps a button of the latest dialog, e.g. AlertDialog.BUTTON_POSITIVE. */
  static void answer(int which) {
    // Idling the main looper afterwards runs whatever the click posted before the test checks its
    // effects.
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
