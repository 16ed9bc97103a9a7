package com.obdano.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obdano.agent.stubs.PageDriver;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceTtsPluginTest {
  @Before
  public void launch() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    PageDriver.device(true, null);
    PageDriver.launch();
  }

  static JSONObject call(String method, String options) throws Exception {
    JSONObject answer = PageDriver.call("VoiceTts", method, new JSONObject(options));
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer;
  }

  @Test
  public void speaksInTheAskedLanguageOnceTheEngineIsReady() throws Exception {
    assertTrue(call("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
    var tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

    call("speak", "{\"text\":\"hello\",\"lang\":\"en-GB\",\"rate\":1.5,\"pitch\":0}");
    assertEquals("hello", tts.getLastSpokenText());
    assertEquals(Locale.US, tts.getCurrentLanguage());

    call("speak", "{\"text\":\"مرحبا\",\"lang\":\"fr\"}");
    assertEquals("مرحبا", tts.getLastSpokenText());
    assertEquals(new Locale("ar"), tts.getCurrentLanguage());

    tts.clearLastSpokenText();
    call("speak", "{\"text\":\"   \"}");
    assertNull(tts.getLastSpokenText());

    call("stop", "{}");
    assertTrue(tts.isStopped());
  }
}
