/*
 * Records the microphone through static state, estimates the pitch of each block with YIN, and
 * groups stable pitches into notes stored as [midi, start_ms, dur_ms, vel] with times measured
 * from t0. start builds the recorder and starts the loop thread. stop only clears flags; the loop
 * releases the recorder itself when it exits. Voiced frames must agree over a five-frame window
 * before a note opens. A note is extended while the pitch holds and closed after a gap. notesJson
 * serialises the list under its lock.
 */
package com.velredor.grooved;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 同进程单例，用 AudioRecord 录麦克风再用 YIN 检测音高，
 * 把哼出来的旋律记成一串 {midi, start, dur, vel}。
 */
public class HumRecorder {

  public static volatile boolean recording = false;
  /** 0..127，UI 偷看这个画麦克风电平。 */
  public static volatile int level = 0;
  /** 最近一次错误 / 状态。 */
  public static volatile String error = "";

  /** [midi, start_ms, dur_ms, vel] */
  private static final List<long[]> RAW = Collections.synchronizedList(new ArrayList<>());

  /**
   * Loop condition for the worker thread. recording is the flag the UI sees; the loop also clears
   * it on exit.
   */
  private static volatile boolean alive = false;
  private static AudioRecord recorder;
  private static Thread thread;
  private static long t0;

  public static void clear() { RAW.clear(); error = ""; }

  /**
   * Iteration holds the list's own lock, because a synchronized list does not lock iteration by
   * itself.
   */
  public static String notesJson() {
    JSONArray arr = new JSONArray();
    synchronized (RAW) {
      for (long[] n : RAW) {
        try {
          JSONObject o = new JSONObject();
          o.put("midi", (int) n[0]);
          o.put("start", n[1]);
          o.put("dur", n[2]);
          o.put("vel", n[3]);
          arr.put(o);
        } catch (Throwable ignored) {}
      }
    }
    return arr.toString();
  }

  /** 开始录。成功后 recording = true，由后台线程读麦克风。 */
  public static void start() {
    if (recording) return;
    // A stopped loop may still be in its last read; it releases its recorder before a new one.
    try { if (thread != null) thread.join(); } catch (InterruptedException ignored) {}
    clear();
    // At 22050 Hz each 1024-sample read is about 46 ms.
    int sr = 22050;
    int minBuf = AudioRecord.getMinBufferSize(sr,
      AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    if (minBuf <= 0) minBuf = 4096;
    try {
      recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
        sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        Math.max(minBuf * 2, 8192));
    } catch (Throwable e) {
      error = "建不起麦克风：" + e.getMessage(); return;
    }
    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
      error = "麦克风未初始化（权限？）";
      try { recorder.release(); } catch (Throwable ignored) {}
      recorder = null; return;
    }
    try { recorder.startRecording(); }
    catch (Throwable e) {
      error = "启动麦克风失败：" + e.getMessage();
      try { recorder.release(); } catch (Throwable ignored) {}
      recorder = null; return;
    }

    alive = true; recording = true; error = "";
    t0 = System.currentTimeMillis();
    thread = new Thread(() -> loop(sr), "grooved-hum");
    thread.start();
  }

  /**
   * The recorder is not released here. The loop ends after its current read and releases it.
   */
  public static void stop() {
    alive = false;
    recording = false;
  }

  // ---- YIN pitch detection + note grouping ----
  private static void loop(int sr) {
    final int N = 1024;
    final short[] buf = new short[N];
    // lagMin is 22 samples (about 1002 Hz). lagMax is 551, which is already below N. The cap keeps
    // the arrays and loops inside the buffer.
    final int lagMin = sr / 1000;   // YIN 最高到 1000 Hz
    int lagMax = sr / 40;           // 最低到 40 Hz
    if (lagMax >= N) lagMax = N - 2;
    final int P = lagMax + 2;
    final double[] d = new double[P], f = new double[P];
    // 每帧 YIN 输出的小环形缓冲，用来判稳
    final int WINLEN = 5;
    final int[] win = new int[WINLEN];
    int wi = 0;
    int cur = 0, stableFrames = 0;
    long curStart = 0, lastVoice = 0;

    while (alive) {
      int n;
      try { n = recorder.read(buf, 0, N); } catch (Throwable e) {
        error = "读取麦克风失败：" + e.getMessage(); break;
      }
      if (n < 0) { error = "读取麦克风失败：" + n; break; }
      if (n == 0) continue;
      long now = System.currentTimeMillis() - t0;

      // RMS → level
      double s = 0;
      for (int i = 0; i < n; i++) { double v = buf[i] / 32768.0; s += v*v; }
      double rms = Math.sqrt(s / n);
      // Scaling by 900 means an RMS of 0.1 gives 90, and any RMS of about 0.141 or more saturates
      // at 127.
      level = (int) Math.max(0, Math.min(127, Math.round(rms * 900)));
      // 太安静不判
      int midi = rms > 0.006 ? yin(buf, n, sr, lagMin, lagMax, d, f) : 0;
      // Ring buffer of the latest five pitch values. Until it fills, only the frames written so
      // far are passed to stableOf.
      win[wi % WINLEN] = midi; wi++;
      int stable = stableOf(win, Math.min(wi, WINLEN));
      // 需要连续两帧 stable>0 才算在唱
      if (stable > 0) stableFrames++; else stableFrames = 0;
      if (stableFrames < 2) stable = 0;

      // A new note's start is set 95 ms before the current frame, clamped at zero.
      long start = Math.max(0, now - 95);
      if (stable > 0) {
        // A curStart of 0 means no note is open.
        if (cur == stable && curStart > 0) {
          // 继续拉长当前 note 的 dur
          setLastDur(now - curStart + 60);
          lastVoice = now;
        } else {
          // 新 note
          addNote(stable, start, 90);
          cur = stable; curStart = start; lastVoice = now;
        }
      } else if (cur > 0 && now - lastVoice > 130) {
        // 断音
        setLastDur(lastVoice - curStart + 60);
        // A note closes only after more than 130 ms with no stable pitch. Its length runs to the
        // last voiced frame plus 60 ms.
        curStart = 0; cur = 0;
      }
    }
    // 最后一个 note 收口
    if (cur > 0) setLastDur(lastVoice - curStart + 60);
    // The loop clears its own state and releases the recorder, which lets start join this thread
    // before it builds a new recorder.
    recording = false; level = 0;
    try { if (recorder != null) { recorder.stop(); recorder.release(); } } catch (Throwable ignored) {}
    recorder = null;
  }

  /** 5 帧里取中位数，至少 3 帧同 ±1 才给个 MIDI，否则 0。 */
  private static int stableOf(int[] win, int total) {
    int[] buf = new int[total]; int bn = 0;
    for (int i = 0; i < total; i++) if (win[i] > 0) buf[bn++] = win[i];
    if (bn < 3) return 0;
    // 排序
    for (int i = 0; i < bn; i++) for (int j = i + 1; j < bn; j++) {
      if (buf[j] < buf[i]) { int t = buf[i]; buf[i] = buf[j]; buf[j] = t; }
    }
    // For an even count this takes the upper median. For example, a window of 60, 61, 60, 0, 72
    // keeps four values (60, 60, 61, 72), the median is 61, and three of them are within ±1, so it
    // returns 61.
    int med = buf[bn / 2];
    // 至少 3 帧和 med 差不到 ±1
    int close = 0;
    for (int i = 0; i < bn; i++) if (Math.abs(buf[i] - med) <= 1) close++;
    return close >= 3 ? med : 0;
  }

  /** 返回 MIDI 音高（36–84），判不出来则 0。 */
  private static int yin(short[] buf, int n, int sr, int lagMin, int lagMax, double[] d, double[] f) {
    // Difference function: the squared difference between the block and itself shifted by tau, for
    // each lag up to half.
    int half = Math.min(lagMax, n - 2);
    for (int tau = 1; tau <= half; tau++) {
      double s = 0;
      for (int i = 0; i + tau < n; i++) {
        double dd = (buf[i] - buf[i + tau]) / 32768.0;
        s += dd * dd;
      }
      d[tau] = s;
    }
    f[0] = 1;
    double sum = 0;
    for (int tau = 1; tau <= half; tau++) {
      sum += d[tau];
      // Cumulative-mean normalisation divides each d[tau] by the mean of d[1..tau], so values near
      // 0 mark a periodic lag.
      f[tau] = d[tau] * tau / (1e-12 + sum);
    }
    int best = -1;
    double th = 0.2;
    // Takes the first lag below 0.2, then walks down to the bottom of that dip.
    for (int tau = lagMin; tau <= half; tau++) {
      if (f[tau] < th) {
        while (tau + 1 <= half && f[tau + 1] < f[tau]) tau++;
        best = tau; break;
      }
    }
    if (best < 0) {
      // 没找到绝对谷，就取 min
      best = lagMin; double m = f[best];
      for (int tau = lagMin; tau <= half; tau++) if (f[tau] < m) { m = f[tau]; best = tau; }
      // As a fallback, the global minimum is accepted only when it is below 0.3.
      if (m >= 0.3) return 0;
    }
    // 谷底要落在区间内部，才能做抛物线内插
    if (best <= lagMin || best >= half) return 0;
    double y1 = f[best - 1], y2 = f[best], y3 = f[best + 1];
    double den = (y1 - 2*y2 + y3);
    // Parabolic interpolation through the three points around the dip, with the offset clamped to
    // ±0.5 lag.
    double off = Math.abs(den) > 1e-9 ? 0.5 * (y1 - y3) / den : 0;
    off = Math.max(-0.5, Math.min(0.5, off));
    double b = best + off;
    double freq = sr / b;
    if (freq < 40 || freq > 1000) return 0;
    // For example, 220 Hz gives 69 + 12·log2(0.5) = 57.
    int midi = (int) Math.round(69 + 12 * Math.log(freq / 440) / Math.log(2));
    if (midi < 36 || midi > 84) return 0;
    return midi;
  }

  private static void addNote(int midi, long start, long dur) {
    synchronized (RAW) {
      // Every note gets velocity 96 and a length of at least 60 ms.
      RAW.add(new long[]{midi, start, Math.max(60, dur), 96});
    }
  }

  private static void setLastDur(long dur) {
    synchronized (RAW) {
      if (!RAW.isEmpty()) {
        // Changes the last note's array in place, so the stored entry gets the new length.
        RAW.get(RAW.size() - 1)[2] = Math.max(60, dur);
      }
    }
  }
}
