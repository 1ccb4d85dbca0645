/*
 * Replaces the WebView's script evaluation under Robolectric so every script is recorded in
 * SCRIPTS before the normal shadow handling runs. Tests start the app with launch, advance time
 * with idle, invoke bridge methods by reflection with call, and read the newest JSON state pushed
 * to a page function with last; launch clears SCRIPTS, so last sees only the current launch.
 */
package com.velredor.grooved;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side under Robolectric: keeps each script that the app hands its WebView, and calls
 * the bridges as the page's JavaScript does.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {

  static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }

  /** Launches the manifest's MAIN/LAUNCHER activity as a phone's launcher does. */
  static Activity launch() throws Exception {
    SCRIPTS.clear();
    Context app = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    // The launcher activity is resolved from the manifest rather than named, so the test follows
    // whichever activity the manifest marks as the entry point.
    ResolveInfo ri = app.getPackageManager().resolveActivity(launcher, 0);
    launcher.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
    // setup() takes the activity through create, start and resume until it is visible.
    return Robolectric.buildActivity(
        Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
  }

  static void idle(long ms) {
    // Advances the looper clock by ms and runs every task due by then, including delayed pushes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  static WebView web(Activity a) {
    // Assumes the WebView is the first child of the content view.
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Calls window.<bridge>.<method>(args) as the page does. */
  static Object call(Activity a, String bridge, String method, Object... args) throws Exception {
    Object b = shadowOf(web(a)).getJavascriptInterface(bridge);
    // Only methods declared on the bridge's own class are searched, and the first with the name,
    // the annotation and the argument count wins.
    for (Method m : b.getClass().getDeclaredMethods()) {
      if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)
          && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(b, args);
      }
    }
    throw new NoSuchMethodException(bridge + "." + method);
  }

  /** The state of the last window.<fn>(state) handed to the page, or null when there was none. */
  static JSONObject last(String fn) throws Exception {
    String call = fn + "(";
    for (int i = SCRIPTS.size() - 1; i >= 0; i--) {
      String s = SCRIPTS.get(i);
      int at = s.lastIndexOf(call);
      // The state is the text between the call's opening parenthesis and the script's last closing
      // one: for window.__media({"ok":false}) that is {"ok":false}.
      if (at >= 0) return new JSONObject(s.substring(at + call.length(), s.lastIndexOf(')')));
    }
    return null;
  }
}
