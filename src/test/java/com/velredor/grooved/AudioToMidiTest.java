/*
 * Tests the Audio to MIDI path under Robolectric: the page's AndroidAudio bridge asks for the
 * microphone permission, then for capture consent, then starts AudioCaptureService, which posts
 * band levels to an HTTP receiver. A JDK HttpServer on a free loopback port plays that receiver,
 * recording every posted body and answering with whatever status the test has set. Host.tone feeds
 * all audio reads a 100 Hz sine, and the page's state is read back from the scripts Page records.
 * AudioCaptureService keeps running, levels and lastError in static fields that outlive a test.
 */
package com.velredor.grooved;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.class, Host.AudioPolicies.class})
public class AudioToMidiTest {

  // The server's handler thread appends while the test thread polls in await, so the list must
  // tolerate concurrent access.
  private final List<String> received = new CopyOnWriteArrayList<>();
  // Read by the handler on every request, so setting it mid-test changes the answer to each later
  // post.
  private int status = 200;
  private HttpServer receiver;
  private Activity activity;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port, which host() reads back.
    receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    receiver.createContext("/api/groove/send", ex -> {
      received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      ex.sendResponseHeaders(status, -1);
      ex.close();
    });
    receiver.start();
    // Cleared before each test so a message left by an earlier one cannot satisfy the startsWith
    // waits.
    AudioCaptureService.lastError = "";
    Host.tone(100, 44100);
    activity = Page.launch();
  }

  @After
  public void tearDown() {
    receiver.stop(0);
  }

  private String host() {
    return "http://127.0.0.1:" + receiver.getAddress().getPort();
  }

  /** The page's Start through the mic grant and the consent, to the service that it starts. */
  private ServiceController<AudioCaptureService> start(String host) throws Exception {
    // Granted up front so Start skips the permission request and goes straight to the consent
    // screen.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Page.call(activity, "AndroidAudio", "start", host);
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(41, consent.requestCode);
    shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Host.consent());
    // Robolectric only records a started service, so it is built from that intent and given create
    // and a start command with start id 1 for onStartCommand to run.
    Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    return Robolectric.buildService(AudioCaptureService.class, service).create().startCommand(0, 1);
  }

  private void stop(ServiceController<AudioCaptureService> service) throws Exception {
    // Stop reaches the service as another start intent, delivered here with start id 2.
    Page.call(activity, "AndroidAudio", "stop");
    service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
        .startCommand(0, 2);
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls every 20 ms and fails with "timed out" once 10 seconds have passed.
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  private void assertPageError(String error) throws Exception {
    // Advances the main looper so the page's periodic state push runs before the last __audioState
    // is read.
    Page.idle(600);
    assertEquals(error, Page.last("__audioState").getString("error"));
  }

  @Test
  public void startSendsFourBandLevelsToTheReceiverUntilStopped() throws Exception {
    ServiceController<AudioCaptureService> service = start(host());
    await(() -> received.size() >= 3);
    assertTrue(AudioCaptureService.running);
    // The third body is checked: its first line, controller 20, must carry a value from 90 to 129,
    // and the other three controllers any number.
    assertTrue(received.get(2), received.get(2).matches(
        "\\{\"lines\":\\[\"G1 CC 1 20 (9\\d|1[0-2]\\d)\",\"G1 CC 1 21 \\d+\","
            + "\"G1 CC 1 22 \\d+\",\"G1 CC 1 23 \\d+\"]}"));
    Page.idle(600);
    assertTrue(Page.last("__audioState").getBoolean("on"));
    stop(service);
    assertFalse(AudioCaptureService.running);
    assertArrayEquals(new int[] {0, 0, 0, 0}, AudioCaptureService.levels);
    assertEquals("", AudioCaptureService.lastError);
  }

  @Test
  public void refusalsAndFailuresLeaveTheirMessage() throws Exception {
    // mic permission refused
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    Page.call(activity, "AndroidAudio", "start", host());
    // The permission request goes out with code 42, which the denial below answers.
    assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(42, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertPageError("需要「录音」权限才能捕获播放声音");

    // capture consent refused
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Page.call(activity, "AndroidAudio", "start", host());
    // Cancelling with no data stands for the user refusing the consent screen.
    shadowOf(activity).receiveResult(
        shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertPageError("没有授权屏幕/音频捕获");

    // receiver answering an HTTP error
    status = 500;
    ServiceController<AudioCaptureService> service = start(host());
    await(() -> AudioCaptureService.lastError.startsWith("Mac"));
    assertPageError("Mac 端返回 500");
    stop(service);

    // receiver unreachable
    int closed;
    // Binding port 0 and closing it at once yields a port that is most likely unused, so posts to
    // it fail to connect.
    try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
    service = start("http://127.0.0.1:" + closed);
    await(() -> AudioCaptureService.lastError.startsWith("连不上 Mac："));
    stop(service);
  }
}
