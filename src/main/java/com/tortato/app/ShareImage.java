/*
 * Turns a share-card image source into bytes, then hands them to the system gallery or the share
 * sheet. isAllowedSrc vets each source first. A data URL then goes through
 * dataUrlExceedsPriorLimits and decodeDataUrl, and an https URL goes through fetchHttps. Both
 * paths end with the same magic-byte and pixel-size checks before a Payload is built.
 * saveToGallery and shareViaChooser take a Payload and report through Result instead of throwing,
 * so callers read ok and message rather than catching exceptions. No state is kept; every member
 * is static and works only on its arguments.
 */
package com.tortato.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * 原生下载/保存/分享分享卡图片：下载、落地相册，或经 FileProvider 交给系统分享。
 */
final class ShareImage {

    /** 单张分享卡图片字节上限 */
    static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;
    /** 分享卡图片单边像素上限（宽或高超出即判超限） */
    static final int MAX_EDGE_PX = 8192;
    /** dataUrl 字符串长度上限（约为 MAX_IMAGE_BYTES 的 base64 长度，另留前缀余量）。在切片前截断超大字符串。 */
    static final int MAX_DATA_URL_CHARS = 11184936;
    /** HTTPS 下载最大跳转次数 */
    static final int MAX_REDIRECTS = 5;
    /** FileProvider authority 后缀（拼 packageName + 该后缀；要求 manifest authorities 含该值） */
    static final String AUTHORITY_SUFFIX = ".files";

    /** 图片字节、mime 与文件名 */
    static final class Payload {
        /**
         * Raw encoded image bytes. saveToGallery and shareViaChooser use mime as the MediaStore or
         * ACTION_SEND type, and they pass filename through sanitizeName before it becomes a file
         * or display name.
         */
        final byte[] bytes;
        final String mime;
        final String filename;

        Payload(byte[] bytes, String mime, String filename) {
            this.bytes = bytes;
            this.mime = mime;
            this.filename = filename;
        }
    }

    /** 统一结果（save / share 共享） */
    static final class Result {
        /**
         * message is user-facing text on both success and failure; uri points at the saved or
         * shared content.
         */
        final boolean ok;
        final String message;
        final Uri uri;

        Result(boolean ok, String message, Uri uri) {
            this.ok = ok;
            this.message = message;
            this.uri = uri;
        }

        static Result ok(String msg, Uri uri) { return new Result(true, msg, uri); }
        /**
         * A failed result always carries a null uri, so callers must check ok before using uri.
         */
        static Result fail(String msg) { return new Result(false, msg, null); }
    }

    private ShareImage() {}

    /** 来源白名单 —— 完整 data 图片 / 本站 https（www / m / 根域）/ 固定 CDN 分享卡前缀；禁止 blob。 */
    static boolean isAllowedSrc(String src) {
        // Null is rejected outright; other input is trimmed before any prefix test.
        if (src == null) return false;
        String s = src.trim();
        // png/jpeg/jpg/webp 的 data URL 需含 base64, 才放行
        if (s.startsWith("data:image/png") || s.startsWith("data:image/jpeg")
                || s.startsWith("data:image/jpg") || s.startsWith("data:image/webp")) {
            // Only png/jpeg/jpg/webp data URLs get here, and each must contain a base64 marker;
            // for example "data:image/png,abc" is refused. Other data URLs such as
            // data:image/svg+xml fall through and fail the https test below.
            return s.indexOf("base64,") > 0;
        }
        // blob: 等一律拒
        if (s.startsWith("blob:")) return false;
        // Any other scheme, plain http included, is refused.
        if (!s.startsWith("https://")) return false;
        Uri uri;
        try {
            uri = Uri.parse(s);
        } catch (Exception e) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) return false;
        // Host matching ignores case, so "M.CHAPEL.EXAMPLE" matches like the lower-case form.
        String h = host.toLowerCase(Locale.ROOT);
        // Any path is allowed on the three site hosts.
        if (h.equals("www.chapel.example") || h.equals("m.chapel.example")
                || h.equals("chapel.example")) return true;
        // On the CDN host, only paths under the one fixed prefix are accepted, and that prefix
        // match is case-sensitive.
        if (h.equals("f.cdn.zhuolaoshi.cn")) {
            String path = uri.getPath();
            return path != null && path.startsWith("/user/site00000/");
        }
        return false;
    }

    /** 按 src 推断 mime（取不到真实 Content-Type 时作兜底） */
    static String mimeOf(String src, String fallback) {
        // Guesses from a data URL prefix or a trailing file extension. A URL ending in "a.jpg?x=1"
        // matches neither and gets the fallback, which itself defaults to image/png when null.
        if (src == null) return fallback == null ? "image/png" : fallback;
        String low = src.toLowerCase(Locale.ROOT);
        if (low.startsWith("data:image/jpeg") || low.startsWith("data:image/jpg")
                || low.endsWith(".jpg") || low.endsWith(".jpeg")) return "image/jpeg";
        if (low.startsWith("data:image/webp") || low.endsWith(".webp")) return "image/webp";
        if (low.startsWith("data:image/png") || low.endsWith(".png")) return "image/png";
        return fallback == null ? "image/png" : fallback;
    }

    /** dataUrl 字符串长度 / base64 推算字节数是否超出上限（不 decode）。空串视为超限。 */
    static boolean dataUrlExceedsPriorLimits(String dataUrl) {
        // An empty string counts as over the limit, so callers treat it as unusable.
        if (dataUrl == null || dataUrl.isEmpty()) return true;
        if (dataUrl.length() > MAX_DATA_URL_CHARS) return true;
        int idx = dataUrl.indexOf("base64,");
        // Without a base64 marker this check passes; decodeDataUrl rejects such input later.
        if (idx < 0) return false;
        int payloadLen = dataUrl.length() - (idx + "base64,".length());
        if (payloadLen > MAX_DATA_URL_CHARS) return true;
        // base64 粗算解码字节数
        long approxBytes = (payloadLen * 3L) / 4L;
        return approxBytes > MAX_IMAGE_BYTES;
    }

    /** 把 data:image/*;base64 解成字节（长度 + mime + 解码后大小上限校验，命中即 null 不落地）。 */
    static Payload decodeDataUrl(String dataUrl) {
        if (dataUrl == null) return null;
        if (dataUrl.length() > MAX_DATA_URL_CHARS) return null;
        int comma = dataUrl.indexOf("base64,");
        if (comma < 0) return null;

        String meta = dataUrl.substring(0, comma);
        // Only the image/ prefix is checked here; the stored mime comes from mimeOf, which labels
        // types it doesn't know, such as gif, as image/png.
        if (!meta.startsWith("data:image/")) return null;

        String payload = dataUrl.substring(comma + "base64,".length());
        if (payload.length() > MAX_DATA_URL_CHARS) return null;
        try {
            byte[] bytes = Base64.decode(payload, Base64.DEFAULT);
            // Fewer than 32 bytes is refused before the cheaper magic check and the bounds decode.
            if (bytes == null || bytes.length < 32) return null;
            if (bytes.length > MAX_IMAGE_BYTES) return null;
            // Magic bytes are checked before withinSizeLimits, so BitmapFactory only sees data
            // that starts like PNG, JPEG or WEBP.
            if (!looksLikeImage(bytes)) return null;
            if (!withinSizeLimits(bytes)) return null;

            String mime = mimeOf(dataUrl, "image/png");
            String name = defaultName(mime);

            return new Payload(bytes, mime, name);
        } catch (OutOfMemoryError | Exception e) {
            return null;
        }
    }

    /** 解成字节后尺寸上限（边界 MAX_EDGE_PX）。 */
    static boolean withinSizeLimits(byte[] bytes) {
        // Rechecks the byte cap because it is also called on downloaded bytes.
        if (bytes == null || bytes.length > MAX_IMAGE_BYTES) return false;
        try {
            int[] wh = sizeOf(bytes);
            int w = wh[0];
            int h = wh[1];
            // sizeOf reports -1 when BitmapFactory cannot read bounds, and w > 0 filters that out.
            // Example: 8192x100 passes, 8193x1 fails.
            return w > 0 && h > 0 && w <= MAX_EDGE_PX && h <= MAX_EDGE_PX;
        } catch (OutOfMemoryError e) {
            return false;
        }
    }

    /** 二进制 magic 前缀校验（PNG / JPEG / WEBP），非图直接拒，避免拿网页回包当图片。 */
    static boolean looksLikeImage(byte[] b) {
        // Eight bytes is the minimum for the PNG and JPEG tests; WEBP also needs bytes 8 to 11,
        // hence its own length check.
        if (b == null || b.length < 8) return false;
        // PNG: 89 50 4E 47
        if ((b[0] & 0xFF) == 0x89 && b[1] == 0x50 && b[2] == 0x4E && b[3] == 0x47) return true;
        // JPEG: FF D8
        if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return true;
        // WEBP: RIFF 0-3 + WEBP 8-11
        if (b.length >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return true;
        return false;
    }

    /** 按 mime 生成默认文件名（带时间戳）。 */
    static String defaultName(String mime) {
        // Any mime other than jpeg or webp gets a png extension. The millisecond timestamp makes
        // names repeat when two calls fall in the same millisecond.
        String ext = "image/jpeg".equals(mime) ? "jpg" : "image/webp".equals(mime) ? "webp" : "png";
        return "晨光分享卡-" + System.currentTimeMillis() + "." + ext;
    }

    /** 原生 HTTPS 下载图片字节（GET）。仅走白名单 https，不发 Referer/Authorization/Cookie。 */
    static Payload fetchHttps(String url) throws Exception {
        // Starts the redirect count at zero.
        return fetchHttps(url, 0);
    }

    static Payload fetchHttps(String url, int redirects) throws Exception {
        // The count rises once per hop: the first request plus up to five redirects can run, and a
        // sixth redirect throws.
        if (redirects > MAX_REDIRECTS) throw new IllegalStateException("分享卡图片跳转次数过多，已停止");
        if (!isAllowedSrc(url)) throw new IllegalArgumentException("该图片地址不在本站或晨光分享卡范围内，未下载");
        if (!url.startsWith("https://")) throw new IllegalArgumentException("该图片地址不在本站或晨光分享卡范围内，未下载");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are followed by hand, so each Location is checked against the allow-list
        // before it is requested.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Accept", "image/*,*/*;q=0.8");
        // 刻意不发 Referer / Authorization / Cookie
        int code = conn.getResponseCode();
        if (code >= 300 && code < 400) {
            String loc = conn.getHeaderField("Location");
            conn.disconnect();
            if (loc == null) throw new IllegalStateException("分享卡图片跳转无效");
            String next;
            // A relative Location such as "/x.png" is resolved against the current URL.
            try { next = new URL(new URL(url), loc).toString(); }
            catch (Exception e) { throw new IllegalStateException("分享卡图片跳转无效"); }
            if (!isAllowedSrc(next)) throw new IllegalStateException("分享卡图片跳转到了未允许的地址，已停止");
            // The recursive call checks the limit and the allow-list again for the new URL.
            return fetchHttps(next, redirects + 1);
        }
        if (code != 200) {
            conn.disconnect();
            throw new IllegalStateException("分享卡图片下载失败（" + code + "）");
        }
        // Parameters are dropped, e.g. "image/png; charset=x" becomes "image/png"; a non-image
        // type falls back to a guess from the URL, defaulting to jpeg.
        String contentType = conn.getContentType();
        if (contentType != null) {
            int semi = contentType.indexOf(';');
            if (semi > 0) contentType = contentType.substring(0, semi).trim();
        }
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) contentType = mimeOf(url, "image/jpeg");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            // The running total is checked before each write, so the read stops once the body
            // passes 8 MiB instead of buffering it all.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_IMAGE_BYTES) throw new IllegalStateException("分享卡图片过大，已取消");
                bos.write(buf, 0, n);
            }
        } finally {
            // Disconnects even when the size check throws mid-read.
            conn.disconnect();
        }
        byte[] bytes = bos.toByteArray();
        // A 200 reply with an HTML body fails the magic check here.
        if (!looksLikeImage(bytes) || !withinSizeLimits(bytes)) {
            throw new IllegalStateException("下载的内容不是可用的分享卡图片");
        }
        // The file name follows the resolved content type.
        return new Payload(bytes, contentType, defaultName(contentType));
    }

    /** 保存到系统相册。 */
    static Result saveToGallery(Context ctx, Payload p) {
        if (p == null || p.bytes == null || p.bytes.length == 0) return Result.fail("没有可保存的分享卡图片");
        // A caller-supplied name is sanitized; a blank or null one is replaced by a fresh
        // timestamped name.
        String displayName = (p.filename != null && !p.filename.trim().isEmpty())
            ? sanitizeName(p.filename) : defaultName(p.mime);
        String mime = p.mime != null ? p.mime : "image/png";

        // On Android 10 and later, MediaStore writes under Pictures/礼拜堂 and needs no storage
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/礼拜堂");
            // While IS_PENDING is 1, other apps cannot see the half-written item; it is cleared
            // only after the bytes are fully written.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            ContentResolver resolver = ctx.getContentResolver();
            Uri uri = null;
            try {
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return Result.fail("无法写入相册，请检查系统存储权限");
                try (OutputStream os = resolver.openOutputStream(uri)) {
                    if (os == null) throw new IllegalStateException("open");
                    os.write(p.bytes);
                }
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return Result.ok("分享卡已保存到相册（图片/礼拜堂）", uri);
            } catch (Exception e) {
                // Removes the pending row on any failure so no empty entry stays behind; errors
                // from the delete are ignored.
                try { if (uri != null) resolver.delete(uri, null, null); } catch (Exception ignored) {}
                return Result.fail("保存失败：" + safeMsg(e));
            }
        }

        // Android 9 及更早：需要存储权限，直接写公共图片目录
        try {
            // The permission is checked only when ctx is an Activity; other contexts go straight
            // to the write and any failure is caught below.
            if (ctx instanceof Activity
                && ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return Result.fail("需要存储权限才能保存到相册。请到系统设置允许后重试。");
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File dest = new File(dir, "礼拜堂");
            if (!dest.exists() && !dest.mkdirs()) return Result.fail("无法创建相册文件夹");
            File file = new File(dest, displayName);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(p.bytes);
            }
            // The media-scan broadcast lets the gallery index a file written straight to disk.
            Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scan.setData(Uri.fromFile(file));
            ctx.sendBroadcast(scan);
            return Result.ok("分享卡已保存到相册（图片/礼拜堂）", Uri.fromFile(file));
        } catch (Exception e) {
            return Result.fail("保存失败：" + safeMsg(e));
        }
    }

    /**
     * 发到系统分享：图片（及可选标题、文字）。**不**静默改为只发文字。
     * 图片不可用时失败提示，不 fallback 到文字。
     */
    static Result shareViaChooser(Activity activity, Payload p, String subject, String text) {
        // An empty payload fails instead of sending text only.
        if (p == null || p.bytes == null || p.bytes.length == 0) return Result.fail("没有可分享的分享卡图片（未改为只发文字）");
        String mime = p.mime != null ? p.mime : "image/png";
        String name = (p.filename != null && !p.filename.trim().isEmpty())
            ? sanitizeName(p.filename) : defaultName(mime);
        try {
            // Files go to the share subfolder of the cache; a second share with the same name
            // overwrites the earlier file.
            File dir = new File(activity.getCacheDir(), "share");
            if (!dir.exists() && !dir.mkdirs()) return Result.fail("无法准备分享文件");
            File file = new File(dir, name);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(p.bytes);
            }
            // The authority is the package name plus ".files" and must match a manifest provider;
            // otherwise getUriForFile throws and the generic handler reports it.
            Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + AUTHORITY_SUFFIX, file);

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            if (subject != null && !subject.isEmpty()) {
                send.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (text != null && !text.isEmpty()) {
                send.putExtra(Intent.EXTRA_TEXT, text);
            }
            // Together with the ClipData below, this flag lets the app chosen in the chooser read
            // the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            send.setClipData(ClipData.newUri(activity.getContentResolver(), "share-card", uri));

            // 另把 uri 的读权限逐个授予候选 app
            PackageManager pm = activity.getPackageManager();
            // Read access is also granted to every package that can handle the intent, as a second
            // route to the same permission.
            List<ResolveInfo> apps =
                pm.queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY);
            if (apps != null) {
                for (ResolveInfo ri : apps) {
                    if (ri.activityInfo == null) continue;
                    activity.grantUriPermission(ri.activityInfo.packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            activity.startActivity(Intent.createChooser(send, "用图片分享"));
            return Result.ok("已打开系统分享（含分享卡图片）", uri);
        } catch (ActivityNotFoundException e) {
            // Reached when no app can take the chooser intent.
            return Result.fail("没有能接收图片的分享应用。未改为只发文字。");
        } catch (Exception e) {
            return Result.fail("无法发起带图分享：" + safeMsg(e) + "。未改为只发文字。");
        }
    }

    /** 解出来的图片大小（bounds only）。 */
    static int[] sizeOf(byte[] bytes) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds only: no pixel memory is allocated, and outWidth and outHeight stay -1 when the
        // bytes cannot be read.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        return new int[] { o.outWidth, o.outHeight };
    }

    /** 校验能解码出有效宽高（只读 bounds）。 */
    static boolean canDecode(byte[] bytes) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        return o.outWidth > 0 && o.outHeight > 0;
    }

    static String sanitizeName(String name) {
        // Slashes, backslashes and colons become underscores and runs of whitespace collapse to
        // one space. Example: "a/b:\tc.png" becomes "a_b_ c.png".
        String clean = name.replace('\\', '_').replace('/', '_').replace(':', '_')
            .replaceAll("[\\s]+", " ").trim();
        if (clean.isEmpty()) return defaultName("image/png");
        // Cutting to 80 chars can remove the extension of a long name.
        if (clean.length() > 80) return clean.substring(0, 80);
        return clean;
    }

    static String safeMsg(Exception e) {
        String m = e.getMessage();
        // Falls back to the exception class name so the user always sees some reason.
        return (m == null || m.trim().isEmpty()) ? e.getClass().getSimpleName() : m;
    }
}
