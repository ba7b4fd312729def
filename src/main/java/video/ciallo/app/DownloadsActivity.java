/*
 * Shows the offline downloads as a list that is rebuilt from scratch in code. The list refreshes
 * every 1.8 s while the screen is in the foreground and again on each tab switch. render splits
 * the items from DownloadLibrary into a completed tab and an everything-else tab, counts both, and
 * adds a row for each item in the selected tab. Each row shows the cached artwork, the title, a
 * status label with size, a progress bar and buttons chosen by the download state. Buttons send
 * commands straight to VideoDownloadService, and their effects show up on the next refresh.
 */
package video.ciallo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadService;

import java.io.File;
import java.util.List;

public final class DownloadsActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LinearLayout root;
  private LinearLayout list;
  private LinearLayout tabs;
  /**
   * Redraws and then schedules itself again, which keeps the loop running until its callbacks are
   * removed.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() { render(); handler.postDelayed(this, 1800); }
  };
  /**
   * Only "completed" is tested when filtering, so any other value shows the unfinished downloads.
   */
  private String selected = "active";

  /**
   * Converts dp to pixels rounded to the nearest whole: 18 dp at density 2.75 is 49.5 + 0.5, which
   * gives 50 px.
   */
  private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
  private GradientDrawable shape(int color, int radius) {
    GradientDrawable item = new GradientDrawable(); item.setColor(color); item.setCornerRadius(dp(radius)); return item;
  }
  private TextView text(String value, int size, int color, boolean bold) {
    TextView item = new TextView(this); item.setText(value); item.setTextSize(size);
    item.setTextColor(color); if (bold) item.setTypeface(null, android.graphics.Typeface.BOLD); return item;
  }
  private Button button(String value, Runnable click) {
    Button item = new Button(this); item.setText(value); item.setOnClickListener(v -> click.run()); return item;
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(Color.rgb(246, 247, 249));
    getWindow().setNavigationBarColor(Color.rgb(246, 247, 249));
    ScrollView scroll = new ScrollView(this); root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(18), dp(15), dp(18), dp(25)); root.setBackgroundColor(Color.rgb(246, 247, 249));
    scroll.addView(root); setContentView(scroll);
  }
  /**
   * Removing pending ticks first means a resume never leaves two loops running. onPause stops the
   * loop.
   */
  @Override protected void onResume() { super.onResume(); handler.removeCallbacks(tick); render(); handler.postDelayed(tick, 1800); }
  @Override protected void onPause() { handler.removeCallbacks(tick); super.onPause(); }

  private void render() {
    // Every pass discards all child views and rebuilds them, so no row state carries over between
    // refreshes.
    if (root == null) return; root.removeAllViews();
    LinearLayout header = new LinearLayout(this); header.setGravity(android.view.Gravity.CENTER_VERTICAL); header.setOrientation(LinearLayout.HORIZONTAL);
    header.addView(text("我的缓存", 24, Color.rgb(25, 29, 36), true), new LinearLayout.LayoutParams(0, dp(52), 1));
    // This button only lifts a manager-wide pause. It does not touch the stop reasons of
    // individual downloads.
    header.addView(button("下载管理", () -> DownloadService.sendResumeDownloads(this, VideoDownloadService.class, true))); root.addView(header);
    List<Download> items;
    try {
      items = DownloadLibrary.items(this);
    } catch (Exception error) { root.addView(text("无法读取本地缓存", 14, Color.DKGRAY, false)); return; }
    int active = 0, done = 0;
    // Counts completed items against everything else, so failed, stopped and queued downloads all
    // go to the active tab.
    for (Download item : items) if ("completed".equals(DownloadLibrary.status(this, item))) done++; else active++;
    tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL); tabs.setPadding(0, dp(12), 0, dp(12));
    Button activeTab = button("正在缓存  " + active, () -> { selected = "active"; render(); });
    Button doneTab = button("已缓存  " + done, () -> { selected = "completed"; render(); });
    activeTab.setTextColor(selected.equals("active") ? Color.rgb(22, 102, 225) : Color.DKGRAY);
    doneTab.setTextColor(selected.equals("completed") ? Color.rgb(22, 102, 225) : Color.DKGRAY);
    tabs.addView(activeTab, new LinearLayout.LayoutParams(0, dp(48), 1));
    tabs.addView(doneTab, new LinearLayout.LayoutParams(0, dp(48), 1)); root.addView(tabs);
    boolean any = false;
    for (Download item : items) {
      // An item is shown only when whether it is completed matches whether the completed tab is
      // selected.
      if ("completed".equals(DownloadLibrary.status(this, item)) != selected.equals("completed")) continue;
      any = true; root.addView(row(item));
    }
    if (!any) {
      TextView empty = text(selected.equals("completed") ? "还没有已缓存的剧集" : "当前没有进行中的缓存", 15, Color.rgb(82, 88, 98), true);
      empty.setGravity(android.view.Gravity.CENTER); empty.setPadding(dp(15), dp(44), dp(15), dp(10)); root.addView(empty);
      TextView hint = text("在播放页点击「下载本集」，把喜欢的故事带在身边。", 12, Color.GRAY, false);
      hint.setGravity(android.view.Gravity.CENTER); root.addView(hint);
    }
  }

  private View row(Download item) {
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(dp(12), dp(12), dp(12), dp(12));
    row.setBackground(shape(Color.WHITE, 10));
    LinearLayout.LayoutParams outer = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); outer.bottomMargin = dp(10); row.setLayoutParams(outer);
    ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(shape(Color.rgb(234, 236, 240), 7)); image.setClipToOutline(true);
    // Artwork is decoded from disk on every redraw. A missing or broken file leaves the grey
    // placeholder background.
    try { File art = DownloadLibrary.artworkFile(this, item.request.id); if (art.isFile()) image.setImageBitmap(BitmapFactory.decodeFile(art.getAbsolutePath())); } catch (Exception ignored) {}
    row.addView(image, new LinearLayout.LayoutParams(dp(74), dp(108)));
    LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(12), 0, 0, 0); body.setGravity(android.view.Gravity.CENTER_VERTICAL);
    row.addView(body, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView titleView = text(DownloadLibrary.title(item), 14, Color.rgb(26, 30, 36), true);
    titleView.setMaxLines(2); titleView.setEllipsize(TextUtils.TruncateAt.END); body.addView(titleView);
    TextView meta = text(DownloadLibrary.label(this, item) + "  ·  " + DownloadLibrary.size(item.getBytesDownloaded()), 11, Color.rgb(100, 106, 116), false);
    LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); metaParams.topMargin = dp(8); body.addView(meta, metaParams);
    ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000);
    // A maximum of 1000 gives 0.1% steps: 37.46% becomes 374.6, which rounds to 375. An unknown
    // percent, which is negative, shows as 0.
    float percent = item.getPercentDownloaded(); progress.setProgress(Math.max(0, Math.min(1000, Math.round((percent < 0 ? 0 : percent) * 10))));
    progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(38, 112, 234)));
    progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(227, 231, 237)));
    progress.setVisibility(item.state == Download.STATE_COMPLETED ? View.GONE : View.VISIBLE);
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(4)); progressParams.topMargin = dp(8); body.addView(progress, progressParams);
    LinearLayout actions = new LinearLayout(this); actions.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL); actions.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); actionParams.topMargin = dp(5); body.addView(actions, actionParams);
    // Completed items can be played. Failed items re-add their request. Running or queued items
    // get pause, which sets stop reason 1, while the manager is not paused as a whole. Anything
    // else gets resume, which clears both the global pause and this item's stop reason.
    if (item.state == Download.STATE_COMPLETED) actions.addView(button("离线播放", () -> startActivity(new Intent(this, OfflinePlayerActivity.class).putExtra("id", item.request.id))));
    else if (item.state == Download.STATE_FAILED) actions.addView(button("重试", () -> DownloadService.sendAddDownload(this, VideoDownloadService.class, item.request, true)));
    else if (item.state != Download.STATE_STOPPED && !DownloadStore.manager(this).getDownloadsPaused()) actions.addView(button("暂停", () -> DownloadService.sendSetStopReason(this, VideoDownloadService.class, item.request.id, Download.STOP_REASON_NONE + 1, true)));
    else actions.addView(button("继续", () -> { DownloadService.sendResumeDownloads(this, VideoDownloadService.class, true); DownloadService.sendSetStopReason(this, VideoDownloadService.class, item.request.id, Download.STOP_REASON_NONE, true); }));
    // After confirmation this removes the download and its artwork. No redraw is triggered here,
    // so the row disappears on the next tick.
    actions.addView(button(item.state == Download.STATE_COMPLETED ? "删除缓存" : "取消", () -> new AlertDialog.Builder(this).setMessage("删除本集及缓存文件？").setNegativeButton("取消", null).setPositiveButton("删除", (d, w) -> { DownloadService.sendRemoveDownload(this, VideoDownloadService.class, item.request.id, true); DownloadLibrary.artworkFile(this, item.request.id).delete(); }).show()));
    return row;
  }
}
