/*
 * Drives MainActivity in Robolectric through its WebView. WebViewProvider.Page plays the page: it
 * posts JSON messages from a given origin and frame, and collects the JSON replies the app sends
 * back. The tests cover navigation and link rules, error toasts, fullscreen video and the file
 * picker. They also cover the download flow, from the page's request through the confirmation
 * dialog to the intents sent to the download service. Download state comes from rows written with
 * Fixtures.seed, and service traffic is read back with Fixtures.services. launch builds a fresh
 * activity before each test, and reset clears the store's statics afterwards.
 */
package video.ciallo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewProvider.Feature.class, WebViewProvider.Compat.class})
public class MainActivityTest {
  private static final String SITE = "https://video-home.example";
  private static final String INVALID = "下载请求无效";
  // One page per test; its replies list collects every message the app answers with.
  private final WebViewProvider.Page page = new WebViewProvider.Page();
  // Tests advance this looper's clock to release the delayed download prompt.
  private final ShadowLooper main = shadowOf(Looper.getMainLooper());
  private MainActivity activity;
  private WebView web;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = Fixtures.views(activity, WebView.class).get(0);
    // MainActivity asks for POST_NOTIFICATIONS at start, through the permission controller.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
        shadowOf(activity).getNextStartedActivity().getAction());
  }

  @After
  public void reset() throws Exception {
    Fixtures.resetStore();
  }

  // Posts as the site's main frame, the only source the app answers.
  private void post(String message) {
    page.post(web, SITE, true, message);
  }

  private void post(String action, String id) throws Exception {
    post(new JSONObject().put("action", action).put("id", id).toString());
  }

  private static String download(String id, String url, String title) throws Exception {
    return new JSONObject().put("action", "download").put("id", id).put("url", url)
        .put("title", title).toString();
  }

  // The proxy answers getUrl with the URL and every other method with mainFrame, so only getUrl
  // and boolean getters such as isForMainFrame are meant to be called on it.
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, arguments) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  // A chooser with a single accept type, which the app maps to the picker's MIME type.
  private static WebChromeClient.FileChooserParams chooser(String accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {accept}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  // Consumes the next started activity from the queue and returns its class name, or null when
  // none was started.
  private String startedActivity() {
    Intent started = shadowOf(activity).getNextStartedActivity();
    return started == null ? null : started.getComponent().getClassName();
  }

  @Test
  public void startLoadsTheSiteAndTheButtonsNavigate() {
    // The permission request consumed in launch asked for POST_NOTIFICATIONS alone.
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
    // After the WebView has moved to a watch page, the CIALLO VIDEO button loads the site root
    // again.
    web.loadUrl(SITE + "/watch/7");
    Fixtures.click(activity, "CIALLO VIDEO");
    assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
    Fixtures.click(activity, "我的下载");
    assertEquals(DownloadsActivity.class.getName(), startedActivity());
  }

  @Test
  public void linksStayOnTheSiteOrLeaveTheApp() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // partner-host.example on port 8443 stays in the WebView while elsewhere.example over https
    // does not, so the rule goes by host and not by scheme alone; false means WebView loads the
    // link itself.
    for (String stay : new String[] {SITE + "/play?ep=2", "https://partner-host.example:8443/v"}) {
      assertFalse(stay, client.shouldOverrideUrlLoading(web, request(stay, true)));
    }
    // Plain http, even to the site's own host, and foreign hosts are marked handled and sent to
    // the system as ACTION_VIEW.
    for (String out : new String[] {"http://video-home.example/", "https://elsewhere.example/"}) {
      assertTrue(out, client.shouldOverrideUrlLoading(web, request(out, true)));
      Intent view = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(out, view.getDataString());
    }
    // An intent: link is marked handled, starts no activity, and leaves the WebView on the site.
    assertTrue(client.shouldOverrideUrlLoading(web, request("intent://pay#Intent;end", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void onlyMainFrameErrorsPointToTheDownloads() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // A failed subresource, here an image, shows no toast; only a main-frame failure shows the
    // offline hint.
    client.onReceivedError(web, request(SITE + "/cover.jpg", false), null);
    assertEquals(0, ShadowToast.shownToastCount());
    client.onReceivedError(web, request(SITE, true), null);
    assertEquals("网络不可用，可通过顶部「我的下载」离线观看", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void fullscreenCoversTheWindowUntilHiddenOrBack() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // hidden[0] counts hide callbacks of each round's first view, and hidden[1] those of the
    // second.
    int[] hidden = new int[2];
    for (int round = 1; round <= 2; round++) {
      View video = new View(activity);
      // Showing attaches the view to the decor view, hides the WebView and sets FLAG_FULLSCREEN.
      chrome.onShowCustomView(video, () -> hidden[0]++);
      assertSame(activity.getWindow().getDecorView(), video.getParent());
      assertEquals(View.GONE, web.getVisibility());
      int flags = activity.getWindow().getAttributes().flags;
      assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
      // A second show while a view is up is refused at once: its callback fires in the same round,
      // while the first view's callback has not fired yet.
      chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
      assertEquals(round, hidden[1]);
      assertEquals(round - 1, hidden[0]);
      // Round 1 leaves through onHideCustomView and round 2 through back. Both detach the view,
      // show the WebView, clear FLAG_FULLSCREEN and fire the first view's callback.
      if (round == 1) {
        chrome.onHideCustomView();
      } else {
        activity.onBackPressed();
      }
      assertNull(video.getParent());
      assertEquals(View.VISIBLE, web.getVisibility());
      flags = activity.getWindow().getAttributes().flags;
      assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
      assertEquals(round, hidden[0]);
    }
    // Back only closed the video, so the activity is still open. With history back goes back in
    // the WebView, and without history it finishes the activity.
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void fileChooserHandsThePickToThePage() {
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<Object> values = new ArrayList<>();
    chrome.onShowFileChooser(web, values::add, chooser("image/png"));
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("image/*", pick.getType());
    Uri picked = Uri.parse("content://media/external/images/1");
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, (Uri[]) values.get(0));

    // .apk maps to the package-archive MIME type.
    chrome.onShowFileChooser(web, values::add, chooser(".apk"));
    pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("application/vnd.android.package-archive", pick.getType());
    // Opening a chooser while one is pending answers the pending callback with null at once.
    // Cancelling the new one also answers null, so every callback gets exactly one value.
    chrome.onShowFileChooser(web, values::add, chooser("image/*"));
    assertEquals(2, values.size());
    assertNull(values.get(1));
    pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
    assertEquals(3, values.size());
    assertNull(values.get(2));
  }

  @Test
  public void quickRequestsShareOnePromptAndConfirmingQueuesEach() throws Exception {
    // ep2 follows 100 ms after ep1. At 100 + 249 = 349 ms there is still no dialog, and at 350 ms
    // one dialog lists both. A wait counted from ep1 would have ended at 250 ms, so each request
    // restarts the 250 ms wait.
    post(download("ep1", "https://cdn.video-mirror.example/ep1.mp4", "第一集"));
    main.idleFor(Duration.ofMillis(100));
    post(download("ep2", SITE + "/media/ep2.mp4", "第二集"));
    main.idleFor(Duration.ofMillis(249));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    main.idleFor(Duration.ofMillis(1));
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(prompt).getMessage().toString().startsWith("共 2 集\n"));
    Fixtures.answer(AlertDialog.BUTTON_POSITIVE);

    // Confirming sends one ACTION_ADD_DOWNLOAD per episode in request order. Each request's data
    // is version 1 JSON whose episodeId repeats the id, and the URL is kept whether it is on the
    // CDN or the site.
    List<String> ids = new ArrayList<>();
    Intent sent;
    while ((sent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
      assertEquals(DownloadService.ACTION_ADD_DOWNLOAD, sent.getAction());
      DownloadRequest request = sent.getParcelableExtra(DownloadService.KEY_DOWNLOAD_REQUEST);
      JSONObject metadata = new JSONObject(new String(request.data, StandardCharsets.UTF_8));
      assertEquals(1, metadata.getInt("version"));
      assertEquals(request.id, metadata.getString("episodeId"));
      ids.add(request.id + " " + metadata.getString("title") + " " + request.uri);
    }
    assertEquals(List.of("ep1 第一集 https://cdn.video-mirror.example/ep1.mp4",
        "ep2 第二集 " + SITE + "/media/ep2.mp4"), ids);
    // Each queued episode gets its own downloadResult reply.
    assertEquals(2, page.replies.size());
    for (JSONObject reply : page.replies) {
      assertEquals("downloadResult", reply.getString("action"));
      assertEquals("已加入缓存队列", reply.getString("message"));
    }
  }

  @Test
  @Config(shadows = FullDataPartition.class)
  public void cancelOrTooLittleSpaceQueuesNothing() throws Exception {
    post(download("ep1", "https://cdn.video-mirror.example/ep1.mp4", "第一集"));
    main.idleFor(Duration.ofMillis(250));
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
        .startsWith("第一集\n"));
    // Cancelling sends nothing; the same request posted again gets a new prompt.
    Fixtures.answer(AlertDialog.BUTTON_NEGATIVE);
    post(download("ep1", "https://cdn.video-mirror.example/ep1.mp4", "第一集"));
    main.idleFor(Duration.ofMillis(250));
    Fixtures.answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals("可用空间不足 250 MB，请先清理存储", ShadowToast.getTextOfLatestToast());
    assertEquals(List.of(), Fixtures.services());
    assertEquals(List.of(), page.replies);
  }

  @Test
  public void invalidRequestsToastWithoutAPrompt() throws Exception {
    // Plain http, loopback hosts by IP or by name, a missing id and a missing url are each refused
    // with a toast at once.
    String[] requests = {
      download("a", "http://cdn.video-mirror.example/a.mp4", "a"),
      download("a", "https://127.0.0.1/a.mp4", "a"),
      download("a", "https://localhost/a.mp4", "a"),
      "{\"action\":\"download\",\"url\":\"https://cdn.video-mirror.example/a.mp4\"}",
      "{\"action\":\"download\",\"id\":\"a\"}",
    };
    for (String request : requests) {
      ShadowToast.reset();
      post(request);
      assertEquals(request, INVALID, ShadowToast.getTextOfLatestToast());
    }
    // Even a full second later no dialog appears, so refused requests never start the prompt's
    // wait.
    main.idleFor(Duration.ofSeconds(1));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void snapshotAndScreenAnswerOnlyTheSitesMainFrame() throws Exception {
    // The activity registered its listener as CialloNative for the site's origin only.
    assertEquals("CialloNative", WebViewProvider.name);
    assertEquals(Set.of(SITE), WebViewProvider.origins);
    Fixtures.seed(activity, "ep1", Download.STATE_COMPLETED, 100, 5242880);
    Fixtures.seed(activity, "ep2", Download.STATE_QUEUED, 200, 0);
    String snapshot = "{\"action\":\"downloadSnapshot\"}";
    String screen = "{\"action\":\"downloads\"}";
    // A subframe of the site and the main frame of another origin get no reply and open nothing,
    // for both the snapshot and the downloads screen.
    page.post(web, SITE, false, snapshot);
    page.post(web, "https://elsewhere.example", true, snapshot);
    page.post(web, SITE, false, screen);
    page.post(web, "https://elsewhere.example", true, screen);
    assertEquals(List.of(), page.replies);
    assertNull(startedActivity());

    post(snapshot);
    assertEquals("downloadSnapshot", page.replies.get(0).getString("action"));
    JSONArray items = page.replies.get(0).getJSONArray("items");
    assertEquals(2, items.length());
    // Items come newest first: ep2, started at 200, before ep1 at 100. ep1 keeps its stored
    // metadata and gains id, status, bytes and percent.
    assertEquals("ep2", items.getJSONObject(0).getString("id"));
    JSONObject done = items.getJSONObject(1);
    assertEquals(1, done.getInt("version"));
    assertEquals("标题ep1", done.getString("title"));
    assertEquals("ep1", done.getString("id"));
    assertEquals("completed", done.getString("status"));
    assertEquals(5242880, done.getLong("bytes"));
    assertEquals(100.0, done.getDouble("percent"), 0);
    // The downloads action opens DownloadsActivity.
    post(screen);
    assertEquals(DownloadsActivity.class.getName(), startedActivity());
  }

  @Test
  public void pageActionsReachTheServiceAndReplyASnapshot() throws Exception {
    Fixtures.seed(activity, "ep1", Download.STATE_QUEUED, 100, 0);
    Fixtures.seed(activity, "ep2", Download.STATE_COMPLETED, 200, 1024);
    Fixtures.seed(activity, "ep3", Download.STATE_FAILED, 300, 0);
    // Pause sets stop reason 1 for the one id. Resume first resumes the whole manager and then
    // clears that id's stop reason to 0. Retry of a failed entry resumes and adds its request
    // again.
    post("pauseDownload", "ep1");
    assertEquals(List.of("SET_STOP_REASON ep1 1"), Fixtures.services());
    post("resumeDownload", "ep1");
    assertEquals(List.of("RESUME_DOWNLOADS", "SET_STOP_REASON ep1 0"), Fixtures.services());
    post("retryDownload", "ep3");
    assertEquals(List.of("RESUME_DOWNLOADS", "ADD_DOWNLOAD ep3"), Fixtures.services());
    // An artwork file is created so that removal can be seen to delete it.
    File artwork = DownloadLibrary.artworkFile(activity, "ep2");
    artwork.getParentFile().mkdirs();
    assertTrue(artwork.createNewFile());
    // Removal waits for the dialog: nothing is sent until confirmation, which then sends the
    // removal and deletes the artwork.
    post("removeDownload", "ep2");
    assertEquals(List.of(), Fixtures.services());
    Fixtures.answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals(List.of("REMOVE_DOWNLOAD ep2"), Fixtures.services());
    assertFalse(artwork.exists());
    // Playing a completed download opens OfflinePlayerActivity with the id extra.
    post("playDownload", "ep2");
    Intent play = shadowOf(activity).getNextStartedActivity();
    assertEquals(OfflinePlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals("ep2", play.getStringExtra("id"));
    // Six snapshot replies came back, each still listing all three seeded rows, because the
    // recorded service intents are not run here.
    assertEquals(6, page.replies.size());
    for (JSONObject reply : page.replies) {
      assertEquals(3, reply.getJSONArray("items").length());
    }
  }

  @Test
  public void badPageActionsToastAndReplyNothing() throws Exception {
    Fixtures.seed(activity, "ep1", Download.STATE_QUEUED, 100, 0);
    // An unknown id, an unknown action, and play for ep1, which is only queued, are all refused.
    String[][] actions = {{"pauseDownload", "missing"}, {"skipDownload", "ep1"},
        {"playDownload", "ep1"}};
    for (String[] action : actions) {
      ShadowToast.reset();
      post(action[0], action[1]);
      assertEquals(action[0], INVALID, ShadowToast.getTextOfLatestToast());
    }
    // Refusals reply nothing, send nothing to the service and open no activity.
    assertEquals(List.of(), page.replies);
    assertEquals(List.of(), Fixtures.services());
    assertNull(startedActivity());
  }
}
