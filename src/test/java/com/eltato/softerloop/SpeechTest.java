/*
 * Checks the app's text-to-speech bridge through Robolectric's shadow engine. Page messages
 * ttsGetVoices, ttsSpeak and ttsCancel go in, and ttsVoices lists and ttsEvent reports come back.
 * The engine is created with the activity, but it only becomes usable when a test fires its init
 * callback through ready. Requests made before that call show how the app treats an engine that is
 * not yet ready. Voices are registered on the shadow before the app is launched.
 */
package com.eltato.softerloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * The one Turkish voice, looked up by its name "tr-b" in the speak test; it is created not
     * requiring the network.
     */
    private static final Voice TR = new Voice("tr-b", Locale.forLanguageTag("tr-TR"), 400, 200, false, null);

    /**
     * Fires the init callback of the most recently created engine with the given status, then runs
     * the main thread so that replies produced by init are posted before the caller checks them.
     */
    private static TextToSpeech ready(int status) {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        RunningApp.idle();
        return engine;
    }

    /**
     * Flattens each ttsEvent to "id:event:error"; optString leaves the error part empty when the
     * event has none, as in "u1:start:".
     */
    private static List<String> events(RunningApp app) throws Exception {
        List<String> events = new ArrayList<>();
        for (JSONObject event : app.replies("ttsEvent")) {
            events.add(event.getString("id") + ":" + event.getString("event") + ":" + event.optString("error"));
        }
        return events;
    }

    @Test
    public void voicesAreListedOnceTheEngineIsReadyInLanguageThenNameOrder() throws Exception {
        ShadowTextToSpeech.addVoice(TR);
        ShadowTextToSpeech.addVoice(new Voice("en-z", Locale.US, 400, 200, true, null));
        ShadowTextToSpeech.addVoice(new Voice("en-a", Locale.US, 400, 200, false, null));
        RunningApp app = new RunningApp();
        app.post("{\"type\":\"ttsGetVoices\"}");
        // A request before init gets no answer yet; init then answers it, which is why two
        // ttsVoices replies exist after the second request.
        assertTrue(app.replies("ttsVoices").isEmpty());
        ready(TextToSpeech.SUCCESS);
        app.post("{\"type\":\"ttsGetVoices\"}");
        List<JSONObject> answers = app.replies("ttsVoices");
        assertEquals(2, answers.size());
        JSONArray voices = answers.get(1).getJSONArray("voices");
        // Sorted by language, then by name, whatever the order they were added in: "en-a" before
        // "en-z" within en-US, then tr-TR.
        assertEquals("en-a", voices.getJSONObject(0).getString("voiceURI"));
        assertEquals("en-z", voices.getJSONObject(1).getString("name"));
        assertEquals("tr-TR", voices.getJSONObject(2).getString("lang"));
        // en-z was created requiring the network, so it is not reported as a local service.
        assertEquals(false, voices.getJSONObject(1).getBoolean("localService"));
        // The request held until init and the later request get identical lists.
        assertEquals(answers.get(0).toString(), answers.get(1).toString());
    }

    @Test
    public void failedInitAnswersAnEmptyList() throws Exception {
        ShadowTextToSpeech.addVoice(TR);
        RunningApp app = new RunningApp();
        app.post("{\"type\":\"ttsGetVoices\"}");
        // A failed init still answers the waiting request, with an empty voice list.
        ready(TextToSpeech.ERROR);
        assertEquals(0, app.replies("ttsVoices").get(0).getJSONArray("voices").length());
    }

    @Test
    public void speaksWithFocusAndReportsTheEnginesEvents() throws Exception {
        ShadowTextToSpeech.addVoice(TR);
        RunningApp app = new RunningApp();
        TextToSpeech engine = ready(TextToSpeech.SUCCESS);
        app.post("{\"type\":\"ttsSpeak\",\"id\":\"u1\",\"text\":\"Merhaba\",\"voiceURI\":\"tr-b\",\"rate\":10}");
        assertEquals("Merhaba", shadowOf(engine).getLastSpokenText());
        assertEquals(TR, shadowOf(engine).getCurrentVoice());
        Bundle params = ReflectionHelpers.getField(engine, "mParams");
        // A requested rate of 10 reaches the engine as 400, the value setSpeechRate stores for a
        // rate of 4.0, so the page's rate is held at 4.
        assertEquals(400, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // Both the start and the end of the utterance reach the page, each with an empty error
        // part.
        assertEquals(List.of("u1:start:", "u1:end:"), events(app));
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        // Audio focus has been released after the utterance ended.
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusRequest() != null);

        app.post("{\"type\":\"ttsSpeak\",\"id\":\"u2\",\"text\":\"Merhaba\",\"lang\":\"tr-TR\"}");
        // A page cancel stops the engine; the stop callback that follows, with interrupted true,
        // is reported as error "interrupted".
        app.post("{\"type\":\"ttsCancel\"}");
        assertTrue(shadowOf(engine).isStopped());
        shadowOf(engine).getUtteranceProgressListener().onStop("u2", true);
        app.post("{\"type\":\"ttsSpeak\",\"id\":\"u3\",\"text\":\"x\"}");
        // A transient focus loss also stops speech; its stop callback, with interrupted false,
        // becomes error "canceled".
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        RunningApp.idle();
        assertTrue(shadowOf(engine).isStopped());
        shadowOf(engine).getUtteranceProgressListener().onStop("u3", false);
        assertTrue(events(app).contains("u2:error:interrupted"));
        assertTrue(events(app).contains("u3:error:canceled"));
    }

    @Test
    public void badRequestsAreAnsweredWithTheirError() throws Exception {
        RunningApp app = new RunningApp();
        // Before init, speech fails at once as not-supported instead of waiting, unlike
        // ttsGetVoices.
        app.post("{\"type\":\"ttsSpeak\",\"id\":\"e1\",\"text\":\"early\"}");
        ready(TextToSpeech.SUCCESS);
        app.post("{\"type\":\"ttsSpeak\",\"id\":\"e2\",\"text\":\"\"}");
        // One character over the engine's maximum input length is refused in the same way as empty
        // text.
        app.post("{\"type\":\"ttsSpeak\",\"id\":\"e3\",\"text\":\"" + "a".repeat(TextToSpeech.getMaxSpeechInputLength() + 1) + "\"}");
        // An id the page could not match gets no event at all.
        app.post("{\"type\":\"ttsSpeak\",\"id\":\"bad id\",\"text\":\"x\"}");
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        // The shadow refuses the next focus request, so e4 fails with audio-focus-denied.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        app.post("{\"type\":\"ttsSpeak\",\"id\":\"e4\",\"text\":\"x\"}");
        assertEquals(List.of("e1:error:not-supported", "e2:error:invalid-argument", "e3:error:invalid-argument",
                "e4:error:audio-focus-denied"), events(app));
    }
}
