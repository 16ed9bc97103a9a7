/*
 * Checks under Robolectric how MainActivity starts its Capacitor bridge, paints its background in
 * day and night modes, starts the watchdog from saved config, restores the WebView surface after a
 * stop and restart, and rebuilds itself after a renderer crash. PageDriver sets up the simulated
 * device before each test and launches the activity. Timed steps are reached by advancing the main
 * looper's virtual clock.
 */
package com.obdano.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.obdano.agent.stubs.PageDriver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * An extra header for the test's own loadUrl calls: a reload by the activity leaves the last
   * headers null, so finding MARK still means no reload happened.
   */
  private static final Map<String, String> MARK = Collections.singletonMap("X-Mark", "1");

  @Before
  public void device() throws Exception {
    // Permission granted and no signing certificate for every test in this class.
    PageDriver.device(true, null);
  }

  /**
   * The window decor, the content view and the WebView must all carry the same opaque color.
   */
  private static void assertCanvas(MainActivity a, int color) {
    assertEquals(color, ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(color, ((ColorDrawable) a.findViewById(android.R.id.content).getBackground()).getColor());
    assertEquals(color, shadowOf(a.getBridge().getWebView()).getBackgroundColor());
  }

  @Test
  public void startsTheBridgeWithItsPluginsAndLoadsTheStartPage() throws Exception {
    MainActivity a = PageDriver.launch().get();
    Bridge bridge = a.getBridge();
    for (String name : new String[] {"ObdanoSecurity", "TermuxBridge", "VoiceTts"}) {
      assertNotNull(name, bridge.getPlugin(name));
    }
    String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
    assertEquals(bridge.getAppUrl(), url);
    // The page is fetched through the bridge's own request interception; url + "/" asks for the
    // root document.
    WebResourceResponse page = bridge.getWebViewClient().shouldInterceptRequest(bridge.getWebView(), get(url + "/"));
    assertTrue(read(page.getData()).contains("<div id=\"root\"><p>"));
    // 0xFFF2F2F7 is the day canvas, compared with black in night mode below.
    assertCanvas(a, 0xFFF2F2F7);
    // With the default config the watchdog must not be started at launch.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  @Config(qualifiers = "night")
  public void paintsTheNightCanvas() {
    assertCanvas(PageDriver.launch().get(), 0xFF000000);
  }

  @Test
  public void armsTheWatchdogWhenTheSavedConfigHasItOn() {
    BridgeConfig cfg = new BridgeConfig();
    cfg.watchdog = true;
    // The config is saved before launch, so the activity reads watchdog on while it is being
    // created.
    cfg.save(RuntimeEnvironment.getApplication());
    PageDriver.launch();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(TermuxWatchdogService.class.getName(), started.getComponent().getClassName());
    assertEquals("com.obdano.agent.bridge.START", started.getAction());
  }

  @Test
  public void restoresTheSurfaceAfterStopAndReloadsABlankPageAtMostOncePerGap() {
    var c = PageDriver.launch();
    WebView wv = c.get().getBridge().getWebView();
    ViewGroup parent = (ViewGroup) wv.getParent();
    int index = parent.indexOfChild(wv);
    int[] added = {0};
    parent.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      @Override public void onChildViewAdded(View p, View child) { if (child == wv) added[0]++; }
      @Override public void onChildViewRemoved(View p, View child) {}
    });
    // Ten virtual seconds let the startup timers finish before the lifecycle is driven.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    c.pause().stop().restart().resume().windowFocusChanged(true);
    // 32 ms after focus returns, the WebView must have been re-added exactly once at its old index
    // and the repaint script run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32));
    assertEquals(1, added[0]);
    assertEquals(index, parent.indexOfChild(wv));
    assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("window.__obdanoRepaintSurface()"));

    // 450 ms later the activity runs a script that checks the root element for content.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
    assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("getElementById('root')"));
    String url = wv.getUrl();
    // The test's own reload with MARK; if the activity reloads after it, the headers recorded last
    // become null.
    wv.loadUrl(url, MARK);
    // Answering the check with "blank" makes the activity reload the same URL without extra
    // headers.
    shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"blank\"");
    ShadowLooper.idleMainLooper();
    assertEquals(url, shadowOf(wv).getLastLoadedUrl());
    assertNull("reloaded", shadowOf(wv).getLastAdditionalHttpHeaders());

    wv.loadUrl(url, MARK);
    // Seven seconds stays inside the gap, so a second blank answer must not cause another reload
    // and the headers stay MARK.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("\"blank\"");
    ShadowLooper.idleMainLooper();
    assertEquals("no second reload within 8 s", MARK, shadowOf(wv).getLastAdditionalHttpHeaders());
  }

  @Test
  public void destroysTheDeadWebViewAndRebuildsTheActivityWhenTheRendererDies() {
    var c = PageDriver.launch();
    MainActivity old = c.get();
    Bridge bridge = old.getBridge();
    WebView wv = bridge.getWebView();
    RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    };
    // Returning true tells WebView the crash was handled; the dead view must already be destroyed
    // and detached.
    assertTrue(bridge.getWebViewClient().onRenderProcessGone(wv, crash));
    assertTrue(shadowOf(wv).wasDestroyCalled());
    assertNull(wv.getParent());
    // The rebuild is posted, so the looper must run before a new activity and a new WebView exist.
    ShadowLooper.idleMainLooper();
    assertNotSame(old, c.get());
    WebView fresh = c.get().getBridge().getWebView();
    assertNotSame(wv, fresh);
    assertEquals(c.get().getBridge().getAppUrl(), shadowOf(fresh).getLastLoadedUrl());
  }

  /**
   * A minimal main-frame GET request, enough to ask the bridge for a page.
   */
  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    };
  }

  /**
   * Reads the whole response body as UTF-8 text.
   */
  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }
}
