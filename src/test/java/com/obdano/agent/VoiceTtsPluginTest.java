/*
 * Robolectric tests of the VoiceTts plugin, driven through the page's message handler or by direct
 * invocation. The shadow speech engine offers only US English and Arabic, so the tests can see
 * which language the plugin settles on when the asked one is missing. The second test checks that
 * a speak call cut off by a newer one still gets an answer.
 */
package com.obdano.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.obdano.agent.stubs.PageDriver;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceTtsPluginTest {
  @Before
  public void launch() throws Exception {
    // Only these two locales are available, so en-GB and fr both have to fall back.
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    PageDriver.device(true, null);
    // launch also reports the engine as ready, which the speak calls below rely on.
    PageDriver.launch();
  }

  static JSONObject call(String method, String options) throws Exception {
    JSONObject answer = PageDriver.call("VoiceTts", method, new JSONObject(options));
    // The whole answer is the failure message, so any error the plugin returns shows up in the
    // test output.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer;
  }

  @Test
  public void speaksInTheAskedLanguageOnceTheEngineIsReady() throws Exception {
    assertTrue(call("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
    var tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

    // en-GB is not available, yet the engine ends on Locale.US; a rate of 1.5 and a pitch of 0
    // must still be accepted.
    call("speak", "{\"text\":\"hello\",\"lang\":\"en-GB\",\"rate\":1.5,\"pitch\":0}");
    assertEquals("hello", tts.getLastSpokenText());
    assertEquals(Locale.US, tts.getCurrentLanguage());

    // French is not available, and for Arabic text the engine ends on Arabic.
    call("speak", "{\"text\":\"مرحبا\",\"lang\":\"fr\"}");
    assertEquals("مرحبا", tts.getLastSpokenText());
    assertEquals(new Locale("ar"), tts.getCurrentLanguage());

    tts.clearLastSpokenText();
    // Text that is only whitespace must succeed without speaking anything.
    call("speak", "{\"text\":\"   \"}");
    assertNull(tts.getLastSpokenText());

    call("stop", "{}");
    assertTrue(tts.isStopped());
  }

  @Test
  public void settlesASpeakThatANewerSpeakCutsOff() throws Exception {
    Bridge bridge = PageDriver.activity.get().getBridge();
    WebView wv = bridge.getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge");
    // Both speaks reach the plugin, as from the bridge's thread, before the engine speaks the first.
    for (String id : new String[] {"first", "second"}) {
      JSObject options = new JSObject().put("text", id);
      // invoke is called directly, as from the bridge's thread, so both calls are queued before
      // the main looper runs any task.
      bridge.getPlugin("VoiceTts").invoke("speak", new PluginCall(handler, "VoiceTts", id, "speak", options));
    }
    Set<String> answered = new HashSet<>();
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // One task at a time, because the shadow WebView keeps only the last script it evaluated;
    // reading it after every task catches both fromNative answers.
    while (!main.isIdle()) {
      main.runOneTask();
      String js = shadowOf(wv).getLastEvaluatedJavascript();
      if (js != null && js.startsWith("window.Capacitor.fromNative(")) answered.add(js);
    }
    assertEquals("second", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    assertEquals(answered.toString(), 2, answered.size());
    // The first call, which the second cut off, must still have been answered.
    assertTrue(answered.toString(), answered.stream().anyMatch(js -> js.contains("\"callbackId\":\"first\",")));
  }
}
