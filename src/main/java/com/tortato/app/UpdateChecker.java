/*
 * Checks a remote JSON file for a newer build and, if the user agrees, downloads the APK with the
 * system DownloadManager and opens the installer. maybeCheck fetches the JSON on a background
 * thread, parse decides whether an update exists, and offer shows the prompt back on the main
 * thread. download enqueues the file into the app's external downloads folder and registers a
 * one-off receiver that calls install when that download succeeds. The "update" preferences hold
 * the time of the last check, which throttles automatic checks.
 */
package com.tortato.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 应用自更新：从 version.json 读版本信息，用系统 DownloadManager
 * 下载 APK 后弹安装。
 */
final class UpdateChecker {

    static final String VERSION_URL = "https://f.cdn.zhuolaoshi.cn/user/site00000/app/version.json";
    private static final long DAY = 24L * 3600 * 1000;

    static final class Info {
        final int versionCode;
        final String versionName, apkUrl, notes;

        Info(int vc, String vn, String url, String notes) {
            versionCode = vc;
            versionName = vn;
            apkUrl = url;
            this.notes = notes;
        }
    }

    private UpdateChecker() {}

    /* 解析版本 JSON；有新版且 apkUrl 为 https 时返回 Info，否则 null */
    static Info parse(String json, int currentCode) {
        try {
            JSONObject o = new JSONObject(json);
            // getInt throws if versionCode is missing or not numeric, which the catch turns into
            // null.
            int vc = o.getInt("versionCode");
            String url = o.optString("apkUrl", "");
            if (vc <= currentCode || !url.startsWith("https://")) return null;
            return new Info(vc, o.optString("versionName", ""), url, o.optString("notes", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /* manual 为 true 时不节流，且无新版或连不上时也有提示 */
    static void maybeCheck(Activity activity, boolean manual) {
        SharedPreferences sp = activity.getSharedPreferences("update", 0);
        long now = System.currentTimeMillis();
        // 自动检查每天最多一次
        if (!manual && now - sp.getLong("last", 0) < DAY) return;
        // The timestamp is saved before the network call, so an automatic check that fails still
        // blocks the next automatic one for a day.
        sp.edit().putLong("last", now).apply();
        Handler h = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The query value changes once per hour (milliseconds divided by 3,600,000), so cached
            // copies of the JSON are bypassed at most hourly.
            String json = fetch(VERSION_URL + "?t=" + (now / 3600000L));
            Info info = json == null ? null : parse(json, BuildConfig.VERSION_CODE);
            h.post(() -> {
                // The fetch can take up to two minute-long timeouts, and the activity may be
                // closing by then, so no dialog is shown on it.
                if (activity.isFinishing()) return;
                if (info != null) offer(activity, info);
                else if (manual)
                    BigDialog.show(activity,
                            json == null ? "暂时连不上" : "已经是最新版本",
                            json == null ? "请稍后再试。" : "当前版本 " + BuildConfig.VERSION_NAME,
                            new BigDialog.Btn("知道了", true, null));
            });
        }).start();
    }

    /** 简易 HTTP GET（最多读约 64KB），失败返回 null */
    static String fetch(String u) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(60_000);
            c.setReadTimeout(60_000);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0 && b.size() < 65536) b.write(buf, 0, n);
                return b.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static void offer(Activity activity, Info info) {
        BigDialog.show(activity,
                "有新版本，点这里更新",
                "新版本 " + info.versionName
                        + (info.notes.isEmpty() ? "" : "\n\n" + info.notes)
                        + "\n\n更新后，您的登录和设置都会保留。",
                new BigDialog.Btn("现在更新", true, () -> download(activity, info)),
                new BigDialog.Btn("以后再说", false, null));
    }

    /* 下载到应用专属外部目录，文件名带版本号 */
    static File apkFile(Context ctx, int vc) {
        // getExternalFilesDir can return null when storage is unavailable. In that case File
        // treats the name as a relative path.
        return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "tortato-" + vc + ".apk");
    }

    static void download(Activity activity, Info info) {
        File f = apkFile(activity, info.versionCode);
        // Clears any file left at this path by an earlier download of the same version, so the
        // destination starts empty.
        if (f.exists()) f.delete();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(info.apkUrl))
                .setTitle("示例应用 " + info.versionName)
                .setDescription("正在下载新版本")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationUri(Uri.fromFile(f)));
        Context app = activity.getApplicationContext();
        BroadcastReceiver rcv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // DOWNLOAD_COMPLETE is broadcast for every download, so any id other than this
                // request's is ignored.
                if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                try {
                    // Unregistering first makes the receiver handle only one matching broadcast.
                    // The catch covers a receiver that is already unregistered.
                    app.unregisterReceiver(this);
                } catch (Exception ignored) {
                }
                DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
                try (Cursor cur = dm.query(q)) {
                    // Install runs only when the download's status is STATUS_SUCCESSFUL. A failed
                    // or cancelled download ends here with no message.
                    if (cur != null && cur.moveToFirst()
                            && cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                            == DownloadManager.STATUS_SUCCESSFUL)
                        install(activity, f);
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 a receiver flag can be passed. Exported lets the system DownloadManager's
        // broadcast reach the receiver.
        if (Build.VERSION.SDK_INT >= 33)
            app.registerReceiver(rcv, filter, Context.RECEIVER_EXPORTED);
        else
            app.registerReceiver(rcv, filter);
        BigDialog.show(activity, "正在下载新版本",
                "下载完会自动打开安装界面，\n请点「安装」。",
                new BigDialog.Btn("好的", true, null));
    }

    static void install(Activity activity, File f) {
        // From API 26 the user must allow this app to install packages before the installer can be
        // launched.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            // 须用户先授权本应用"安装未知来源"：先告知，按钮跳到授权页
            BigDialog.show(activity, "还差一步",
                    "请在下一个画面打开「允许安装应用」（允许来自此来源），\n"
                            + "然后按返回键，再点「现在更新」。",
                    new BigDialog.Btn("去打开", true, () -> {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                        }
                    }));
            // Nothing is installed on this path. The user's next "现在更新" tap starts download again,
            // which deletes and re-downloads the file.
            return;
        }
        // The authority must match a FileProvider configured for the app, and that provider's
        // paths must cover the external downloads folder, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ShareImage.AUTHORITY_SUFFIX, f);
        // NEW_TASK lets the installer start as its own task. The read grant lets it open the
        // content URI without storage permission.
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(i);
        } catch (Exception ignored) {
        }
    }
}
