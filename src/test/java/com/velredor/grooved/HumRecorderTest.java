/*
 * Drives the hum recorder through the page's AndroidHum bridge under Robolectric, with Host.tone
 * standing in for a voice, and reads notes and errors back from the __humState pushes that Page
 * records. HumRecorder keeps its notes in static state, so setUp clears them before each launch.
 */
package com.velredor.grooved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class HumRecorderTest {

  private Activity activity;

  @Before
  public void setUp() throws Exception {
    HumRecorder.clear();
    activity = Page.launch();
  }

  /** Hums for a second through the page's Start and Stop; returns the notes the page gets. */
  private JSONArray hum(double hz) throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    Host.tone(hz, 22050);
    Page.call(activity, "AndroidHum", "start");
    assertTrue(HumRecorder.recording);
    // One second of tone; the sleep after Stop gives the reader thread time to finish before the
    // looper pushes the state.
    Thread.sleep(1000);
    Page.call(activity, "AndroidHum", "stop");
    Thread.sleep(200);
    Page.idle(400);
    return Page.last("__humState").getJSONArray("notes");
  }

  @Test
  public void aSungToneBecomesANoteOfItsPitchUntilCleared() throws Exception {
    JSONArray notes = hum(220);
    assertEquals(1, notes.length());
    // 220 Hz is one octave below 440 Hz, which is MIDI 69, so 69 minus 12 gives 57.
    assertEquals(57, notes.getJSONObject(0).getInt("midi"));
    assertTrue(notes.getJSONObject(0).getLong("dur") > 500);
    Page.call(activity, "AndroidHum", "clear");
    Page.idle(400);
    assertEquals(0, Page.last("__humState").getJSONArray("notes").length());

    // Stop and start again at once: one thread reads the microphone.
    Page.call(activity, "AndroidHum", "start");
    Page.call(activity, "AndroidHum", "stop");
    Page.call(activity, "AndroidHum", "start");
    Thread.sleep(300);
    // The reader is found by its thread name; a second one would mean Stop then Start left the
    // first one running.
    long readers = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().equals("grooved-hum")).count();
    Page.call(activity, "AndroidHum", "stop");
    assertEquals(1, readers);
  }

  @Test
  public void silenceGivesNoNoteAndNoMicPermissionAsksForIt() throws Exception {
    // A zero pitch makes every sample zero, which must give no note.
    assertEquals(0, hum(0).length());

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    Page.call(activity, "AndroidHum", "start");
    int req = shadowOf(activity).getLastRequestedPermission().requestCode;
    Page.idle(400);
    assertEquals("先允许「录音」再点一次", Page.last("__humState").getString("error"));
    assertEquals(false, Page.last("__humState").getBoolean("recording"));

    // Neither answer to the hum's mic prompt opens the capture consent or touches Audio to MIDI.
    String[] mic = {Manifest.permission.RECORD_AUDIO};
    AudioCaptureService.lastError = "";
    // Drains activities started earlier so the check below sees only what the grant starts.
    while (shadowOf(activity).getNextStartedActivityForResult() != null) {}
    activity.onRequestPermissionsResult(req, mic, new int[] {PackageManager.PERMISSION_GRANTED});
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    activity.onRequestPermissionsResult(req, mic, new int[] {PackageManager.PERMISSION_DENIED});
    // The denial must not set the Audio to MIDI error either.
    assertEquals("", AudioCaptureService.lastError);
  }
}
