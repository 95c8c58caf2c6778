/*
 * Tests the update flow from HomeActivity: opening the screen runs an automatic check that offers
 * a newer version, the version button repeats the check on demand, accepting queues the APK with
 * DownloadManager, and a downloaded file is opened by the package installer through the
 * FileProvider. parse decides from the served JSON whether there is an update at all, and the
 * automatic check runs at most once a day.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest extends AppTest {

    @Test
    public void versionButtonOffersTheNewerVersionAndDownloadsIt() {
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        // Opening the home screen starts the automatic check, which finds a newer version.
        assertTrue(Host.await(() -> Host.dialogTexts().contains("新版本 1.15.0"))); // automatic check
        Host.tap(Host.dialog(), "以后再说");

        Host.tap(home.getWindow().getDecorView(), "当前版本 1.14.16 · 检查新版本");
        // The manual check shows the same offer together with its release notes.
        assertTrue(Host.await(() -> Host.dialogTexts().contains("离线书库新增文章")));
        Host.tap(Host.dialog(), "现在更新");
        DownloadManager dm = app().getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The download URL is built from the new version code, 32.
        assertEquals("https://f.cdn.zhuolaoshi.cn/user/site00000/app/tortato-32.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertTrue(Host.dialogTexts().contains("正在下载新版本"));
    }

    @Test
    public void automaticCheckRunsOnceADay() {
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        assertTrue(Host.await(() -> Host.dialog() != null));
        Host.tap(Host.dialog(), "以后再说");
        // A second automatic check on the same day shows nothing; this await is expected to time
        // out and only gives the check time to run.
        UpdateChecker.maybeCheck(home, false);
        Host.await(() -> false == Host.dialogTexts().isEmpty());
        assertEquals("", Host.dialogTexts());
    }

    @Test
    public void downloadedApkOpensTheInstallerThroughTheFileProvider() {
        HomeActivity home = start(HomeActivity.class, new Intent(app(), HomeActivity.class));
        // Install permission is granted first so that install goes straight to the installer
        // Intent checked below.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = UpdateChecker.apkFile(home, 32);
        UpdateChecker.install(home, apk);
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The APK in the download folder is exposed through the app's FileProvider under
        // download/, named after its version code.
        assertEquals("content://com.tortato.app.files/download/tortato-32.apk", i.getData().toString());
    }

    @Test
    public void parseTakesOnlyANewerVersionWithAnHttpsApk() {
        // An update needs a versionCode above the installed one (31 here) and an https apkUrl; an
        // equal code, plain http, a missing code or text that is not JSON all give null.
        assertEquals("1.15.0", UpdateChecker.parse(
                "{\"versionCode\":32,\"versionName\":\"1.15.0\",\"apkUrl\":\"https://x/a.apk\"}", 31).versionName);
        assertNull(UpdateChecker.parse("{\"versionCode\":31,\"apkUrl\":\"https://x/a.apk\"}", 31));
        assertNull(UpdateChecker.parse("{\"versionCode\":32,\"apkUrl\":\"http://x/a.apk\"}", 31));
        assertNull(UpdateChecker.parse("{\"versionName\":\"2\"}", 31));
        assertNull(UpdateChecker.parse("not json", 31));
    }
}
