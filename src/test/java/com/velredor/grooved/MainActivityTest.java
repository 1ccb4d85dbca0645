package com.velredor.grooved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {

  @Test
  public void launchLoadsThePageWithItsBridgesAndPushes() throws Exception {
    Activity a = Page.launch();
    assertTrue(a instanceof MainActivity);
    WebView web = Page.web(a);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    for (String b : new String[] {"AndroidMedia", "AndroidAudio", "AndroidHum", "AndroidFile"}) {
      assertNotNull(b, shadowOf(web).getJavascriptInterface(b));
    }
    Page.idle(1300);
    assertEquals("no-session", Page.last("__media").getString("reason"));
    assertEquals(false, Page.last("__audioState").getBoolean("on"));
    assertEquals(false, Page.last("__humState").getBoolean("recording"));
    assertTrue((a.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(0xFF15171B, a.getWindow().getStatusBarColor());
    assertEquals(0xFF15171B, a.getWindow().getNavigationBarColor());
  }
}
