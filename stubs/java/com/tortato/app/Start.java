package com.tortato.app;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app as its host would, under Robolectric, through the launcher intent
 * that the manifest declares, and prints what the screen shows and any dialog that opens. It plays
 * the host's part only: the site stand-in (SiteStub), a network connection (Robolectric's
 * default) and a Chinese TTS voice. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        SiteStub.install();
        Host.chineseVoice();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tortato.app");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        Host.await(() -> Host.dialog() != null);
        System.out.println("== 屏幕 ==\n" + Host.texts(home.getWindow().getDecorView()));
        if (Host.dialog() != null) System.out.println("== 对话框 ==\n" + Host.dialogTexts());
        assertNotNull(home.findViewById(R.id.btn_update));
    }
}
