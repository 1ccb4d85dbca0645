/*
 * Checks MainActivity under Robolectric through the page's bridges: the asset page and its four
 * JavaScript interfaces, the periodic pushes of media, audio and hum state, picking and
 * controlling a media session, notification-listener access, system bar colours, saving MIDI to
 * Downloads, reading assets, and the Back key. Media sessions are faked with shadowed controllers
 * registered on the MediaSessionManager, and every result is read from the scripts Page records or
 * from the shadows.
 */
package com.velredor.grooved;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.provider.MediaStore;
import android.service.notification.NotificationListenerService;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTransportControls;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {

  /**
   * Builds a session under the given package at position 5000 and normal speed with the given
   * metadata, and registers its controller with the shadowed session manager so the app finds it
   * when it lists sessions.
   */
  private static MediaController session(String pkg, int state, MediaMetadata md) {
    Context app = RuntimeEnvironment.getApplication();
    MediaController c = new MediaSession(app, pkg).getController();
    shadowOf(c).setPackageName(pkg);
    shadowOf(c).setPlaybackState(new PlaybackState.Builder().setState(state, 5000, 1f).build());
    shadowOf(c).setMetadata(md);
    shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE))
        .addController(c);
    return c;
  }

  /**
   * The duration and the optional art are what the media push and cover tests read back.
   */
  private static MediaMetadata song(String title, Bitmap art) {
    return new MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist")
        .putString(MediaMetadata.METADATA_KEY_ALBUM, "Album")
        .putLong(MediaMetadata.METADATA_KEY_DURATION, 200000)
        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
        .build();
  }

  @Test
  public void launchLoadsThePageWithItsBridgesAndPushes() throws Exception {
    Activity a = Page.launch();
    assertTrue(a instanceof MainActivity);
    WebView web = Page.web(a);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    for (String b : new String[] {"AndroidMedia", "AndroidAudio", "AndroidHum", "AndroidFile"}) {
      assertNotNull(b, shadowOf(web).getJavascriptInterface(b));
    }
    // 1300 ms of looper time lets the first round of pushes reach the page.
    Page.idle(1300);
    assertNotNull(Page.last("__media"));
    assertNotNull(Page.last("__audioState"));
    assertNotNull(Page.last("__humState"));
    assertTrue((a.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    // Before the page sets them, both bars take this dark colour.
    assertEquals(0xFF15171B, a.getWindow().getStatusBarColor());
    assertEquals(0xFF15171B, a.getWindow().getNavigationBarColor());
  }

  @Test
  public void mediaPushSendsThePlayingSessionElseNoSession() throws Exception {
    Page.launch();
    Page.idle(1300);
    // With no session registered, the push reports ok false and the reason no-session.
    assertEquals("no-session", Page.last("__media").getString("reason"));
    assertFalse(Page.last("__media").getBoolean("ok"));

    session("com.paused", PlaybackState.STATE_PAUSED, song("Other", null));
    // The playing session is added second yet must be picked over the paused one.
    session("com.playing", PlaybackState.STATE_PLAYING, song("Song", null));
    Page.idle(1000);
    JSONObject m = Page.last("__media");
    assertTrue(m.getBoolean("ok"));
    assertEquals("Song", m.getString("title"));
    assertEquals("Artist", m.getString("artist"));
    assertEquals("Album", m.getString("album"));
    assertEquals("com.playing", m.getString("pkg"));
    assertTrue(m.getBoolean("playing"));
    assertEquals(5000, m.getInt("position"));
    assertEquals(200000, m.getInt("duration"));
  }

  @Test
  public void coverArtIsA168WideJpegReusedWhileSizeTitleAndAlbumStay() throws Exception {
    Page.launch();
    MediaController c = session("com.playing", PlaybackState.STATE_PLAYING,
        song("Song", Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)));
    Page.idle(1300);
    String art = Page.last("__media").getString("art");
    BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(Base64.decode(art, Base64.NO_WRAP)));
    assertEquals(168, jpeg.getWidth());
    // 640 by 360 scaled to 168 wide gives 168 × 360 / 640 = 94.5, asserted here as 95.
    assertEquals(95, jpeg.getHeight());

    // A red bitmap of the same size under the same title and album must give back the same encoded
    // art, so the earlier JPEG is reused rather than rebuilt.
    Bitmap other = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
    other.eraseColor(0xFFFF0000);
    shadowOf(c).setMetadata(song("Song", other));
    Page.idle(1000);
    assertEquals(art, Page.last("__media").getString("art"));
  }

  @Test
  public void transportReachesThePickedSession() throws Exception {
    Activity a = Page.launch();
    MediaController first = session("com.paused", PlaybackState.STATE_PAUSED, song("Other", null));
    MediaController c = session("com.playing", PlaybackState.STATE_PLAYING, song("Song", null));
    ShadowTransportControls tc = Shadow.extract(c.getTransportControls());
    String[] actions = {"play", "pause", "next", "prev", "toggle"};
    // Toggle on a playing session pauses it.
    long[] expected = {PlaybackState.ACTION_PLAY, PlaybackState.ACTION_PAUSE,
        PlaybackState.ACTION_SKIP_TO_NEXT, PlaybackState.ACTION_SKIP_TO_PREVIOUS,
        PlaybackState.ACTION_PAUSE};
    for (int i = 0; i < actions.length; i++) {
      // The position argument only matters for seek, so 0 is passed for the others.
      Page.call(a, "AndroidMedia", "control", actions[i], 0);
      assertEquals(actions[i], expected[i], tc.getLastPerformedAction());
    }
    Page.call(a, "AndroidMedia", "control", "seek", 61000);
    assertEquals(61000, tc.getSeekToPositionMs());

    // with none playing, the first session is picked, and toggle plays it
    shadowOf(c).setPlaybackState(
        new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
    // With the picked session now paused and none playing, toggle goes to the first registered
    // session and plays it.
    Page.call(a, "AndroidMedia", "control", "toggle", 0);
    ShadowTransportControls firstTc = Shadow.extract(first.getTransportControls());
    assertEquals(PlaybackState.ACTION_PLAY, firstTc.getLastPerformedAction());
  }

  @Test
  public void mediaAccessIsTheManifestsListenerAndItsSettings() throws Exception {
    Activity a = Page.launch();
    assertEquals(true, Page.call(a, "AndroidMedia", "hasAccess"));
    Page.call(a, "AndroidMedia", "openSettings");
    assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
        shadowOf(a).getNextStartedActivity().getAction());
    // The app's own package must declare exactly one notification listener, MediaListenerService,
    // guarded by the bind permission the system requires.
    List<ResolveInfo> listeners = a.getPackageManager().queryIntentServices(
        new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(a.getPackageName()), 0);
    assertEquals(1, listeners.size());
    assertEquals(MediaListenerService.class.getName(), listeners.get(0).serviceInfo.name);
    assertEquals(android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE,
        listeners.get(0).serviceInfo.permission);
  }

  @Test
  public void systemBarsFollowThePageAndABadColourChangesNothing() throws Exception {
    Activity a = Page.launch();
    // Arguments are the status bar colour, the navigation bar colour and whether light bar icons
    // are wanted.
    Page.call(a, "AndroidMedia", "setSystemBars", "#112233", "#445566", true);
    assertEquals(0xFF112233, a.getWindow().getStatusBarColor());
    assertEquals(0xFF445566, a.getWindow().getNavigationBarColor());
    WindowInsetsController c = a.getWindow().getDecorView().getWindowInsetsController();
    int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    assertEquals(light, c.getSystemBarsAppearance() & light);

    // One unreadable colour makes the whole call change nothing: neither the valid status colour
    // nor the false light flag is applied.
    Page.call(a, "AndroidMedia", "setSystemBars", "#000000", "not a colour", false);
    assertEquals(0xFF112233, a.getWindow().getStatusBarColor());
    assertEquals(0xFF445566, a.getWindow().getNavigationBarColor());
    assertEquals(light, c.getSystemBarsAppearance() & light);
  }

  @Test
  public void saveMidiWritesToDownloadsUnderACleanedName() throws Exception {
    Activity a = Page.launch();
    // Eight bytes, the start of a MIDI header, enough to check the round trip.
    byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6};
    // The space and the question mark must come out as underscores, giving my_song_.mid.
    String r = (String) Page.call(a, "AndroidFile", "saveMidi", "my song?.mid",
        Base64.encodeToString(midi, Base64.NO_WRAP));
    assertTrue(r, r.startsWith("ok:content://media/external/downloads/"));
    // The result is "ok:" followed by the content URI, so the first three characters are cut off.
    Uri uri = Uri.parse(r.substring(3));
    try (InputStream in = a.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(midi, in.readAllBytes());
    }
    try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertTrue(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
          .startsWith("my_song_.mid"));
      assertEquals("Download", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
      // IS_PENDING 0 means the entry was published after writing.
      assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
    }
    // Input that is not Base64 gives a result starting with err: instead.
    assertTrue(((String) Page.call(a, "AndroidFile", "saveMidi", "x.mid", "#not base64#"))
        .startsWith("err:"));
  }

  @Test
  public void readAssetGivesTheAssetInBase64OrEmpty() throws Exception {
    Activity a = Page.launch();
    assertEquals(
        Base64.encodeToString(Files.readAllBytes(Paths.get("src/main/assets/index.html")), Base64.NO_WRAP),
        Page.call(a, "AndroidFile", "readAsset", "index.html"));
    assertEquals("", Page.call(a, "AndroidFile", "readAsset", "missing.html"));
  }

  @Test
  public void backStepsThroughPageHistoryThenLeaves() throws Exception {
    Activity a = Page.launch();
    WebView web = Page.web(a);
    shadowOf(web).pushEntryToHistory("file:///android_asset/index.html");
    shadowOf(web).pushEntryToHistory("file:///android_asset/index.html#2");
    // The first Back, with history left, goes back in the WebView and keeps the activity; the
    // second finishes it.
    pressBack(a);
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(a.isFinishing());
    pressBack(a);
    assertTrue(a.isFinishing());
  }

  private static void pressBack(Activity a) {
    // Both down and up are sent, as a real key press does.
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }
}
