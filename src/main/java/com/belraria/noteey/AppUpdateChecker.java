/*
 * Checks an update server for a newer build of the running app, offers it in a dialog, downloads
 * the APK into app-private storage and hands it to the system installer. checkOnStartup fetches
 * the metadata on a single background executor, compares its versionCode with the installed one
 * and posts promptUpdate to the main thread. The Update button leads to startDownloadAndInstall,
 * which either sends the user to the unknown-sources settings page or downloads the file,
 * validates it and calls installApk. The pending URL, the version and a waiting-for-permission
 * flag are kept in SharedPreferences, so onActivityResume and tryAutoResumeDownload can continue
 * after the user returns from settings. Three static AtomicBoolean flags keep checks, downloads
 * and resumes from overlapping across all callers.
 */
package com.belraria.noteey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** 进入 App 后检查更新服务器（国内或境外）是否有新版，并支持下载安装 / 续传。 */
public final class AppUpdateChecker {

    private static final String TAG = "NoteeyUpdate";
    private static final String ROOT_CN = "https://updates-cn.example";
    private static final String ROOT_COM = "https://updates-global.example";
    private static final String META_NAME = "output-metadata.json";
    private static final String APK_DIR = "updates";
    private static final String APK_CACHE_NAME = "noteey-update.apk";
    /**
     * Minimum accepted APK size, 1 MiB (1048576 bytes); a downloaded file shorter than this is
     * treated as failed or truncated and is deleted.
     */
    private static final long MIN_APK_BYTES = 1024 * 1024;

    private static final String PREFS = "noteey_app_update_prefs";
    private static final String KEY_PENDING_APK_URL = "pending_apk_url";
    private static final String KEY_PENDING_VERSION_NAME = "pending_version_name";
    private static final String KEY_PENDING_VERSION_CODE = "pending_version_code";
    /**
     * True only after the user was sent to grant install permission, so the pending update should
     * continue on return; it is cleared as soon as a resume is taken.
     */
    private static final String KEY_WAITING_INSTALL_PERM = "waiting_install_perm";

    /**
     * Set while a metadata check runs; a second checkOnStartup during that time returns without
     * doing anything.
     */
    private static final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Set from the start of a download until the installer hand-off or the failure toast; every
     * exit path of startDownloadAndInstall resets it.
     */
    private static final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Lets only one resume (auto-download or re-prompt) start per return from settings; reset by
     * clearPending, on failures and after a download finishes.
     */
    private static final AtomicBoolean resumeHandled = new AtomicBoolean(false);
    /**
     * Single thread, so a metadata check and a download never run at the same time; tasks run in
     * the order they are submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppUpdateChecker() {}

    /** 在主界面可见后调用；静默检测，有新版再弹窗。 */
    public static void checkOnStartup(Activity activity) {
        if (isActivityDead(activity)) {
            return;
        }
        // 优先续传：授予安装权限返回后，不再弹升级框，直接下载
        if (tryAutoResumeDownload(activity)) {
            return;
        }
        // compareAndSet lets only the first caller through; the flag is released in the finally
        // block of the background task.
        if (!checking.compareAndSet(false, true)) {
            return;
        }
        // The region is resolved on the calling thread before the task starts; the CN region
        // selects ROOT_CN and any other value selects ROOT_COM.
        String region = AppRegion.resolveAndPersist(activity);
        boolean isCn = AppRegion.REGION_CN.equals(region);
        String root = isCn ? ROOT_CN : ROOT_COM;

        executor.execute(() -> {
            try {
                // Runs on the executor thread; a NameNotFoundException here lands in the catch and
                // is only logged.
                int localCode = getLocalVersionCode(activity);
                JSONObject meta = fetchJson(root + "/" + META_NAME);
                JSONObject element = firstElement(meta);
                if (element == null) {
                    Log.w(TAG, "output-metadata.json missing elements[0]");
                    return;
                }
                // A missing versionCode defaults to 0, which is never greater than an installed
                // code of 0 or more, so no prompt is shown.
                int remoteCode = element.optInt("versionCode", 0);
                String remoteName = element.optString("versionName", "");
                String outputFile = element.optString("outputFile", "");
                Log.i(TAG, "local=" + localCode + " remote=" + remoteCode
                        + " name=" + remoteName + " file=" + outputFile + " root=" + root);
                // Example: local 12 and remote 12 means no update; remote 13 with an empty
                // outputFile is also no update, and leftover pending data is removed.
                if (remoteCode <= localCode || outputFile.isEmpty()) {
                    // 不需要升级时，同步清理可能残留的 pending
                    clearPending(activity);
                    return;
                }
                // outputFile is resolved against the same root the metadata came from.
                String apkUrl = root + "/" + outputFile;
                // The dialog must be built on the main thread, hence the post; promptUpdate checks
                // the activity again because it may have died during the network call.
                mainHandler.post(() -> promptUpdate(activity, isCn, remoteName, remoteCode, apkUrl));
            } catch (Exception e) {
                Log.w(TAG, "check update failed", e);
            } finally {
                // Released even after an exception, so a later launch can check again.
                checking.set(false);
            }
        });
    }

    /** 从「未知来源安装」设置页返回时调用（onResume）。 */
    public static void onActivityResume(Activity activity) {
        if (isActivityDead(activity)) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        // Acts only after startDownloadAndInstall stored the flag as true when it sent the user to
        // settings.
        if (!prefs.getBoolean(KEY_WAITING_INSTALL_PERM, false)) {
            return;
        }
        String apkUrl = prefs.getString(KEY_PENDING_APK_URL, null);
        // A waiting flag with no URL cannot be resumed, so all pending keys are dropped.
        if (apkUrl == null || apkUrl.isEmpty()) {
            clearPending(activity);
            return;
        }
        // 已获得安装权限：直接继续下载安装
        if (tryAutoResumeDownload(activity)) {
            return;
        }
        // 仍无权限：重新弹出升级框，让用户再次选择
        if (!resumeHandled.compareAndSet(false, true)) {
            return;
        }
        boolean isCn = AppRegion.REGION_CN.equals(AppRegion.resolveAndPersist(activity));
        String versionName = prefs.getString(KEY_PENDING_VERSION_NAME, "");
        int versionCode = prefs.getInt(KEY_PENDING_VERSION_CODE, 0);
        // The flag is cleared before posting, so a repeated onResume finds no waiting state;
        // promptUpdate then rewrites pending with the flag false.
        prefs.edit().putBoolean(KEY_WAITING_INSTALL_PERM, false).apply();
        mainHandler.post(() -> {
            // Released on the main thread just before the re-prompt, so a later return from
            // settings can be handled again.
            resumeHandled.set(false);
            if (isActivityDead(activity)) {
                return;
            }
            promptUpdate(activity, isCn, versionName, versionCode, apkUrl);
        });
    }

    /**
     * 若处于「等待未知来源权限」且现在已允许 → 自动弹窗下载安装（不再带升级框）。
     *
     * @return true 表示已处理（用户已授权并触发下载，或正在进行中）
     */
    private static boolean tryAutoResumeDownload(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_WAITING_INSTALL_PERM, false)) {
            return false;
        }
        String apkUrl = prefs.getString(KEY_PENDING_APK_URL, null);
        if (apkUrl == null || apkUrl.isEmpty()) {
            clearPending(activity);
            return false;
        }
        // From API 26 install permission is granted per app; on older versions this check is
        // skipped and the resume goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            return false;
        }
        // If another caller already claimed the resume, this still reports it as handled, so the
        // caller neither prompts nor checks.
        if (!resumeHandled.compareAndSet(false, true)) {
            return true; // 已在处理
        }
        boolean isCn = AppRegion.REGION_CN.equals(AppRegion.resolveAndPersist(activity));
        String versionName = prefs.getString(KEY_PENDING_VERSION_NAME, "");
        int versionCode = prefs.getInt(KEY_PENDING_VERSION_CODE, 0);
        // Cleared before posting, so a repeated onResume sees no waiting state and does nothing.
        prefs.edit().putBoolean(KEY_WAITING_INSTALL_PERM, false).apply();
        Log.i(TAG, "resume after install permission, apkUrl=" + apkUrl);
        mainHandler.post(() -> {
            if (isActivityDead(activity)) {
                // Releases the claim when the activity died before the post ran, so later resumes
                // are not blocked.
                resumeHandled.set(false);
                return;
            }
            Toast.makeText(activity,
                    isCn ? "已获得安装权限，开始下载更新…" : "Install permission granted. Starting download…",
                    Toast.LENGTH_SHORT).show();
            // Skips the update dialog and goes straight to the download path, which checks
            // permission again.
            startDownloadAndInstall(activity, isCn, apkUrl, versionName, versionCode, true);
        });
        return true;
    }

    private static void savePending(Context context,
                                    String apkUrl,
                                    String versionName,
                                    int versionCode,
                                    boolean waitingInstallPerm) {
        // Overwrites all four pending keys in one apply; a null version name is stored as an empty
        // string, so later reads of it never return null.
        context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_APK_URL, apkUrl)
                .putString(KEY_PENDING_VERSION_NAME, versionName != null ? versionName : "")
                .putInt(KEY_PENDING_VERSION_CODE, versionCode)
                .putBoolean(KEY_WAITING_INSTALL_PERM, waitingInstallPerm)
                .apply();
    }

    /**
     * Removes every pending key and releases resumeHandled, so no later resume or auto-download
     * acts on this update.
     */
    private static void clearPending(Context context) {
        context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .edit()
                .remove(KEY_PENDING_APK_URL)
                .remove(KEY_PENDING_VERSION_NAME)
                .remove(KEY_PENDING_VERSION_CODE)
                .remove(KEY_WAITING_INSTALL_PERM)
                .apply();
        resumeHandled.set(false);
    }

    private static void promptUpdate(Activity activity,
                                     boolean isCn,
                                     String remoteVersionName,
                                     int remoteVersionCode,
                                     String apkUrl) {
        // The dialog may be shown after a background check finishes, so a finished activity is
        // skipped rather than used as a window.
        if (isActivityDead(activity)) {
            return;
        }
        // 每次弹窗前写入 pending，便于从未知来源页返回后续传
        savePending(activity, apkUrl, remoteVersionName, remoteVersionCode, false);

        String title = isCn ? "发现新版本" : "Update available";
        String msg = isCn
                ? ("新版本 " + remoteVersionName + " (" + remoteVersionCode + ") 可用，是否下载安装？")
                : ("Version " + remoteVersionName + " (" + remoteVersionCode + ") is available. Download and install?");
        String ok = isCn ? "更新" : "Update";
        String later = isCn ? "稍后" : "Later";

        // Both the Later button and a back-press cancel drop the pending data, so only Update
        // keeps it for the permission round trip.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(ok, (d, w) ->
                        startDownloadAndInstall(activity, isCn, apkUrl, remoteVersionName, remoteVersionCode, false))
                .setNegativeButton(later, (d, w) -> clearPending(activity))
                .setOnCancelListener(d -> clearPending(activity))
                .show();
    }

    /**
     * Main-thread entry for a download: it claims downloading, detours to the install-permission
     * page if needed, and otherwise shows a progress dialog and runs the download, the checks and
     * the installer hand-off on the executor.
     */
    private static void startDownloadAndInstall(Activity activity,
                                                boolean isCn,
                                                String apkUrl,
                                                String remoteVersionName,
                                                int remoteVersionCode,
                                                boolean resumedAfterPermission) {
        if (isActivityDead(activity)) {
            return;
        }
        // A second tap or resume while a download is running only shows a toast.
        if (!downloading.compareAndSet(false, true)) {
            Toast.makeText(activity,
                    isCn ? "正在下载中…" : "Download already in progress…",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 未授权：拦住下载，写入 pending，跳转设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            // Released at once because no download starts on this path; pending is saved with the
            // waiting flag true, so onActivityResume or checkOnStartup can resume after the user
            // returns.
            downloading.set(false);
            savePending(activity, apkUrl, remoteVersionName, remoteVersionCode, true);
            // Cleared so the next return from settings can claim the resume.
            resumeHandled.set(false);
            Toast.makeText(activity,
                    isCn
                            ? "请允许安装未知应用，返回后将自动继续更新"
                            : "Allow unknown apps — update will continue when you return",
                    Toast.LENGTH_LONG).show();
            // Opens the per-app unknown-sources page; if it cannot be launched the failure is only
            // logged and the pending state stays set.
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settings);
            } catch (Exception e) {
                Log.w(TAG, "open unknown app settings failed", e);
            }
            return;
        }

        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle(isCn ? "正在下载更新" : "Downloading update");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setProgress(0);
        progress.setIndeterminate(false);
        // Not cancelable, so the dialog closes only through safeDismiss once the download succeeds
        // or fails.
        progress.setCancelable(false);
        progress.setMessage(isCn ? "连接中…" : "Connecting…");
        progress.show();

        executor.execute(() -> {
            File apkFile = null;
            try {
                // Progress callbacks arrive on the executor thread and are posted to the main
                // thread, where the dialog is updated.
                apkFile = downloadApk(activity, apkUrl, (downloaded, total) ->
                        mainHandler.post(() -> updateProgressUi(progress, isCn, downloaded, total)));
                // A null, missing or short file, such as 500 KB against the 1 MiB minimum, becomes
                // an exception so the catch block deletes it and reports the failure.
                if (apkFile == null || !apkFile.exists() || apkFile.length() < MIN_APK_BYTES) {
                    long size = apkFile == null ? -1 : apkFile.length();
                    throw new IllegalStateException("apk too small or missing, size=" + size);
                }
                // 仅安装与本应用同包名的安装包，签名一致性由系统安装器校验
                PackageInfo archiveInfo = activity.getPackageManager()
                        .getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
                // The archive info is read from the downloaded file itself; a null result, meaning
                // it could not be parsed, aborts the same way as a different package name.
                if (archiveInfo == null || !activity.getPackageName().equals(archiveInfo.packageName)) {
                    throw new IllegalStateException("apk package mismatch");
                }
                Log.i(TAG, "download ok size=" + apkFile.length() + " path=" + apkFile.getAbsolutePath());
                // Effectively final copy so the posted lambda can capture the file.
                File finalApk = apkFile;
                mainHandler.post(() -> {
                    try {
                        if (progress.isShowing()) {
                            progress.setProgress(100);
                            progress.setMessage(isCn ? "下载完成，正在打开安装…" : "Done, opening installer…");
                        }
                    } catch (Exception ignored) {
                    }
                    // A 400 ms delay lets the 100% message be seen before the dialog is dismissed
                    // and the installer opens.
                    mainHandler.postDelayed(() -> {
                        safeDismiss(progress);
                        if (isActivityDead(activity)) {
                            // Once the activity is gone, only the application context can show the
                            // toast; the file stays on disk and pending is not cleared.
                            Toast.makeText(activity.getApplicationContext(),
                                    isCn ? "下载完成，请重新打开 App 安装更新" : "Download finished. Reopen the app to install.",
                                    Toast.LENGTH_LONG).show();
                            downloading.set(false);
                            return;
                        }
                        boolean started = installApk(activity, isCn, finalApk);
                        // 安装 intent 已交给系统后再清除 pending，失败时 pending 保留便于重试
                        if (started) {
                            clearPending(activity);
                            // 明确提示用户去系统安装页点「安装」
                            Toast.makeText(activity,
                                    isCn ? "请在系统安装界面确认更新" : "Confirm the update in the system installer",
                                    Toast.LENGTH_LONG).show();
                        }
                        // Both flags are released whether or not the installer started, so the
                        // user can tap Update again.
                        downloading.set(false);
                        resumeHandled.set(false);
                    }, 400);
                });
            } catch (Exception e) {
                Log.w(TAG, "download apk failed", e);
                // Partial or rejected files are removed so a later attempt starts from nothing.
                if (apkFile != null && apkFile.exists()) {
                    apkFile.delete();
                }
                mainHandler.post(() -> {
                    safeDismiss(progress);
                    if (!isActivityDead(activity)) {
                        Toast.makeText(activity,
                                (isCn ? "下载失败：" : "Download failed: ") + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                    downloading.set(false);
                    resumeHandled.set(false);
                });
            }
        });
    }

    private static void updateProgressUi(ProgressDialog progress, boolean isCn, long downloaded, long total) {
        try {
            if (progress == null || !progress.isShowing()) {
                return;
            }
            // With a known length the percentage is capped at 100; e.g. 3145728 of 12582912 bytes
            // gives 314572800 / 12582912 = 25.
            if (total > 0) {
                int pct = (int) Math.min(100, downloaded * 100 / total);
                progress.setIndeterminate(false);
                progress.setMax(100);
                progress.setProgress(pct);
                progress.setMessage(formatMb(downloaded) + " / " + formatMb(total) + "  (" + pct + "%)");
            } else {
                progress.setIndeterminate(true);
                progress.setMessage(isCn
                        ? ("已下载 " + formatMb(downloaded))
                        : ("Downloaded " + formatMb(downloaded)));
            }
        } catch (Exception ignored) {
        }
    }

    private static String formatMb(long bytes) {
        // Binary megabytes with one decimal and a fixed US locale, so the decimal mark is always a
        // dot; e.g. 1572864 bytes gives "1.5 MB".
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private static void safeDismiss(ProgressDialog progress) {
        try {
            // Checks isShowing and ignores exceptions, so both the success path and the failure
            // path can call it.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only when the install intent was started; every failure shows a toast and
     * returns false, so the caller keeps pending for a retry.
     */
    private static boolean installApk(Activity activity, boolean isCn, File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            Toast.makeText(activity, isCn ? "安装包不存在" : "APK file missing", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            // The authority must match a FileProvider declared with this suffix; getUriForFile
            // throws if the file lies outside its configured paths, which lands in the catch.
            String authority = activity.getPackageName() + ".fileprovider";
            Uri apkUri = FileProvider.getUriForFile(activity, authority, apkFile);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 显式授权所有可处理安装的组件（部分 ROM 需要）
            List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(
                    install, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : resInfo) {
                activity.grantUriPermission(
                        info.activityInfo.packageName,
                        apkUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // The grants run before this check; with no handler nothing is started and false is
            // returned.
            if (resInfo.isEmpty()) {
                Toast.makeText(activity,
                        isCn ? "没有可用的安装程序" : "No installer available",
                        Toast.LENGTH_LONG).show();
                return false;
            }

            activity.startActivity(install);
            Log.i(TAG, "install intent started, handlers=" + resInfo.size());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "install apk failed", e);
            Toast.makeText(activity,
                    (isCn ? "无法打开安装界面：" : "Unable to open installer: ") + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Null, finishing and destroyed all count as dead; callers check before any UI use because
     * background work may finish after the activity is gone.
     */
    private static boolean isActivityDead(Activity activity) {
        if (activity == null) {
            return true;
        }
        if (activity.isFinishing()) {
            return true;
        }
        if (activity.isDestroyed()) {
            return true;
        }
        return false;
    }

    private static int getLocalVersionCode(Activity activity) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // From API 28 the long version code is read and cast to int, which keeps only its low 32
        // bits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) pInfo.getLongVersionCode();
        }
        // Older devices expose only the int field.
        return pInfo.versionCode;
    }

    /**
     * Returns the first entry of the elements array, or null when the root, the array or the entry
     * is missing; checkOnStartup treats null as no usable metadata.
     */
    private static JSONObject firstElement(JSONObject root) {
        if (root == null) {
            return null;
        }
        JSONArray elements = root.optJSONArray("elements");
        if (elements == null || elements.length() == 0) {
            return null;
        }
        return elements.optJSONObject(0);
    }

    private static JSONObject fetchJson(String urlString) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // Error responses are read through getErrorStream so the exception message can include
            // the server's body; a null stream reads as empty.
            InputStream stream = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String body = readFully(stream);
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code + " body=" + body);
            }
            // Invalid JSON throws JSONException, which checkOnStartup catches and logs.
            return new JSONObject(body);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Receives a total of 0 or -1 when the server sends no content length.
     */
    private interface ProgressCallback {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /** 下载 APK 到应用私有目录，返回下载好的文件。 */
    private static File downloadApk(Activity activity,
                                    String urlString,
                                    ProgressCallback callback) throws Exception {
        // The file is written to an updates folder under the app's internal files directory, which
        // the FileProvider in installApk must be able to serve.
        File dir = new File(activity.getFilesDir(), APK_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create updates dir");
        }
        File out = new File(dir, APK_CACHE_NAME);
        // 每次重新下载前清理旧包，避免残留截断文件
        if (out.exists()) {
            // Even if this delete fails, opening the FileOutputStream below truncates the file.
            out.delete();
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(120000);
            conn.setRequestMethod("GET");
            // HttpURLConnection does not follow redirects that switch protocol, such as http to
            // https; those arrive as a 3xx code and fail the check below.
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code + " downloading " + urlString);
            }
            // getContentLengthLong exists from API 24; both methods return -1 when the length is
            // unknown.
            long total = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? conn.getContentLengthLong()
                    : conn.getContentLength();
            long downloaded = 0;
            long lastReport = 0;
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) >= 0) {
                    fos.write(buf, 0, read);
                    downloaded += read;
                    // Reports every 256 KiB (262144 bytes) and when the count reaches total; e.g.
                    // a 1 MiB file reports at 256, 512, 768 and 1024 KiB.
                    if (callback != null && (downloaded - lastReport >= (256 * 1024) || downloaded == total)) {
                        lastReport = downloaded;
                        callback.onProgress(downloaded, total);
                    }
                }
                fos.flush();
            }
            if (callback != null) {
                // A final report always fires; with an unknown length the byte count stands in for
                // total, so a nonzero download shows 100%.
                callback.onProgress(downloaded, total > 0 ? total : downloaded);
            }
            // Size and package checks happen in the caller; here only a 2xx response is required,
            // and its body is copied to the end of the stream.
            return out;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readFully(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped when joining, which leaves JSON parsing and the error
                // text readable.
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
