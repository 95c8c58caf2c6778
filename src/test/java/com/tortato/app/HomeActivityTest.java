/*
 * Tests the home screen. They check that the launcher intent resolves to HomeActivity and check
 * the version line text. They check that each section button opens its URL in WebActivity and that
 * the two offline buttons open the catalog in read or listen mode. They also check that the login
 * button's label follows the cookie-based login check.
 */
package com.tortato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTest {

    private HomeActivity home() {
        // Resolves the manifest's launcher entry, so the test fails if HomeActivity stops being
        // the launch target.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("com.tortato.app");
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        return start(HomeActivity.class, launch);
    }

    @Test
    public void launcherIntentOpensHomeWithVersionLine() {
        HomeActivity home = home();
        assertEquals("当前版本 1.14.16 · 检查新版本",
                ((TextView) home.findViewById(R.id.btn_update)).getText().toString());
    }

    @Test
    public void sectionButtonsOpenTheirPagesInWebActivity() {
        HomeActivity home = home();
        // Pairs each button label with the URL WebActivity must load.
        String[][] buttons = {
            {"探索新教会", "https://m.chapel.example/explore/"},
            {"著作汉译", "https://m.chapel.example/swedenborg/aritcle341.html"},
            {"解经讲道", "https://m.chapel.example/sermons/"},
            {"教会生活", "https://m.chapel.example/churchlife/"},
            {"解经书籍", "https://m.chapel.example/jiejingshuji/"},
            {"瑞读圣经", "https://f.cdn.zhuolaoshi.cn/user/site00000/app/rui-bible/"},
            {"瑞学助手", "https://m.chapel.example/?nclive=1"},
        };
        for (String[] b : buttons) {
            // Host.tap returns whether a view with that label was found.
            assertTrue(b[0], Host.tap(home.getWindow().getDecorView(), b[0]));
            WebActivity web = startNext(home, WebActivity.class);
            assertEquals(b[0], b[1], page(web).getLastLoadedUrl());
        }
    }

    @Test
    public void offlineButtonsOpenTheCatalogToReadOrListen() {
        HomeActivity home = home();
        Host.tap(home.getWindow().getDecorView(), "离线阅读");
        // Each started intent is read right after its tap, since getNextStartedActivity removes it
        // from the queue.
        Intent read = shadowOf(home).getNextStartedActivity();
        Host.tap(home.getWindow().getDecorView(), "离线收听");
        Intent listen = shadowOf(home).getNextStartedActivity();
        assertEquals(OfflineCatalogActivity.class.getName(), read.getComponent().getClassName());
        // The opposite defaults make a missing extra fail the check.
        assertEquals(false, read.getBooleanExtra(OfflineCatalogActivity.EXTRA_LISTEN, true));
        assertEquals(true, listen.getBooleanExtra(OfflineCatalogActivity.EXTRA_LISTEN, false));
    }

    @Test
    public void loginButtonFollowsTheCheckedLoginState() {
        TextView login = home().findViewById(R.id.btn_login);
        // The login state is checked asynchronously, so the label is polled until it settles.
        assertTrue(Host.await(() -> "登录 / 注册".contentEquals(login.getText())));

        // With a member cookie set for the site, the next home screen counts as logged in.
        CookieManager.getInstance().setCookie("https://m.chapel.example", "member=1");
        HomeActivity home = home();
        TextView loggedIn = home.findViewById(R.id.btn_login);
        assertTrue(Host.await(() -> "会员中心（已登录）".contentEquals(loggedIn.getText())));
        assertEquals("您已登录，可以使用朗读功能",
                ((TextView) home.findViewById(R.id.login_state)).getText().toString());
        loggedIn.performClick();
        // When logged in, the button opens the member center page.
        assertEquals("https://m.chapel.example/m/",
                shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }
}
