/*
 * Supplies what the emulated system cannot for these tests: a consent result whose token the app
 * can unwrap locally, an audio service that accepts every playback-capture policy, and one endless
 * sine shared by all audio reads.
 */
package com.velredor.grooved;

import android.content.Intent;
import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;

/** The system's parts that Robolectric leaves to the test: capture consent, audio policy, sound. */
final class Host {

  private Host() {}

  /** The consent screen's answer: the system's projection token under its extra. */
  static Intent consent() {
    Binder token = new Binder();
    // The proxy answers asBinder with the token, boolean methods with true, int methods with 0 and
    // everything else with null.
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
        IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
        (p, m, args) -> m.getName().equals("asBinder") ? token
            : m.getReturnType() == boolean.class ? Boolean.TRUE
            : m.getReturnType() == int.class ? 0 : null);
    // With the proxy attached under its descriptor, the token's local-interface lookup returns the
    // proxy, so the app gets it without a remote call.
    token.attachInterface(projection, "android.media.projection.IMediaProjection");
    Bundle extras = new Bundle();
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    return new Intent().putExtras(extras);
  }

  /** The audio service's side of playback capture: every policy registers. */
  @Implements(AudioManager.class)
  public static class AudioPolicies extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
      // Giving the policy a registration marks it registered, and SUCCESS lets capture proceed.
      policy.setRegistration("host");
      return AudioManager.SUCCESS;
    }
  }

  /** Feeds every AudioRecord a sine of the given pitch, in real time. */
  static void tone(double hz, int sampleRate) {
    // One shared counter keeps the sine's phase continuous across reads and across every
    // AudioRecord.
    long[] at = {0};
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
        for (int i = 0; i < size; i++) {
          buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * at[0]++ / sampleRate));
        }
        // Sleeping for the samples' duration keeps reads in real time: 4410 samples at 44100 Hz
        // take 100 ms.
        try { Thread.sleep(size * 1000L / sampleRate); } catch (InterruptedException ignored) {}
        return size;
      }
    });
  }
}
