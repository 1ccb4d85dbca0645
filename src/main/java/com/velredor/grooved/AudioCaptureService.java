/*
 * Captures the sound other apps are playing through a media projection, splits each block of
 * samples into four frequency bands, turns each band's level into a value from 0 to 127, and POSTs
 * the four values as CC lines to a host. onStartCommand checks the intent and calls startCapture.
 * startCapture builds the projection, the capture config and the AudioRecord, then starts a reader
 * thread and a sender thread. The two threads share a small queue and the alive flag. shutdown
 * tears everything down and can be reached from the stop action, from the projection's stop
 * callback or from the end of the reader.
 */
package com.velredor.grooved;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 把手机正在放的声音采下来、用一阶 IIR 低通切成四段能量、用包络跟随变成 0-127，
 * 一帧 ~23ms 通过前台服务里的 HTTP 客户端丢给 Mac 上的 /api/groove/send，
 * 对应 grooved CC 20-23。
 *
 * 要用户在点击时给"投射屏幕权限"；采集靠的是 AudioPlaybackCapture API
 * (Android 10+)，只对允许被捕获的 app (USAGE_MEDIA / GAME / UNKNOWN) 有效。
 */
public class AudioCaptureService extends Service {

  public static final String ACTION_STOP = "com.velredor.grooved.STOP_AUDIO";

  private static final String CHANNEL = "grooved-audio";
  private static final int NOTIF_ID = 71;
  /**
   * Controller numbers, one per band, in the order bass, mid, high, top. The same order is used
   * for levels and env.
   */
  private static final int[] CC = {20, 21, 22, 23};
  private static final int SR = 44100;

  /**
   * True from a successful startCapture until shutdown or onDestroy. The UI reads it.
   */
  public static volatile boolean running = false;
  /** 四段 0..127，UI 偷看这个刻度条。 */
  public static volatile int[] levels = new int[]{0, 0, 0, 0};
  /** 最近一次错误/状态字串，UI 显示。 */
  public static volatile String lastError = "";

  /**
   * Loop condition for both worker threads. shutdown and onDestroy clear it.
   */
  private volatile boolean alive = false;
  private String host = "http://127.0.0.1:8765";

  private MediaProjection projection;
  private AudioRecord record;
  private Thread reader;
  private Thread sender;

  /**
   * Frames go from the reader to the sender through this queue. The reader removes one entry
   * before each offer, so in practice it holds at most one frame, and a slow sender always gets
   * the newest levels.
   */
  private final LinkedBlockingQueue<int[]> outbox = new LinkedBlockingQueue<>(4);
  /**
   * Peak envelope per band. Only the reader thread reads or writes it.
   */
  private final float[] env = new float[4];
  /**
   * Decibels added per band before mapping to 0–127, so the top band reads 16 dB hotter than the
   * bass for the same envelope.
   */
  private static final float[] GAIN_DB = new float[]{0f, 8f, 12f, 16f};

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    NotificationChannel ch = new NotificationChannel(CHANNEL,
      "Audio to MIDI", NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("Captures what this phone is playing and sends MIDI CC");
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm != null) nm.createNotificationChannel(ch);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      shutdown(); return START_NOT_STICKY;
    }
    // This runs before every early exit, so the service is in the foreground before it stops
    // itself and before a projection is requested. Android 10 and later require a foreground
    // service for media projection.
    startForeground(NOTIF_ID, notification());
    if (intent == null) { lastError = "no intent"; stopSelf(); return START_NOT_STICKY; }
    // API 29 (Android 10) is the first level with AudioPlaybackCaptureConfiguration.
    if (Build.VERSION.SDK_INT < 29) { lastError = "需要 Android 10+"; stopSelf(); return START_NOT_STICKY; }

    host = intent.getStringExtra("host");
    if (host == null || host.isEmpty()) host = "http://127.0.0.1:8765";
    host = host.replaceAll("/+$", "");

    int code = intent.getIntExtra("code", 0);
    Intent data = intent.getParcelableExtra("data");
    if (data == null) { lastError = "没有投射授权数据"; stopSelf(); return START_NOT_STICKY; }
    startCapture(code, data);
    return START_NOT_STICKY;
  }

  private Notification notification() {
    PendingIntent pi = PendingIntent.getActivity(this, 0,
      new Intent(this, MainActivity.class),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CHANNEL)
      .setContentTitle("Groove D · Audio → MIDI")
      .setContentText("正在把手机播放的声音变成 CC 20–23")
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentIntent(pi)
      .setOngoing(true)
      .build();
  }

  private void startCapture(int resultCode, Intent data) {
    MediaProjectionManager mpm = (MediaProjectionManager)
      getSystemService(MEDIA_PROJECTION_SERVICE);
    if (mpm == null) { lastError = "没有 MediaProjectionManager"; stopSelf(); return; }
    projection = mpm.getMediaProjection(resultCode, data);
    if (projection == null) { lastError = "授权被拒绝"; stopSelf(); return; }
    // If the system or the user ends the projection, shutdown runs on the main thread.
    projection.registerCallback(new MediaProjection.Callback() {
      @Override public void onStop() { shutdown(); }
    }, new Handler(Looper.getMainLooper()));

    AudioPlaybackCaptureConfiguration cfg;
    try {
      cfg = new AudioPlaybackCaptureConfiguration.Builder(projection)
        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
        .addMatchingUsage(AudioAttributes.USAGE_GAME)
        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
        .build();
    } catch (Throwable e) { lastError = "捕获配置失败：" + e.getMessage(); stopSelf(); return; }

    int minBuf = AudioRecord.getMinBufferSize(SR,
      AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // getMinBufferSize returns a negative error code when the format is unsupported, so 4096 bytes
    // is used instead.
    if (minBuf <= 0) minBuf = 4096;
    try {
      // The buffer is twice the minimum, or 8192 bytes, whichever is larger.
      record = new AudioRecord.Builder()
        .setAudioFormat(new AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(SR)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build())
        .setBufferSizeInBytes(Math.max(minBuf * 2, 8192))
        .setAudioPlaybackCaptureConfig(cfg)
        .build();
    } catch (Throwable e) {
      lastError = "AudioRecord 建不起来：" + e.getMessage();
      stopSelf(); return;
    }
    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
      lastError = "AudioRecord 未初始化（可能没有 RECORD_AUDIO 权限）";
      try { record.release(); } catch (Throwable ignored) {}
      record = null;
      stopSelf(); return;
    }
    try { record.startRecording(); }
    catch (Throwable e) { lastError = "启动录音失败：" + e.getMessage(); stopSelf(); return; }

    // The flags are set before the threads start, so neither loop sees alive as false on its first
    // check.
    alive = true; running = true; lastError = "";
    reader = new Thread(this::readLoop, "grooved-audio-read");
    sender = new Thread(this::sendLoop, "grooved-audio-send");
    reader.start(); sender.start();
  }

  /**
   * Each 1024-sample read is about 23 ms at 44.1 kHz and produces one frame of four levels.
   */
  private void readLoop() {
    final int N = 1024;
    short[] buf = new short[N];
    // 逐样本一阶 IIR 低通，截止约 200 / 800 / 3000 Hz，相减得到四段
    float aBass = (float) (1 - Math.exp(-2 * Math.PI * 200 / SR));
    float aMid  = (float) (1 - Math.exp(-2 * Math.PI * 800 / SR));
    float aHigh = (float) (1 - Math.exp(-2 * Math.PI * 3000 / SR));
    float s1 = 0, s2 = 0, s3 = 0;

    while (alive) {
      int got;
      try { got = record.read(buf, 0, N); }
      // shutdown may stop and release the record under a read, so only a failure while alive is
      // a read error.
      catch (Throwable e) { if (alive) lastError = "读取失败：" + e.getMessage(); break; }
      // Dead-object and invalid-operation results end the loop. Other non-positive results are
      // retried.
      if (got <= 0) {
        if (got == AudioRecord.ERROR_DEAD_OBJECT || got == AudioRecord.ERROR_INVALID_OPERATION) break;
        continue;
      }
      double bSum = 0, mSum = 0, hSum = 0, tSum = 0;
      for (int i = 0; i < got; i++) {
        float x = buf[i] / 32768f;
        s1 += (x - s1) * aBass;
        s2 += (x - s2) * aMid;
        s3 += (x - s3) * aHigh;
        float bass = s1;
        // The bass band is below about 200 Hz. Each higher band is the difference between two
        // low-passes, and the top band is what lies above 3000 Hz.
        float mid  = s2 - s1;     // 相邻两个低通相减得带通，粗略
        float high = s3 - s2;
        float top  = x - s3;
        bSum += bass * bass; mSum += mid * mid; hSum += high * high; tSum += top * top;
      }
      float bRms = (float) Math.sqrt(bSum / got);
      float mRms = (float) Math.sqrt(mSum / got);
      float hRms = (float) Math.sqrt(hSum / got);
      float tRms = (float) Math.sqrt(tSum / got);
      // The envelope rises at once and decays by a factor of 0.8 per block. After 10 blocks (about
      // 232 ms) it is at 0.107 of the peak, roughly -19 dB.
      env[0] = Math.max(bRms, env[0] * 0.80f);
      env[1] = Math.max(mRms, env[1] * 0.80f);
      env[2] = Math.max(hRms, env[2] * 0.80f);
      env[3] = Math.max(tRms, env[3] * 0.80f);
      int[] out = new int[4];
      for (int i = 0; i < 4; i++) {
        // The 1e-6 floor keeps the log finite in silence: -120 dB clamps to 0. Worked example with
        // env 0.01 (-40 dB): bass gives (−40+0+70)/70 = 0.43, which maps to 54; top gives
        // (−40+16+70)/70 = 0.66, which maps to 83.
        double db = 20 * Math.log10((env[i] + 1e-6));
        double norm = Math.max(0, Math.min(1, (db + GAIN_DB[i] + 70) / 70));
        out[i] = (int) Math.round(norm * 127);
      }
      // A fresh array is assigned rather than mutated, so a UI reader always sees four values from
      // the same frame.
      levels = out;
      outbox.poll(); outbox.offer(out);
    }
    // If the loop ended while still alive and no error was recorded, a stopped status is set
    // before tearing down.
    if (alive && lastError.isEmpty()) lastError = "采集已停止";
    shutdown();
  }

  /**
   * Each frame is sent as one POST carrying four text lines, using a new connection for every
   * frame.
   */
  private void sendLoop() {
    while (alive) {
      int[] v;
      // The timed poll lets the loop recheck alive at least every 300 ms.
      try { v = outbox.poll(300, TimeUnit.MILLISECONDS); }
      catch (InterruptedException e) { break; }
      if (v == null) continue;
      // { "lines": ["G1 CC 1 20 23", "G1 CC 1 21 55", "G1 CC 1 22 64", "G1 CC 1 23 88"] }
      String body = "{\"lines\":["
        + "\"G1 CC 1 " + CC[0] + " " + v[0] + "\","
        + "\"G1 CC 1 " + CC[1] + " " + v[1] + "\","
        + "\"G1 CC 1 " + CC[2] + " " + v[2] + "\","
        + "\"G1 CC 1 " + CC[3] + " " + v[3] + "\"]}";
      HttpURLConnection c = null;
      try {
        URL url = new URL(host + "/api/groove/send");
        c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setConnectTimeout(1500); c.setReadTimeout(1500);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        // A success clears any status except an earlier HTTP status message, which stays until
        // another error replaces it.
        if (code >= 400) lastError = "Mac 端返回 " + code;
        else if (!lastError.startsWith("Mac 端返回")) lastError = "";
      } catch (Throwable e) {
        lastError = "连不上 Mac：" + e.getMessage();
        // Pauses 700 ms after a connection failure before taking the next frame.
        try { Thread.sleep(700); } catch (InterruptedException ignored) {}
      } finally { if (c != null) c.disconnect(); }
    }
  }

  /**
   * Synchronized because it is called from both the main thread and the reader thread. A second
   * call finds both flags false and only calls stopSelf again.
   */
  private synchronized void shutdown() {
    if (!alive && !running) { stopSelf(); return; }
    alive = false; running = false;
    levels = new int[]{0, 0, 0, 0};
    try { if (record != null) { record.stop(); record.release(); } } catch (Throwable ignored) {}
    record = null;
    // Stopping the projection also fires its onStop callback, which calls shutdown again and is
    // caught by the guard above.
    try { if (projection != null) projection.stop(); } catch (Throwable ignored) {}
    projection = null;
    try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
    stopSelf();
  }

  /**
   * Releases the same resources as shutdown for the case where the system destroys the service
   * directly.
   */
  @Override public void onDestroy() {
    alive = false; running = false;
    try { if (record != null) { record.stop(); record.release(); } } catch (Throwable ignored) {}
    record = null;
    try { if (projection != null) projection.stop(); } catch (Throwable ignored) {}
    projection = null;
    super.onDestroy();
  }
}
