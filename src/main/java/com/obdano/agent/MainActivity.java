package com.obdano.agent;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * يُسجّل الإضافات المحلية قبل إقلاع الجسر.
 *
 * ضمانات سطح الرسم:
 *  - لون خلفية النافذة يوافق الثيم بدل الأبيض الافتراضي: لا وميض ساطع عند الإقلاع.
 *  - تجديد ذري عند العودة من الخلفية (restoreWebViewSurfaceNow).
 *  - استرداد عملية الـ Renderer الميتة (WebViewListener) بإتلاف عرض الويب وإعادة إنشاء النشاط.
 *  - فحص دلالي بعد الاستعادة: جذر التطبيق إن فرغ يُعاد التحميل (لا صفحة بيضاء صامتة).
 */
public class MainActivity extends BridgeActivity {
  private static final int CANVAS_DARK = 0xFF000000;
  private static final int CANVAS_LIGHT = 0xFFF2F2F7;

  private boolean needsSurfaceRestore = false;
  private boolean restoreScheduled = false;
  private long lastBlankReloadAt = 0L;
  private static final long RELOAD_GAP_MS = 8000L; // يمنع حلقة إعادة تحميل لا نهائية
  private final Runnable restoreRunnable = this::restoreWebViewSurfaceNow;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register BEFORE super.onCreate(): local plugins must be known during bridge setup.
    registerPlugin(ObdanoSecurityPlugin.class);
    registerPlugin(TermuxBridgePlugin.class);
    registerPlugin(VoiceTtsPlugin.class);
    super.onCreate(savedInstanceState);
    paintWindowCanvas();
    installRenderRecovery();
    // ارفع المراقبة الأصلية فور بدء التطبيق طالما الميزة مفعّلة
    armWatchdogIfNeeded();
  }

  /** يعترض موت عملية الـ Renderer الأصلية (نادر لكن يجمّد الواجهة كلياً). */
  private void installRenderRecovery() {
    // If the bridge is not ready yet, no render-crash recovery is installed for this activity
    // instance.
    if (getBridge() == null) return;
    getBridge()
        .addWebViewListener(
            new WebViewListener() {
              @Override
              public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // تمت معالجة الحدث: لا تُفعّل مسار التعطّل الاعتيادي. العرض الميت لا يُعاد استخدامه:
                // أزله وأتلفه، ثم أعد إنشاء النشاط بجسر وعرض ويب جديدين.
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
                view.destroy();
                recreate();
                return true;
              }
            });
  }

  @Override
  public void onStop() {
    // Any stop marks the surface as needing a restore. The restore runs only after resume with
    // window focus.
    needsSurfaceRestore = true;
    WebView webView = webViewOrNull();
    // A restore still pending is cancelled, so it cannot run while the activity is stopped.
    if (webView != null) webView.removeCallbacks(restoreRunnable);
    restoreScheduled = false;
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    armWatchdogIfNeeded();
    // لا تستعيد قبل امتلاك النافذة للتركيز.
    if (hasWindowFocus()) scheduleSurfaceRestore();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // تأكيد ثانٍ عند امتلاك التركيز؛ restoreScheduled يمنع الجدولة مرتين.
    if (hasFocus) scheduleSurfaceRestore();
  }

  private void armWatchdogIfNeeded() {
    try {
      final BridgeConfig cfg = BridgeConfig.load(this);
      // Runs on create and on every resume. Only the watchdog flag is checked, not startOnBoot.
      if (cfg.watchdog) {
        TermuxWatchdogService.start(this, "com.obdano.agent.bridge.START");
      }
    } catch (RuntimeException ignored) {
    }
  }

  private void scheduleSurfaceRestore() {
    // At most one restore is queued per stop cycle, even though both onResume and focus gain call
    // this.
    if (!needsSurfaceRestore || restoreScheduled) return;
    WebView webView = webViewOrNull();
    if (webView == null) return;
    restoreScheduled = true;
    webView.postDelayed(restoreRunnable, 32);
  }

  private void restoreWebViewSurfaceNow() {
    restoreScheduled = false;
    // State is re-checked because the activity may finish or lose focus during the 32 ms delay.
    if (!needsSurfaceRestore || isFinishing() || !hasWindowFocus()) return;
    WebView webView = webViewOrNull();
    if (webView == null) return;

    paintWindowCanvas();
    webView.onResume();
    webView.resumeTimers();
    ViewParent parent = webView.getParent();
    if (parent instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) parent;
      // Re-adding the view at the same index with the same params keeps sibling order and layout
      // unchanged.
      int index = group.indexOfChild(webView);
      ViewGroup.LayoutParams params = webView.getLayoutParams();
      if (index >= 0 && params != null) {
        // إعادة ربط ذرّية داخل الإطار نفسه.
        group.removeView(webView);
        group.addView(webView, index, params);
      }
    }
    webView.requestFocus();
    webView.invalidate();
    webView.requestLayout();
    // The flag is cleared only after a restore has actually run.
    needsSurfaceRestore = false;

    // إشارة اختيارية للواجهة لإعادة الرسم عند توفّرها.
    webView.post(
        () -> webView.evaluateJavascript("window.__obdanoRepaintSurface&&window.__obdanoRepaintSurface()", null));

    // فحص دلالي مؤجَّل: نتحقق أن جذر التطبيق ما زال حيّاً
    webView.postDelayed(() -> probeLivingDocument(webView), 450);
  }

  /** إن فرغ جذر التطبيق (جسم أبيض) أعد تحميل الصفحة بدل ترك المستخدم أمام فراغ. */
  private void probeLivingDocument(WebView webView) {
    if (webView == null) return;
    String probe =
        "(function(){var r=document.getElementById('root');"
            + "return (r&&r.childElementCount>0)?'alive':'blank';})()";
    try {
      webView.evaluateJavascript(
          probe,
          value -> {
            // The callback receives a JSON-encoded string such as "\"blank\"", so contains()
            // matches despite the quotes. A null result causes no reload.
            if (value != null && value.contains("blank")) reloadWebView(webView);
          });
    } catch (RuntimeException ignored) {
      // If evaluation itself throws, the page is reloaded as though it were blank.
      reloadWebView(webView);
    }
  }

  private void paintWindowCanvas() {
    boolean night =
        (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    int color = night ? CANVAS_DARK : CANVAS_LIGHT;

    // لونان متطابقان: خلفية النافذة (تظهر أثناء ما قبل أول إطار) + خلفية محتوى
    // الأكتفيتي. بدونهما تبقى إحدى الطبقتين بيضاء سواء كان الثيم داكناً أو فاتحاً.
    getWindow().setBackgroundDrawable(new ColorDrawable(color));
    View content = findViewById(android.R.id.content);
    if (content != null) content.setBackgroundColor(color);

    // ألوان إجبارية على مستوى عرض الويب أيضاً
    WebView wv = webViewOrNull();
    if (wv == null) return;
    // If the WebView does not exist yet, only the window and content backgrounds are painted.
    wv.setBackgroundColor(color);
    ViewParent parent = wv.getParent();
    if (parent instanceof View) {
      ((View) parent).setBackgroundColor(color);
    }
  }

  /** يُعيد null إن لم يكن الجسر جاهزاً. */
  private WebView webViewOrNull() {
    if (getBridge() == null) return null;
    return getBridge().getWebView();
  }

  private void reloadWebView(WebView webView) {
    if (webView == null) return;
    long now = SystemClock.elapsedRealtime();
    // Blank probes go through this limiter. With a reload at 10000 ms, a request at 15000 is
    // dropped and one at 18000 proceeds.
    if ((now - lastBlankReloadAt) < RELOAD_GAP_MS) return;
    lastBlankReloadAt = now;
    webView.post(
        () -> {
          String url = webView.getUrl();
          // لا نُحمّل about:blank أو رابطاً فارغاً؛ عندها نكتفي بـ reload().
          if (url != null && !url.isEmpty() && !"about:blank".equals(url)) webView.loadUrl(url);
          else webView.reload();
        });
  }
}
