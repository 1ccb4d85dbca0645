/*
 * Hosts one WebView that loads a bundled HTML page and links it to Android through four JavaScript
 * bridges, then keeps the page fed by three self-rescheduling polls on the main thread. The media
 * poll finds an active media session through the notification-listener grant and turns its
 * metadata, playback state and a downscaled cover into JSON for window.__media. The audio and hum
 * polls copy static fields of AudioCaptureService and HumRecorder into window.__audioState and
 * window.__humState. Playback capture is a chain: JS start stores a host, the microphone
 * permission is checked or requested, a screen-capture consent is requested, and onActivityResult
 * hands the consent and host to a foreground service.
 */
package com.velredor.grooved;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {

    private WebView web;
    /**
     * All three poll Runnables are posted on this main-looper handler, so they run on the UI
     * thread, and onDestroy can drop every pending one with a single
     * removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onDestroy; each poll checks it before working and re-posting, so a poll that is
     * already running ends the cycle instead of rescheduling itself.
     */
    private boolean destroyed = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保持常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 深色状态栏/导航栏；导航栏禁用对比度叠加
        getWindow().setStatusBarColor(0xFF15171B);
        getWindow().setNavigationBarColor(0xFF15171B);
        // setNavigationBarContrastEnforced exists only from API 29, hence the version gate.
        if (Build.VERSION.SDK_INT >= 29)
            getWindow().setNavigationBarContrastEnforced(false);

        web = new WebView(this);
        // 开远程调试
        WebView.setWebContentsDebuggingEnabled(true);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start audio or video without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);

        // JS 接口
        web.addJavascriptInterface(new MediaBridge(), "AndroidMedia");
        web.addJavascriptInterface(new AudioBridge(), "AndroidAudio");
        web.addJavascriptInterface(new HumBridge(), "AndroidHum");
        web.addJavascriptInterface(new FileBridge(), "AndroidFile");

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        web.setWebViewClient(new WebViewClient());
        web.setBackgroundColor(0xFF0B0D10);

        web.setSystemUiVisibility(0);
        setContentView(web);

        // 11+：内容不延伸到系统栏下，系统栏图标用浅色
        if (Build.VERSION.SDK_INT >= 30) {
            // Insets the content so it is not drawn under the status and navigation bars.
            getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController c = getWindow().getDecorView().getWindowInsetsController();
            // Appearance 0 with both light flags as the mask clears them, giving light icons on
            // the dark bars set above.
            if (c != null) c.setSystemBarsAppearance(0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                  | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        }

        // The page defines the window.__media, __audioState and __humState callbacks. Every push
        // guards the call with &&, so pushes that arrive before the page has defined them are
        // dropped.
        web.loadUrl("file:///android_asset/index.html");

        // 轮询推送媒体、音频、哼唱状态给 JS
        handler.postDelayed(mediaPoll, 1200);
        handler.postDelayed(audioPoll, 600);
        handler.postDelayed(humPoll, 400);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** 媒体通道：每秒轮询一次当前会话并推给 JS */
    private final Runnable mediaPoll = new Runnable() {
        // Reschedules only after pushMedia returns, so the real period is 1000 ms plus the time
        // the push takes.
        @Override public void run() {
            if (destroyed) return;
            pushMedia();
            handler.postDelayed(this, 1000);
        }
    };

    /** JS 控制媒体播放与系统栏颜色 */
    private class MediaBridge {
        /**
         * Unknown actions match no case and do nothing; a null action throws inside the switch and
         * is swallowed by the catch. position is used only by "seek" and goes to seekTo, which
         * takes milliseconds.
         */
        @JavascriptInterface
        public void control(String action, int position) {
            MediaController c = pickController();
            if (c == null) return;
            MediaController.TransportControls tc = c.getTransportControls();
            if (tc == null) return;
            try {
                switch (action) {
                    case "play": tc.play(); break;
                    case "pause": tc.pause(); break;
                    case "toggle":
                        // toggle reads the state at call time: pause when PLAYING, otherwise play,
                        // including when no state is reported.
                        PlaybackState st = c.getPlaybackState();
                        if (st != null && st.getState() == PlaybackState.STATE_PLAYING) tc.pause();
                        else tc.play();
                        break;
                    case "next": tc.skipToNext(); break;
                    case "prev": tc.skipToPrevious(); break;
                    case "seek": tc.seekTo(position); break;
                }
            } catch (Throwable ignored) {}
        }

        @JavascriptInterface
        public void setSystemBars(String statusBg, String navBg, boolean light) {
            // Window and insets-controller calls must run on the UI thread, and bridge calls
            // arrive elsewhere.
            runOnUiThread(() -> {
                try {
                    // Both colours are parsed before either is applied. An unparseable string
                    // throws, the catch swallows it, and both bars keep their current colours.
                    int status = Color.parseColor(statusBg), nav = Color.parseColor(navBg);
                    getWindow().setStatusBarColor(status);
                    getWindow().setNavigationBarColor(nav);
                    if (Build.VERSION.SDK_INT >= 30) {
                        WindowInsetsController c = getWindow().getDecorView().getWindowInsetsController();
                        // light=true sets both light-appearance bits, giving dark icons for pale
                        // bars; false clears them. The mask confines the change to those two bits.
                        if (c != null) c.setSystemBarsAppearance(light
                                ? (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                  | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) : 0,
                                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                              | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                    }
                } catch (Throwable ignored) {}
            });
        }

        @JavascriptInterface
        public boolean hasAccess() { return hasMediaAccess(); }

        @JavascriptInterface
        public void openSettings() {
            try {
                // Opens the system screen where the user grants notification access, which
                // getActiveSessions below depends on.
                Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Throwable ignored) {}
        }
    }

    /** 挑控制器：优先返一个正在播的会话，没有就返当前第一个 */
    private MediaController pickController() {
        // Sessions are listed in the order getActiveSessions returns them. The first PLAYING one
        // wins; otherwise the first one is used. For example, [A paused, B playing] gives B, [A
        // paused, C stopped] gives A, and an empty list gives null.
        try {
            MediaSessionManager msm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            if (msm == null) return null;
            ComponentName cn = new ComponentName(this, MediaListenerService.class);
            List<MediaController> list = msm.getActiveSessions(cn);
            MediaController first = null;
            for (MediaController c : list) {
                if (first == null) first = c;
                PlaybackState st = c.getPlaybackState();
                if (st != null && st.getState() == PlaybackState.STATE_PLAYING) return c;
            }
            return first;
        } catch (SecurityException se) {
            return null; // 没拿到通知使用权限
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Probes access by calling getActiveSessions and discarding the list; any exception means the
     * notification-listener grant is missing.
     */
    private boolean hasMediaAccess() {
        try {
            MediaSessionManager msm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            if (msm == null) return false;
            msm.getActiveSessions(new ComponentName(this, MediaListenerService.class));
            return true;
        } catch (SecurityException se) { return false; }
        catch (Throwable t) { return false; }
    }

    private void pushMedia() {
        if (web == null) return;
        JSONObject o = new JSONObject();
        try {
            MediaController c = pickController();
            // With no controller, reason tells the page whether access is missing ("no-access") or
            // simply no session exists ("no-session").
            if (c == null) {
                o.put("ok", false);
                o.put("access", hasMediaAccess());
                o.put("reason", hasMediaAccess() ? "no-session" : "no-access");
            } else {
                MediaMetadata md = c.getMetadata();
                PlaybackState st = c.getPlaybackState();
                o.put("ok", true);
                o.put("access", true);
                o.put("title", md != null ? safe(md.getString(MediaMetadata.METADATA_KEY_TITLE)) : "");
                o.put("artist", md != null ? safe(md.getString(MediaMetadata.METADATA_KEY_ARTIST)) : "");
                o.put("album", md != null ? safe(md.getString(MediaMetadata.METADATA_KEY_ALBUM)) : "");
                o.put("art", md != null ? artBase64(md) : "");
                o.put("pkg", safe(c.getPackageName()));
                boolean playing = st != null && st.getState() == PlaybackState.STATE_PLAYING;
                o.put("playing", playing);
                // The position is the snapshot stored in PlaybackState, not extrapolated to now,
                // cast to int milliseconds.
                o.put("position", st != null ? (int) st.getPosition() : 0);
                // getLong returns 0 when the metadata has no duration, so the page sees 0 for
                // unknown lengths.
                o.put("duration", md != null ? (int) md.getLong(MediaMetadata.METADATA_KEY_DURATION) : 0);
            }
        } catch (Throwable t) {
            // Any failure replaces the whole object with a fresh error object, so the page never
            // gets half-filled track fields.
            try { o = new JSONObject(); o.put("ok", false); o.put("access", false); o.put("reason", "error"); } catch (Throwable ignored) {}
        }
        // The JSON text is embedded directly as a JavaScript object literal in the call.
        final String js = "window.__media && window.__media(" + o.toString() + ");";
        web.post(() -> web.evaluateJavascript(js, null));
    }

    private static String safe(String s) { return s == null ? "" : s; }

    // 封面缓存：同一张图不重复编码
    private String lastArtKey = "";
    private String lastArtB64 = "";

    /** 拉封面 → 168宽 jpeg base64 */
    private String artBase64(MediaMetadata md) {
        try {
            // Album art is preferred; generic art is the fallback.
            Bitmap b = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (b == null) b = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (b == null) return "";
            // The key combines bitmap size, title and album, for example "500x500|Song|Album". The
            // cached string is reused whenever all three match, even if the pixels differ.
            String key = b.getWidth() + "x" + b.getHeight()
                    + "|" + safe(md.getString(MediaMetadata.METADATA_KEY_TITLE))
                    + "|" + safe(md.getString(MediaMetadata.METADATA_KEY_ALBUM));
            if (key.equals(lastArtKey)) return lastArtB64;
            int w = 168;
            // Keeps the aspect ratio at 168 px wide: a 500x300 cover gives 168*300/500 = 100.8,
            // rounded to 101. max(1, …) stops very wide images, such as 2000x5 (0.42 rounds to 0),
            // from getting zero height.
            int h = Math.max(1, Math.round(b.getHeight() * w / (float) b.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(b, w, h, true);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 78, os);
            // NO_WRAP keeps the Base64 on one line. The cache is updated only after encoding
            // succeeds, so a thrown exception returns "" and keeps the previous entry.
            lastArtB64 = android.util.Base64.encodeToString(os.toByteArray(), android.util.Base64.NO_WRAP);
            lastArtKey = key;
            return lastArtB64;
        } catch (Throwable t) { return ""; }
    }

    // ─── 音频通道 ───
    private static final int REQ_PROJECTION = 41, REQ_MIC = 42, REQ_HUM_MIC = 43;
    /**
     * Consumed and cleared only when the projection consent succeeds; after a denial it stays set
     * until the next start overwrites it.
     */
    private String pendingHost = null;   // 授权回来后发给服务
    private final Runnable audioPoll = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            pushAudio();
            handler.postDelayed(this, 400);
        }
    };
    // 哼唱通道
    private final Runnable humPoll = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            pushHum();
            handler.postDelayed(this, 250);
        }
    };
    private void pushHum() {
        if (web == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("recording", HumRecorder.recording);
            o.put("level", HumRecorder.level);
            o.put("error", HumRecorder.error);
            // notesJson must return JSON array text. If it does not parse, the constructor throws
            // and this tick's push is skipped.
            o.put("notes", new org.json.JSONArray(HumRecorder.notesJson()));
            web.post(() -> web.evaluateJavascript(
                "window.__humState && window.__humState(" + o + ");", null));
        } catch (Throwable ignored) {}
    }

    private class HumBridge {
        @JavascriptInterface
        public void start() {
            runOnUiThread(() -> {
                // Without the permission, the request is made and an error is shown through the
                // next hum poll; nothing starts, so the user must call start again after granting.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // Its own request code: the answer goes to neither the projection prompt
                    // nor the audio channel's error.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_HUM_MIC);
                    HumRecorder.error = "先允许「录音」再点一次";
                    return;
                }
                HumRecorder.start();
            });
        }
        /**
         * Unlike start, stop and clear run directly on the bridge thread.
         */
        @JavascriptInterface public void stop() { HumRecorder.stop(); }
        @JavascriptInterface public void clear() { HumRecorder.clear(); }
    }
    private class FileBridge {
        /** 读 assets 内文件，返 base64（空串=失败） */
        @JavascriptInterface
        public String readAsset(String path) {
            // path is relative to the assets root. A missing asset and an empty asset both return
            // "", so the page cannot tell them apart.
            try (java.io.InputStream in = getAssets().open(path)) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                return android.util.Base64.encodeToString(os.toByteArray(), android.util.Base64.NO_WRAP);
            } catch (Throwable t) { return ""; }
        }
        /** 导出一首 .mid 到公共「下载」。返 "ok:路径" 或 "err:原因" */
        @JavascriptInterface
        public String saveMidi(String fileName, String base64) {
            try {
                // Invalid Base64 throws IllegalArgumentException, which becomes an "err:" result.
                byte[] data = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
                // Every character outside letters, digits, dot, underscore and hyphen becomes an
                // underscore, so "My Song/1.mid" becomes "My_Song_1.mid" and cannot name a
                // subfolder.
                String name = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                // From API 29 the file goes through MediaStore. IS_PENDING=1 hides the entry while
                // bytes are written, and setting it to 0 afterwards publishes it.
                if (Build.VERSION.SDK_INT >= 29) {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
                    cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "audio/midi");
                    cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                            android.os.Environment.DIRECTORY_DOWNLOADS);
                    cv.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
                    android.net.Uri u = getContentResolver().insert(
                            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (u == null) return "err:no uri";
                    try (java.io.OutputStream os = getContentResolver().openOutputStream(u)) {
                        if (os == null) return "err:no stream";
                        os.write(data);
                    }
                    android.content.ContentValues done = new android.content.ContentValues();
                    done.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(u, done, null, null);
                    // On this branch the result carries a content URI, not a file system path.
                    return "ok:" + u;
                }
                java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOWNLOADS);
                java.io.File f = new java.io.File(dir, name);
                // FileOutputStream truncates any existing file of the same name.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                    fos.write(data);
                }
                return "ok:" + f.getAbsolutePath();
            } catch (Throwable t) {
                // A null exception message yields "err:null".
                return "err:" + t.getMessage();
            }
        }
    }

    private class AudioBridge {
        @JavascriptInterface
        public boolean supported() { return Build.VERSION.SDK_INT >= 29; }

        @JavascriptInterface
        public void start(String host) {
            // Stored before the permission and consent steps so that onActivityResult can pass it
            // to the service.
            pendingHost = host;
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT < 29) { AudioCaptureService.lastError = "需要 Android 10+"; return; }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The answer arrives in onRequestPermissionsResult, which continues to
                    // requestProjection when granted.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                } else {
                    requestProjection();
                }
            });
        }

        @JavascriptInterface
        public void stop() {
            Intent i = new Intent(MainActivity.this, AudioCaptureService.class);
            // Stopping is left to the service, which receives ACTION_STOP through startService.
            i.setAction(AudioCaptureService.ACTION_STOP);
            try { startService(i); } catch (Throwable t) { AudioCaptureService.lastError = String.valueOf(t.getMessage()); }
        }
    }

    private void pushAudio() {
        if (web == null) return;
        try {
            JSONObject o = new JSONObject();
            o.put("on", AudioCaptureService.running);
            o.put("error", AudioCaptureService.lastError);
            org.json.JSONArray lv = new org.json.JSONArray();
            // Levels are copied in array order, and the page receives them as a JSON array of
            // ints.
            for (int v : AudioCaptureService.levels) lv.put(v);
            o.put("levels", lv);
            web.post(() -> web.evaluateJavascript(
                    "window.__audioState && window.__audioState(" + o + ");", null));
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_PROJECTION) return;
        // The service receives the consent result code and Intent, plus the host, as extras;
        // pendingHost is cleared so a later consent cannot reuse it.
        if (res == RESULT_OK && data != null) {
            String host = pendingHost; pendingHost = null;
            Intent svc = new Intent(this, AudioCaptureService.class);
            svc.putExtra("code", res);
            svc.putExtra("data", data);
            svc.putExtra("host", host);
            startForegroundService(svc);
        } else {
            // Covers both a cancelled consent and a missing result Intent.
            AudioCaptureService.lastError = "没有授权屏幕/音频捕获";
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != REQ_MIC) return;
        // An empty result array, as when the request is interrupted, counts as a denial.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) requestProjection();
        else AudioCaptureService.lastError = "需要「录音」权限才能捕获播放声音";
    }

    private void requestProjection() {
        MediaProjectionManager pm = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        if (pm == null) { AudioCaptureService.lastError = "这台设备不支持屏幕/音频捕获"; return; }
        try {
            // Android 14 起传 config：只捕获默认屏
            Intent in = Build.VERSION.SDK_INT >= 34
                    ? pm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                    : pm.createScreenCaptureIntent();
            startActivityForResult(in, REQ_PROJECTION);
        } catch (Throwable t) {
            AudioCaptureService.lastError = "打不开捕获授权：" + t.getMessage();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
