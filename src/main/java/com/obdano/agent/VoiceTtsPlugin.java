/*
 * Exposes text-to-speech to the Capacitor web layer, backed by one TextToSpeech engine that is
 * created lazily. speak and stop post their engine work to the main Handler, where speakOnMain
 * picks the locale, rate and pitch and tracks the call in flight. Each speak call resolves once
 * when its utterance finishes, is stopped or is replaced by a newer speak, and rejects on an
 * engine error. handleOnDestroy shuts the engine down and clears it.
 */
package com.obdano.agent;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Native Android TextToSpeech: speaks Arabic by default, US English on request,
 * and falls back to the system locale when the requested language is unavailable.
 */
@CapacitorPlugin(name = "VoiceTts")
public class VoiceTtsPlugin extends Plugin {

    private TextToSpeech tts;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by the engine's init callback; isAvailable reports false until init succeeds, but speak
     * does not wait for it.
     */
    private boolean ready = false;
    /** Settles the speak call in flight; a newer speak replaces its listener before flushing it. */
    private Runnable settleSpeaking;

    @Override
    public void load() {
        // Posted rather than run inline so the engine is built on the main looper.
        main.post(this::ensureEngine);
    }

    private void ensureEngine() {
        if (tts != null || getContext() == null) return;
        // Arabic is applied as soon as init succeeds, though speakOnMain sets the language again
        // for every utterance.
        tts = new TextToSpeech(getContext().getApplicationContext(), status -> {
            ready = (status == TextToSpeech.SUCCESS);
            if (ready && tts != null) {
                tts.setLanguage(new Locale("ar"));
            }
        });
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", ready);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            if (tts != null) tts.stop();
            call.resolve();
        });
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        String lang = call.getString("lang", "ar");
        // Rate and pitch default to 1.0; speakOnMain replaces values of zero or below with 1.0.
        float rate = (float) call.getData().optDouble("rate", 1.0);
        float pitch = (float) call.getData().optDouble("pitch", 1.0);
        // Blank text resolves at once without touching the engine or interrupting current speech.
        if (text == null || text.trim().isEmpty()) {
            call.resolve();
            return;
        }
        main.post(() -> speakOnMain(call, text, lang, rate, pitch));
    }

    private void speakOnMain(PluginCall call, String text, String lang, float rate, float pitch) {
        ensureEngine();
        if (tts == null) {
            call.reject("TTS_UNAVAILABLE");
            return;
        }
        // Any lang starting with en, such as en-GB, selects US English; anything else, including
        // null, selects Arabic.
        Locale locale = (lang != null && lang.toLowerCase(Locale.ROOT).startsWith("en"))
                ? Locale.US : new Locale("ar");
        int langResult = tts.setLanguage(locale);
        if (langResult == TextToSpeech.LANG_MISSING_DATA
                || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setLanguage(Locale.getDefault());
        }
        tts.setSpeechRate(rate > 0f ? rate : 1.0f);
        tts.setPitch(pitch > 0f ? pitch : 1.0f);

        final String utteranceId = "obdano-" + System.currentTimeMillis();
        // The call is settled exactly once, whether by onDone, onStop (stop flushed it), a newer
        // speak (which replaces this listener), onError or a synchronous ERROR from speak.
        // Callbacks for other utterance ids are ignored.
        final AtomicBoolean settled = new AtomicBoolean(false);
        final Runnable resolveOnce = () -> { if (settled.compareAndSet(false, true)) call.resolve(); };
        // The previous call is resolved first because, once its listener is replaced, its onDone
        // or onStop can no longer reach it.
        if (settleSpeaking != null) settleSpeaking.run();
        settleSpeaking = resolveOnce;
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String utteranceIdArg) { }
            @Override public void onDone(String utteranceIdArg) {
                if (!utteranceId.equals(utteranceIdArg)) return;
                if (settled.compareAndSet(false, true)) call.resolve();
            }
            @Override public void onStop(String utteranceIdArg, boolean interrupted) {
                if (utteranceId.equals(utteranceIdArg)) resolveOnce.run();
            }
            @Override public void onError(String utteranceIdArg) {
                if (!utteranceId.equals(utteranceIdArg)) return;
                if (settled.compareAndSet(false, true)) call.reject("TTS_ERROR");
            }
        });
        // QUEUE_FLUSH drops any utterance already playing. Its stop callback reaches the new
        // listener, which ignores the other id, so the earlier call relies on the settle done
        // above.
        int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        if (result == TextToSpeech.ERROR && settled.compareAndSet(false, true)) {
            call.reject("TTS_ERROR");
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing tts and ready lets ensureEngine build a fresh engine if the plugin is used
        // again.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
            ready = false;
        }
        super.handleOnDestroy();
    }
}
