/*
 * Reads and drives the offline video downloads kept by the shared media3 DownloadManager, and
 * turns them into titles, status strings, labels, JSON snapshots and size text for the screens.
 * metadata recovers per-download JSON from each request's data bytes, and title, snapshot and the
 * remove dialog build on it. items merges the persisted download index with the manager's
 * in-memory downloads. status folds media3 states into a few strings, and label and snapshot
 * depend on those strings. perform sends per-download commands to VideoDownloadService, and the
 * artwork helpers keep one downscaled PNG per download id under the app's files directory.
 */
package video.ciallo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadLibrary {
  private DownloadLibrary() {}

  /**
   * Decodes the request data as UTF-8 and returns the parsed object only when it carries "version"
   * 1. Any other payload is treated as a plain title: data "Episode 3" gives {"title":"Episode
   * 3"}, and empty data falls back to the request id. Each call builds a new object, so callers
   * such as snapshot can add keys to it without touching anything shared.
   */
  static JSONObject metadata(DownloadRequest request) {
    String value = new String(request.data, StandardCharsets.UTF_8);
    try {
      JSONObject item = new JSONObject(value);
      if (item.optInt("version") == 1) return item;
    } catch (Exception ignored) {}
    JSONObject item = new JSONObject();
    try {
      item.put("title", value.isEmpty() ? request.id : value);
    } catch (Exception ignored) {}
    return item;
  }

  static String title(Download download) {
    return metadata(download.request).optString("title", download.request.id);
  }

  /**
   * Index entries go in first and current downloads overwrite them by id, so live in-memory state
   * wins over the persisted row. The result is sorted newest first: start times 200 and 100 come
   * out as 200, 100.
   */
  static List<Download> items(Context context) throws Exception {
    DownloadManager manager = DownloadStore.manager(context);
    LinkedHashMap<String, Download> result = new LinkedHashMap<>();
    try (DownloadCursor cursor = manager.getDownloadIndex().getDownloads()) {
      while (cursor.moveToNext()) {
        Download item = cursor.getDownload();
        result.put(item.request.id, item);
      }
    }
    for (Download item : manager.getCurrentDownloads()) {
      result.put(item.request.id, item);
    }
    ArrayList<Download> items = new ArrayList<>(result.values());
    items.sort((left, right) -> Long.compare(right.startTimeMs, left.startTimeMs));
    return items;
  }

  static String status(Context context, Download download) {
    switch (download.state) {
      case Download.STATE_DOWNLOADING:
        return "downloading";
      case Download.STATE_COMPLETED:
        return "completed";
      case Download.STATE_FAILED:
        return "failed";
      case Download.STATE_REMOVING:
        return "removing";
      case Download.STATE_STOPPED:
        return "stopped";
      default:
        // Reached by the states without their own case, such as queued or restarting. When the
        // manager is paused as a whole, these report "stopped" rather than "queued".
        return DownloadStore.manager(context).getDownloadsPaused() ? "stopped" : "queued";
    }
  }

  /**
   * Any status without its own case, which is in practice "queued", falls through to the
   * waiting-for-network text.
   */
  static String label(Context context, Download download) {
    switch (status(context, download)) {
      case "downloading":
        return "正在缓存";
      case "completed":
        return "已缓存";
      case "failed":
        return "缓存失败";
      case "removing":
        return "正在删除";
      case "stopped":
        return "已暂停";
      default:
        return "等待网络 / 排队";
    }
  }

  /**
   * Produces {"action":"downloadSnapshot","items":[...]} in the same order as items. Each entry is
   * the request metadata plus id, status, downloaded bytes and percent, and the percent can be
   * negative when the total size is unknown.
   */
  static JSONObject snapshot(Context context) throws Exception {
    JSONArray array = new JSONArray();
    for (Download download : items(context)) {
      JSONObject item = metadata(download.request);
      item.put("id", download.request.id).put("status", status(context, download))
          .put("bytes", download.getBytesDownloaded())
          .put("percent", download.getPercentDownloaded());
      array.put(item);
    }
    return new JSONObject().put("action", "downloadSnapshot").put("items", array);
  }

  /**
   * The download is looked up in the persisted index only, so an id that exists just in memory is
   * rejected. refresh runs after every action that does not throw. For removal it runs right after
   * the dialog opens and again once deletion is confirmed.
   */
  static void perform(Activity activity, String action, String id, Runnable refresh)
      throws Exception {
    Download download = DownloadStore.manager(activity).getDownloadIndex().getDownload(id);
    if (download == null) throw new Exception("缓存任务不存在");
    switch (action) {
      case "pauseDownload":
        // A nonzero stop reason (1) halts only this download. The row buttons in DownloadsActivity
        // use the same value.
        DownloadService.sendSetStopReason(activity, VideoDownloadService.class, id, 1, true);
        break;
      case "resumeDownload":
        // Clears any manager-wide pause before clearing this item's stop reason, so the item can
        // actually restart.
        DownloadService.sendResumeDownloads(activity, VideoDownloadService.class, true);
        DownloadService.sendSetStopReason(
            activity, VideoDownloadService.class, id, Download.STOP_REASON_NONE, true);
        break;
      case "retryDownload":
        DownloadService.sendResumeDownloads(activity, VideoDownloadService.class, true);
        // Re-adds the stored request for the same id so the manager starts the download again.
        DownloadService.sendAddDownload(
            activity, VideoDownloadService.class, download.request, true);
        break;
      case "removeDownload":
        new AlertDialog.Builder(activity)
            .setTitle("删除缓存？")
            .setMessage(title(download))
            .setNegativeButton("取消", null)
            .setPositiveButton(
                "删除",
                (dialog, which) -> {
                  DownloadService.sendRemoveDownload(
                      activity, VideoDownloadService.class, id, true);
                  // The artwork file is derived from the id, so it is deleted together with the
                  // download.
                  artworkFile(activity, id).delete();
                  refresh.run();
                })
            .show();
        break;
      case "playDownload":
        if (download.state != Download.STATE_COMPLETED) {
          throw new Exception("这集尚未缓存完成");
        }
        activity.startActivity(
            new Intent(activity, OfflinePlayerActivity.class).putExtra("id", id));
        break;
      default:
        throw new Exception("操作无效");
    }
    refresh.run();
  }

  /**
   * Uses binary units with a root-locale decimal point: 1,572,864 bytes gives "1.5 MB" and
   * 3,221,225,472 gives "3.00 GB". Negative counts are clamped to "0.0 MB".
   */
  static String size(long bytes) {
    return bytes >= 1024L * 1024L * 1024L
        ? String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        : String.format(Locale.ROOT, "%.1f MB", Math.max(0, bytes) / (1024.0 * 1024.0));
  }

  /**
   * Names the file after the SHA-256 hex of the id, 64 lowercase characters, so any id maps to a
   * fixed, path-safe name inside offline-artwork. The same id always gives the same file.
   */
  static File artworkFile(Context context, String id) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder();
      for (byte value : bytes) name.append(String.format("%02x", value));
      return new File(new File(context.getFilesDir(), "offline-artwork"), name + ".png");
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Runs on its own thread with the application context, so it does not hold the caller. Every
   * failure is silently dropped, and the only result is whether the PNG file exists afterwards.
   */
  static void cacheArtwork(Context context, String id, String url) {
    Context app = context.getApplicationContext();
    new Thread(
            () -> {
              HttpURLConnection connection = null;
              try {
                Uri uri = Uri.parse(url);
                if (!"https".equals(uri.getScheme())) return;
                File file = artworkFile(app, id);
                // An existing file is kept as is, so artwork is fetched at most once per id while
                // the file remains.
                if (file.exists()) return;
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // With redirects off, any 3xx answer fails the 200 check below and nothing is
                // saved.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                byte[] bytes;
                try (InputStream input = connection.getInputStream()) {
                  // Reads one byte past the 2 MiB limit, so an oversized body shows up as
                  // 2,097,153 bytes and is discarded without reading further.
                  bytes = input.readNBytes((2 * 1024 * 1024) + 1);
                }
                if (bytes.length > 2 * 1024 * 1024) return;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // A bounds-only decode gives the image size without allocating pixels. Data that
                // is not an image leaves the dimensions at zero or below.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                int longest = Math.max(bounds.outWidth, bounds.outHeight);
                while (longest / options.inSampleSize > 512) options.inSampleSize *= 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap == null) return;
                file.getParentFile().mkdirs();
                try (FileOutputStream output = new FileOutputStream(file)) {
                  // PNG is lossless, so the quality argument has no effect. The bitmap is recycled
                  // even if writing fails.
                  bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                } finally {
                  bitmap.recycle();
                }
              } catch (Exception ignored) {
              } finally {
                if (connection != null) connection.disconnect();
              }
            },
            "cache-artwork")
        .start();
  }
}
