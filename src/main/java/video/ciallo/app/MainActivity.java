/*
 * Hosts the site in a WebView under a two-button bar, one button reloading the start page and one
 * opening DownloadsActivity. It keeps in-place navigation to the configured origin and one fixed
 * partner HTTPS host, and passes other http or https links to outside apps. Pages from that origin
 * post JSON messages through the CialloNative listener to open the downloads screen, read or
 * change the download library, or ask for a new media download. Download requests first gather in
 * pendingDownloads for one delayed confirmation dialog. Accepted jobs then move into the
 * preparations queue, where prepareNext runs them one at a time and each DownloadHelper callback
 * calls preparationFinished to start the next.
 */
package video.ciallo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request code for the file chooser; onActivityResult ignores results that carry any other
     * code.
     */
    private final int PICK_FILE = 31;
    private WebView web;
    private String origin;
    /**
     * Custom view currently laid over the window for fullscreen video; null means the page is
     * shown normally.
     */
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * File-chooser callback still waiting for an answer; it is answered with null before being
     * replaced, so the earlier request is not left hanging.
     */
    private ValueCallback<Uri[]> upload;
    private final Handler downloadHandler = new Handler(Looper.getMainLooper());
    /**
     * Download jobs waiting for the confirmation dialog; they are not yet queued for preparation.
     */
    private final ArrayList<Runnable> pendingDownloads = new ArrayList<>();
    /**
     * Confirmed jobs not yet started, run in arrival order.
     */
    private final ArrayDeque<Runnable> preparations = new ArrayDeque<>();
    /**
     * Title of the latest request, shown only when a batch holds a single request, which is then
     * that request.
     */
    private String pendingTitle;
    /**
     * True while one job's DownloadHelper preparation is in progress, so prepareNext starts at
     * most one job at a time.
     */
    private boolean preparingDownload;

    /**
     * Each job it starts must end in preparationFinished, or the flag stays set and the queue
     * stalls.
     */
    private void prepareNext() {
        if (preparingDownload || preparations.isEmpty()) {
            return;
        }
        // The flag is set before run(), so a job that re-enters prepareNext synchronously cannot
        // start a second one.
        preparingDownload = true;
        preparations.removeFirst().run();
    }

    /**
     * Called from both DownloadHelper outcomes, clearing the flag and then chaining the next
     * queued job.
     */
    private void preparationFinished() {
        preparingDownload = false;
        prepareNext();
    }

    // Requests arriving in quick succession are collected into a single confirmation dialog.
    private final Runnable downloadPrompt = () -> {
        // The delayed prompt can still fire after the activity starts finishing, or after
        // onDestroy has emptied the list.
        if (isFinishing() || isDestroyed() || pendingDownloads.isEmpty()) {
            return;
        }
        // Snapshot then clear, so requests arriving while the dialog is open start a new batch
        // instead of joining this one.
        ArrayList<Runnable> selected = new ArrayList<>(pendingDownloads);
        pendingDownloads.clear();
        // For example, three requests within the debounce window give a subject of three episodes
        // instead of a title.
        String subject = selected.size() == 1 ? pendingTitle : "共 " + selected.size() + " 集";
        new AlertDialog.Builder(this).setTitle("加入缓存队列？")
                .setMessage(subject + "\n仅缓存已获授权的内容，将占用本机存储。")
                .setNegativeButton("取消", null)
                .setPositiveButton("缓存", (dialog, which) -> {
                    // 250L << 20 is 250 × 1,048,576 = 262,144,000 bytes, checked when the user
                    // confirms; too little space drops the whole batch, since it has already left
                    // pendingDownloads.
                    if (Environment.getDataDirectory().getUsableSpace() < 250L << 20) {
                        Toast.makeText(this, "可用空间不足 250 MB，请先清理存储", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Appended after earlier batches; prepareNext does nothing if a job is already
                    // preparing.
                    preparations.addAll(selected);
                    prepareNext();
                }).show();
    };

    private void confirmDownload(String title, Runnable start) {
        // The cap counts waiting and queued jobs but not the one preparing; at 1000 the new
        // request is dropped with a toast.
        if (pendingDownloads.size() + preparations.size() >= 1000) {
            Toast.makeText(this, "待解析缓存任务过多", Toast.LENGTH_SHORT).show();
            return;
        }
        pendingTitle = title;
        pendingDownloads.add(start);
        // Removing and reposting pushes the prompt 250 ms past each new request, so a burst with
        // gaps under 250 ms yields one dialog.
        downloadHandler.removeCallbacks(downloadPrompt);
        downloadHandler.postDelayed(downloadPrompt, 250L);
    }

    /**
     * Exact string match on scheme plus authority, so the same host with a different port or with
     * user info does not match.
     */
    private boolean trusted(Uri uri) {
        return origin.equals(uri.getScheme() + "://" + uri.getAuthority());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Uri start = Uri.parse("https://video-home.example");
        // Origin is derived from the start URI so that the navigation check, the message listener
        // and the download check share one value.
        origin = start.getScheme() + "://" + start.getAuthority();
        // Finishes before any view is built when the start page is not HTTPS.
        if (!"https".equals(start.getScheme())) {
            Toast.makeText(this, "发布版本必须配置 HTTPS 站点", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout navigation = new LinearLayout(this);
        Button home = new Button(this);
        home.setText("CIALLO VIDEO");
        home.setOnClickListener(view -> web.loadUrl("https://video-home.example"));
        Button offline = new Button(this);
        offline.setText("我的下载");
        offline.setOnClickListener(view -> startActivity(new Intent(this, DownloadsActivity.class)));
        // 48 density-independent pixels in real pixels, e.g. 96 px at density 2.0; width 0 with
        // weight 1 splits the bar evenly.
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        navigation.addView(home, new LinearLayout.LayoutParams(0, height, 1));
        navigation.addView(offline, new LinearLayout.LayoutParams(0, height, 1));
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMediaPlaybackRequiresUserGesture(true);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are kept for the site; third-party cookies are refused for this
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                boolean partner = "https".equals(target.getScheme()) && "partner-host.example".equals(target.getHost());
                if (trusted(target) || partner) {
                    return false;
                }
                if ("https".equals(target.getScheme()) || "http".equals(target.getScheme())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the offline hint, so a failing image or script
                // stays silent.
                if (request.isForMainFrame()) {
                    Toast.makeText(MainActivity.this, "网络不可用，可通过顶部「我的下载」离线观看", Toast.LENGTH_LONG).show();
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is shown is declined at once through its
                // own callback.
                if (fullscreen != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreen = view;
                fullscreenCallback = callback;
                ((FrameLayout) getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                web.setVisibility(View.GONE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            @Override
            public void onHideCustomView() {
                // Ignores repeat hide calls once the view is already gone.
                if (fullscreen == null) {
                    return;
                }
                ((FrameLayout) getWindow().getDecorView()).removeView(fullscreen);
                fullscreen = null;
                web.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                fullscreenCallback.onCustomViewHidden();
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Cancels the previous chooser with null before taking the new callback.
                if (upload != null) {
                    upload.onReceiveValue(null);
                }
                upload = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType(String.join(",", params.getAcceptTypes()).contains("apk")
                        ? "application/vnd.android.package-archive" : "image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, PICK_FILE);
                return true;
            }
        });
        // Without WEB_MESSAGE_LISTENER support no bridge is added, and the page cannot reach any
        // native action.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "CialloNative",
                    Collections.singleton(origin), (view, message, source, mainFrame, reply) -> {
                        if (!mainFrame || !trusted(source)) {
                            return;
                        }
                        try {
                            JSONObject input = new JSONObject(message.getData());
                            String action = input.optString("action");
                            if ("downloads".equals(action)) {
                                startActivity(new Intent(this, DownloadsActivity.class));
                                return;
                            }
                            if ("downloadSnapshot".equals(action)) {
                                // The library snapshot goes back to the caller as a JSON string.
                                reply.postMessage(DownloadLibrary.snapshot(this).toString());
                                return;
                            }
                            // Any action ending in "Download", other than the plain request, is
                            // passed to DownloadLibrary.perform; the callback replies with a fresh
                            // snapshot and swallows reply errors.
                            if (action.endsWith("Download") && !"download".equals(action)) {
                                DownloadLibrary.perform(this, action, input.getString("id"), () -> {
                                    try {
                                        reply.postMessage(DownloadLibrary.snapshot(this).toString());
                                    } catch (Exception ignored) {
                                    }
                                });
                                return;
                            }
                            if (!"download".equals(action)) {
                                return;
                            }
                            // getString throws when "url" or "id" is missing, and the outer catch
                            // turns that into a toast.
                            String address = input.getString("url");
                            String id = input.getString("id");
                            // The title falls back to the id.
                            String title = input.optString("title", id);
                            Uri uri = Uri.parse(address);
                            String host = uri.getHost();
                            boolean sameSite = trusted(uri);
                            // Other hosts must be public HTTPS names, not localhost or IP literals.
                            boolean mirror = "https".equals(uri.getScheme()) && host != null
                                    && !host.equals("localhost") && !host.matches("[0-9.:]+")
                                    && !host.contains(":");
                            // A host of only digits and dots, such as an IPv4 literal, fails the
                            // mirror test, as does any host containing a colon; plain http is
                            // accepted only on the same origin.
                            if (!sameSite && !mirror) {
                                throw new Exception("不支持的媒体地址");
                            }
                            // Stored as the download request's data and read back later; version
                            // 1, with episodeId defaulting to the id.
                            JSONObject metadata = new JSONObject();
                            metadata.put("version", 1)
                                    .put("title", title)
                                    .put("cover", input.optString("cover", ""))
                                    .put("source", input.optString("source", ""))
                                    .put("episode", input.optString("episode", ""))
                                    .put("workId", input.optString("workId", ""))
                                    .put("episodeId", input.optString("episodeId", id));
                            // Nothing is fetched until the user confirms and this job reaches the
                            // front of the queue.
                            confirmDownload(title, () -> {
                                // DownloadHelper loads the media's manifest to build a
                                // DownloadRequest.
                                DownloadHelper helper = DownloadHelper.forMediaItem(this,
                                        MediaItem.fromUri(uri), new DefaultRenderersFactory(this),
                                        new DefaultHttpDataSource.Factory());
                                helper.prepare(new DownloadHelper.Callback() {
                                    @Override
                                    public void onPrepared(DownloadHelper prepared) {
                                        try {
                                            // The page-supplied id becomes the download id, and
                                            // the metadata is stored as UTF-8 JSON bytes.
                                            DownloadRequest request = prepared.getDownloadRequest(id,
                                                    metadata.toString().getBytes(StandardCharsets.UTF_8));
                                            // Hands the request to VideoDownloadService, started
                                            // in the foreground.
                                            DownloadService.sendAddDownload(MainActivity.this,
                                                    VideoDownloadService.class, request, true);
                                            DownloadLibrary.cacheArtwork(MainActivity.this, id,
                                                    metadata.optString("cover", ""));
                                            reply.postMessage(new JSONObject()
                                                    .put("action", "downloadResult")
                                                    .put("message", "已加入缓存队列").toString());
                                        } catch (Exception exception) {
                                            // Any failure while adding is reported back with its
                                            // exception message and an error flag.
                                            try {
                                                reply.postMessage(new JSONObject()
                                                        .put("action", "downloadResult")
                                                        .put("message", exception.getMessage())
                                                        .put("error", true).toString());
                                            } catch (Exception ignored) {
                                            }
                                        } finally {
                                            // Runs on success and on failure, so the helper is
                                            // always released and the queue moves on.
                                            prepared.release();
                                            preparationFinished();
                                        }
                                    }

                                    @Override
                                    public void onPrepareError(DownloadHelper prepared, IOException ignored) {
                                        // Release and advance come before the reply, so the queue
                                        // continues even if posting the reply fails.
                                        prepared.release();
                                        preparationFinished();
                                        try {
                                            reply.postMessage(new JSONObject()
                                                    .put("action", "downloadResult")
                                                    .put("message", "无法解析下载清单，请尝试其他线路")
                                                    .put("error", true).toString());
                                        } catch (Exception ignoredAgain) {
                                        }
                                    }
                                });
                            });
                        } catch (Exception exception) {
                            // Any parse or validation failure shows a toast; the page gets no
                            // reply.
                            Toast.makeText(this, "下载请求无效", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        page.addView(navigation);
        page.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(page);
        // On API 33 and later notifications need runtime permission, which the download progress
        // notification depends on; the result is not read.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        web.loadUrl("https://video-home.example");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_FILE || upload == null) return;
        // A successful pick with data gives a one-element array, and a cancel gives null.
        upload.onReceiveValue(result == RESULT_OK && data != null ? new Uri[]{data.getData()} : null);
        // Cleared so the next chooser does not see an answered callback.
        upload = null;
    }
    /**
     * Back leaves fullscreen first, doing the same steps as onHideCustomView, then walks WebView
     * history, and only then leaves the activity.
     */
    @Override public void onBackPressed() {
        if (fullscreen != null) {
            ((FrameLayout) getWindow().getDecorView()).removeView(fullscreen);
            fullscreen = null;
            web.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            fullscreenCallback.onCustomViewHidden();
        } else if (web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }
    @Override protected void onDestroy() {
        // Drops the pending prompt and every waiting or queued job before the WebView is
        // destroyed.
        downloadHandler.removeCallbacks(downloadPrompt);
        pendingDownloads.clear();
        preparations.clear();
        web.destroy();
        super.onDestroy();
    }
}
