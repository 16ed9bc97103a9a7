/*
 * STAND-IN for the web page's JavaScript (and the start of the app here). It launches MainActivity
 * under Robolectric with the stand-ins installed, as a device would, posts each plugin call to
 * Capacitor's MessageHandler exactly as the page's androidBridge.postMessage does, and prints each
 * answer (the window.Capacitor.fromNative(...) payload), one line each.
 *
 *   mvn -q test -Dtest=PageDriver -Dcalls=FILE [-Dcert=CERT.der] [-Dbundle=server.bundle]
 *
 * FILE holds one JSON a line: {"pluginId":"TermuxBridge","methodName":"getStatus","options":{}}
 * or {"waitMs": N}. cert makes the app read as signed by that DER certificate; bundle puts that
 * file into the app's assets as obdano/server.bundle, as the app's maker would.
 */
package com.obdano.agent.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;


import com.getcapacitor.MessageHandler;
import com.obdano.agent.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageDriver {
  public static TermuxStub termux;
  public static ActivityController<MainActivity> activity;
  private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new HashMap<>();
  private static int nextCallback;

  /** The device: keystore, WebView package, Termux (RUN_COMMAND granted or not) and the app's signature. */
  public static TermuxStub device(boolean granted, byte[] certDer) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AndroidKeyStoreStub.install();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    // A device reports the WebView version it has installed; here the version is always this fixed
    // string.
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    if (certDer != null) {
      SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
      shadowOf(signing).setSignatures(new Signature[] {new Signature(certDer)});
      shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
    }
    termux = TermuxStub.install(app, granted);
    SERVICES.clear();
    // Like Android, the app's own services start when the app asks for them.
    termux.others = intent -> {
      try {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> sc = SERVICES.get(cls);
        if (sc == null || shadowOf(sc.get()).isStoppedBySelf()) {
          if (sc != null) sc.destroy();
          sc = Robolectric.buildService(cls, intent).create();
          SERVICES.put(cls, sc);
        }
        sc.withIntent(intent).startCommand(0, ++nextCallback);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    };
    return termux;
  }

  /** Launches MainActivity as the launcher does; the device's speech engine then reports ready. */
  public static ActivityController<MainActivity> launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowLooper.idleMainLooper();
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return activity;
  }

  /** The running instance of one of the app's services, once started. */
  public static <T extends Service> T service(Class<T> cls) {
    ServiceController<? extends Service> sc = SERVICES.get(cls);
    return sc == null ? null : cls.cast(sc.get());
  }

  /** Puts a file into the app's assets, as if the APK had shipped it. */
  public static void installAsset(String path, byte[] data) throws Exception {
    File zip = File.createTempFile("assets", ".apk");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("assets/" + path));
      out.write(data);
    }
    Application app = RuntimeEnvironment.getApplication();
    app.getAssets().addAssetPath(zip.getPath());
  }

  /** Posts one call as the page does and returns the answer's payload. */
  public static JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
    WebView webView = activity.get().getBridge().getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    String id = String.valueOf(++nextCallback);
    JSONObject msg = new JSONObject()
        .put("callbackId", id)
        .put("pluginId", pluginId)
        .put("methodName", method)
        .put("options", options == null ? new JSONObject() : options);
    handler.postMessage(msg.toString());
    String[] answer = new String[1];
    boolean done = termux.serveUntil(() -> {
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js == null || !js.startsWith("window.Capacitor.fromNative(")) return false;
      JSONObject payload = payloadOf(js);
      if (!id.equals(payload.optString("callbackId"))) return false;
      answer[0] = payload.toString();
      return true;
    }, 600_000);
    if (!done) throw new IllegalStateException("no answer to " + msg);
    return new JSONObject(answer[0]);
  }

  private static JSONObject payloadOf(String js) {
    try {
      return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  @Test
  public void run() throws Exception {
    String calls = System.getProperty("calls");
    if (calls == null) throw new IllegalArgumentException("-Dcalls=FILE is required");
    String cert = System.getProperty("cert");
    String bundle = System.getProperty("bundle");
    device(true, cert == null ? null : Files.readAllBytes(new File(cert).toPath()));
    if (bundle != null) installAsset("obdano/server.bundle", Files.readAllBytes(new File(bundle).toPath()));
    launch();
    for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
      if (line.trim().isEmpty()) continue;
      JSONObject c = new JSONObject(line);
      if (c.has("waitMs")) {
        termux.serveUntil(() -> false, c.getLong("waitMs"));
        continue;
      }
      System.out.println(call(c.getString("pluginId"), c.getString("methodName"), c.optJSONObject("options")));
    }
  }
}
