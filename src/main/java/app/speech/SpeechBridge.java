/*
 * Connects the WebView page to native text-to-speech, microphone recording and saving exported
 * files into the shared Downloads collection. Every message to the page is a JSON envelope from
 * newEnvelope, handed to the main-looper handler by postToWeb. An export runs as startExport
 * staging a cache file on the single-thread executor, then handleChunk queuing ordered chunk
 * writes on that same executor; saveToDownloads copies a finished file into MediaStore. Speech
 * requests audio focus before speaking and gives it back through abandonAudioFocus when stopped or
 * when SpeechCallback reports the end. destroy stops recording and speech, queues the abort of
 * open downloads and detaches the page listener.
 */
package app.speech;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;

import app.bridge.FeatureStatus;
import app.bridge.WebMessageHandler;
import app.feature.WebFeatures;
import app.webcompat.PeerRegistry;

import com.eltato.softerloop.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native text-to-speech, microphone recording and staged export saving for the WebView.
 */
public final class SpeechBridge {
    public final MainActivity activity;
    public final Context context;
    public final WebView webView;
    /**
     * Main-thread handler used for page messages, toasts and audio focus callbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AudioManager audioManager;
    /**
     * Built once so that the same request object is passed to both requestAudioFocus and
     * abandonAudioFocusRequest, which the platform pairs by identity.
     */
    public final AudioFocusRequest audioFocusRequest;
    public final AudioRecorder recorder;
    /**
     * One worker thread, so staging, chunk writes and aborts for exports run one after another in
     * submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Open export sessions keyed by sanitized id; tasks on the executor add, read and remove
     * entries.
     */
    public final HashMap<String, DownloadEntry> downloads = new HashMap<>();
    public TextToSpeech tts;
    /**
     * Volatile because speak sets it on the caller's thread while SpeechCallback clears it from
     * the engine's callback thread.
     */
    public volatile String utteranceId;
    /**
     * speak and postVoices refuse to use the engine until this is true.
     */
    public boolean ttsReady = false;
    public volatile String pendingRequestId;
    public boolean voicesRequested = false;
    /**
     * Tracks whether focus was granted, so abandonAudioFocus releases it once per grant.
     */
    public boolean audioFocusHeld = false;
    public volatile boolean shuttingDown = false;
    public boolean webMessageListenerAttached = false;

    public SpeechBridge(MainActivity activity, WebView webView, MainActivity owner) {
        context = activity.getApplicationContext();
        this.webView = webView;
        this.activity = owner;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // Transient gain fits single utterances; focus-change events arrive on mainHandler.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(new AudioFocusListener(this), mainHandler)
                .build();
        recorder = new AudioRecorder(new WebMessageHandler(this));
    }

    /**
     * Builds the common envelope with a marker key and the message type; put only declares
     * JSONException here, since a string key with an int or string value does not trigger it.
     */
    public static JSONObject newEnvelope(String type) {
        JSONObject message = new JSONObject();
        try {
            message.put("__softerloop", 1);
            message.put("type", type);
        } catch (JSONException ignored) {}
        return message;
    }

    /**
     * WebView must be touched from the main thread, so delivery is posted there instead of run on
     * the calling thread.
     */
    public final void postToWeb(JSONObject message) {
        mainHandler.post(new MainHandlerTask(this, message, MainHandlerTask.ACT_POST_TO_WEB));
    }

    public final void postTtsEvent(String id, String event, String error) {
        // Events without an id are dropped, so the page only hears about utterances it can match.
        if (id == null || id.isEmpty()) return;
        JSONObject message = newEnvelope("ttsEvent");
        try {
            message.put("id", id);
            message.put("event", event);
            if (error != null) message.put("error", error);
        } catch (JSONException ignored) {}
        postToWeb(message);
    }

    /**
     * Answers a voice-list request; when the engine is not ready or returns no voices the page
     * still gets an empty list.
     */
    public final void postVoices() {
        voicesRequested = false;
        JSONArray voices = new JSONArray();
        TextToSpeech engine = tts;
        if (ttsReady && engine != null) {
            Set<Voice> source = engine.getVoices();
            if (source != null) {
                ArrayList<Voice> sorted = new ArrayList<>(source);
                // Sorting by the two VoiceMapper keys gives the page the same order on every call,
                // whatever order the engine's set iterates in.
                sorted.sort(Comparator.comparing(
                        new VoiceMapper(0)).thenComparing(new VoiceMapper(1)));
                for (Voice voice : sorted) {
                    JSONObject json = new JSONObject();
                    try {
                        // A voice without a locale is listed with an empty lang.
                        String language = voice.getLocale() != null
                                ? voice.getLocale().toLanguageTag() : "";
                        json.put("name", voice.getName());
                        json.put("voiceURI", voice.getName());
                        json.put("lang", language);
                        json.put("localService", !voice.isNetworkConnectionRequired());
                        json.put("default", false);
                        voices.put(json);
                    } catch (JSONException ignored) {}
                }
            }
        }
        JSONObject message = newEnvelope("ttsVoices");
        try {
            message.put("voices", voices);
        } catch (JSONException ignored) {}
        postToWeb(message);
    }

    /**
     * Validates the command, takes audio focus, picks a voice or language, applies rate and pitch,
     * then speaks; every refusal is reported as a ttsEvent error with the id.
     */
    public final void speak(JSONObject command) {
        TextToSpeech engine = tts;
        if (!ttsReady || engine == null) {
            postTtsEvent(command.optString("id", ""), "error", "not-supported");
            return;
        }
        String id = sanitizeId(command.optString("id", ""));
        String text = command.optString("text", "");
        String voiceURI = command.optString("voiceURI", "");
        String lang = command.optString("lang", "");
        // Values are clamped, not rejected: rate 10 becomes 4.0, rate 0 becomes 0.1, and volume
        // 1.5 becomes 1.0.
        float rate = (float) Math.max(0.1, Math.min(4.0, command.optDouble("rate", 1.0)));
        float pitch = (float) Math.max(0.1, Math.min(2.0, command.optDouble("pitch", 1.0)));
        float volume = (float) Math.max(0.0, Math.min(1.0, command.optDouble("volume", 1.0)));
        // A bad id, empty text or text above the engine's input limit is rejected before focus is
        // requested, so no focus is taken for it.
        if (id == null || text.isEmpty()
                || text.length() > TextToSpeech.getMaxSpeechInputLength()) {
            postTtsEvent(id != null ? id : "", "error", "invalid-argument");
            return;
        }
        // Without an AudioManager speech proceeds without requesting focus.
        boolean focused = true;
        if (audioManager != null) {
            try {
                focused = audioManager.requestAudioFocus(audioFocusRequest)
                        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                // Held is recorded only when granted, so a later abandon does not release focus
                // that was never gained.
                audioFocusHeld = focused;
            } catch (RuntimeException ignored) {
                audioFocusHeld = false;
                focused = false;
            }
        }
        if (!focused) {
            postTtsEvent(id, "error", "audio-focus-denied");
            return;
        }
        // A voiceURI is matched against voice names; when none matches, the engine keeps its
        // previous voice, and lang is ignored whenever voiceURI is given.
        if (!voiceURI.isEmpty()) {
            Set<Voice> voices = engine.getVoices();
            if (voices != null) {
                for (Voice voice : voices) {
                    if (voiceURI.equals(voice.getName())) {
                        engine.setVoice(voice);
                        break;
                    }
                }
            }
        } else if (!lang.isEmpty()) {
            try {
                engine.setLanguage(Locale.forLanguageTag(lang));
            } catch (RuntimeException ignored) {}
        }
        engine.setSpeechRate(rate);
        engine.setPitch(pitch);
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
        // Set before speak so that callbacks arriving at once can match this id in SpeechCallback.
        utteranceId = id;
        // QUEUE_FLUSH drops whatever the engine was still saying or had queued.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, params, id)
                == TextToSpeech.ERROR) {
            // On immediate failure no callback will follow, so the id and focus are released here.
            utteranceId = null;
            abandonAudioFocus();
            postTtsEvent(id, "error", "synthesis-failed");
        }
    }

    /**
     * Stopping may make the engine fire onStop for the current utterance; clearing the id and
     * focus here covers the case where no callback comes.
     */
    public final void stopSpeech() {
        TextToSpeech engine = tts;
        if (engine != null) {
            try {
                engine.stop();
            } catch (RuntimeException ignored) {}
        }
        utteranceId = null;
        abandonAudioFocus();
    }

    /**
     * Accepts 1 to 72 characters of letters, digits, '-' and '_', e.g. "job_7-a" passes and "a b"
     * or "../x" gives null; isLetterOrDigit also accepts non-ASCII letters.
     */
    public static String sanitizeId(String value) {
        if (value == null || value.isEmpty() || value.length() > 72) return null;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (!Character.isLetterOrDigit(current) && current != '-' && current != '_') {
                return null;
            }
        }
        return value;
    }

    /**
     * Cleans the name, MIME type and language, checks size and chunk count, then queues staging;
     * invalid input is answered at once with an "invalid" result.
     */
    public final void startExport(JSONObject command) {
        String id = sanitizeId(command.optString("id", ""));
        String rawName = command.optString("fileName", "softerloop-export.txt");
        String name = rawName == null ? "" : rawName.trim();
        if (name.isEmpty()) name = "softerloop-export";
        // Path and reserved characters become '-', whitespace runs collapse, and leading dots are
        // stripped, e.g. "../a:b.txt" becomes "-a-b.txt".
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-")
                .replaceAll("\\s+", " ").trim();
        while (name.startsWith(".")) name = name.substring(1);
        if (name.isEmpty()) name = "softerloop-export";
        // Names are cut to 120 characters.
        if (name.length() > 120) name = name.substring(0, 120);
        String mime = command.optString("mimeType", "application/octet-stream");
        // Parameters after ';' are dropped and the type is lowercased, e.g. "Text/Plain;
        // charset=utf-8" becomes "text/plain"; anything not shaped like type/subtype falls back to
        // application/octet-stream.
        if (mime == null
                || !mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT)
                        .matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")) {
            mime = "application/octet-stream";
        } else {
            mime = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        }
        String lang = command.optString("lang", "en");
        // Any tag starting with "tr" selects "tr"; everything else, including a missing lang,
        // selects "en".
        lang = (lang != null && lang.toLowerCase(Locale.ROOT).startsWith("tr")) ? "tr" : "en";
        long size = command.optLong("size", -1L);
        int chunks = command.optInt("totalChunks", -1);
        // Missing size or totalChunks default to -1 and so fail; size may be 0 to 32 MiB and
        // chunks 0 to 1000.
        if (id == null || size < 0 || size > 33554432L
                || chunks < 0 || chunks > 1000) {
            postDownloadResult(id != null ? id : "", false, name, lang, "invalid");
            return;
        }
        executor.execute(new StageDownloadTask(this, id, name, mime, lang, size, chunks));
    }

    public final void handleChunk(JSONObject command) {
        String id = sanitizeId(command.optString("id", ""));
        int index = command.optInt("index", -1);
        String data = command.optString("data", "");
        // 163840 Base64 characters decode to at most 122880 bytes, bounding each chunk before it
        // reaches the executor.
        if (id == null || index < 0 || data.isEmpty()
                || data.length() > 163840) {
            // With a usable id, a FileSaveTask with argument 1 is queued on the same executor, so
            // it runs after any chunks already queued for that id.
            if (id != null) executor.execute(new FileSaveTask(this, id, 1));
            return;
        }
        executor.execute(new ChunkWriteTask(this, id, index, data));
    }

    /**
     * Removes the session, closes its stream once and deletes the staged file; an unknown id does
     * nothing.
     */
    public final void closeDownload(String id) {
        DownloadEntry entry = downloads.remove(id);
        if (entry == null) return;
        if (!entry.closed) {
            try {
                entry.stream.close();
            } catch (IOException ignored) {}
            entry.closed = true;
        }
        deleteQuietly(entry.file);
    }

    /**
     * Copies a staged file into Downloads through MediaStore, returning true only when the whole
     * copy completes; below API 29 it returns false without writing.
     */
    public final boolean saveToDownloads(File sourceFile, String fileName, String mime) {
        ContentResolver resolver = context.getContentResolver();
        Uri target = null;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/SofterLoop");
                // The row starts pending so other apps do not see the file while it is being
                // written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                target = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // A null insert means MediaStore refused the row, and there is nothing to clean
                // up.
                if (target == null) return false;
                try (InputStream input = new BufferedInputStream(new FileInputStream(sourceFile));
                     OutputStream output = new BufferedOutputStream(
                            resolver.openOutputStream(target, "w"))) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    output.flush();
                }
                // Clearing IS_PENDING only after the streams close publishes the finished file.
                ContentValues completed = new ContentValues();
                completed.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(target, completed, null, null);
                return true;
            }
            return false;
        } catch (IOException | RuntimeException ignored) {
            // Any failure after insert removes the half-written row so no partial file stays in
            // Downloads.
            if (target != null) {
                try { resolver.delete(target, null, null); } catch (RuntimeException ignored2) {}
            }
            return false;
        }
    }

    /** Posts the result to the page and shows a toast on the main thread. */
    public final void postDownloadResult(String id, boolean ok, String fileName, String lang, String error) {
        // error must not be null; an empty string leaves the error key out of the message.
        JSONObject message = newEnvelope("downloadResult");
        try {
            message.put("id", id);
            message.put("ok", ok);
            message.put("fileName", fileName);
            message.put("lang", lang);
            if (!error.isEmpty()) message.put("error", error);
        } catch (JSONException ignored) {}
        postToWeb(message);
        // The toast is posted separately so it shows even though the web message is delivered
        // asynchronously.
        mainHandler.post(new SaveResultToast(this, ok, lang, fileName));
    }

    /**
     * Claims the recorder for this id and starts recording on the recorder's own executor; a
     * missing or bad id is ignored without a reply.
     */
    public final void startMicRecord(JSONObject command) {
        String id = sanitizeId(command.optString("id", ""));
        if (id == null) return;
        // Quick check without the lock answers "busy" through the bridge; the checks under the
        // lock below catch races with the recorder thread.
        if (pendingRequestId != null || recorder.activeId != null) {
            postMicRecordError(id, "busy");
            return;
        }
        pendingRequestId = id;
        // shutDown and activeId are rechecked under the recorder lock, and errors from here on go
        // through the recorder's callback.
        synchronized (recorder.lock) {
            if (recorder.shutDown) {
                recorder.callback.onRecordError(id, "unavailable");
                return;
            }
            if (recorder.activeId != null) {
                recorder.callback.onRecordError(id, "busy");
                return;
            }
            // Taking the slot and resetting both stop flags together means a new recording never
            // inherits a stop or cancel meant for the previous one.
            recorder.activeId = id;
            recorder.stopRequested = false;
            recorder.cancelRequested = false;
        }
        try {
            recorder.executor.execute(new MainHandlerTask(recorder, id, MainHandlerTask.ACT_RECORD));
        } catch (RejectedExecutionException ignored) {
            synchronized (recorder.lock) {
                if (id.equals(recorder.activeId)) {
                    recorder.activeId = null;
                }
            }
            recorder.callback.onRecordError(id, "unavailable");
        }
    }

    /**
     * Clears the pending request if it is this id, then asks the recorder to stop, discarding the
     * recording when cancel is true.
     */
    public final void stopMicRecord(JSONObject command, boolean cancel) {
        String id = sanitizeId(command.optString("id", ""));
        if (id == null) return;
        if (id.equals(pendingRequestId)) pendingRequestId = null;
        recorder.stop(id, cancel);
    }

    public final void postMicRecordError(String id, String error) {
        JSONObject message = newEnvelope("micRecordError");
        try {
            message.put("id", id);
            message.put("error", error);
        } catch (JSONException ignored) {}
        postToWeb(message);
    }

    /**
     * Does nothing for null or missing files, and a false result from delete is ignored.
     */
    public static void deleteQuietly(File file) {
        if (file == null || !file.exists()) return;
        try { file.delete(); } catch (RuntimeException ignored) {}
    }

    /**
     * The flag is cleared first, so repeated calls, such as stopSpeech followed by
     * SpeechCallback's finish, release focus only once.
     */
    public final void abandonAudioFocus() {
        if (audioFocusHeld) {
            audioFocusHeld = false;
            if (audioManager != null) {
                try {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                } catch (RuntimeException ignored) {}
            }
        }
    }

    /** Releases speech, recording and export resources. */
    public final void destroy() {
        // Flags are raised first so that startMicRecord answers "unavailable" while teardown runs.
        shuttingDown = true;
        recorder.shutDown = true;
        String activeId = recorder.activeId;
        if (activeId != null) {
            recorder.stop(activeId, true);
        }
        // shutdownNow interrupts the recording thread after the active recording was told to
        // cancel.
        recorder.executor.shutdownNow();
        stopSpeech();
        TextToSpeech engine = tts;
        // The field is cleared before shutdown so speak and postVoices see no engine.
        tts = null;
        if (engine != null) engine.shutdown();
        // The abort is queued before shutdown, which still lets queued tasks finish, so it runs
        // after any pending stage or chunk task and closes every open session.
        executor.execute(new SpeechTask(this, SpeechTask.ACT_ABORT_DOWNLOADS));
        executor.shutdown();
        // The listener is removed only if it was attached and both support checks pass; failures
        // are swallowed because the page is going away.
        if (webMessageListenerAttached && WebFeatures.isSupported("WEB_MESSAGE_LISTENER")) {
            try {
                if (!FeatureStatus.WEB_MESSAGE_LISTENER.isSupported()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                PeerRegistry.of(webView)
                        .impl.removeWebMessageListener("SofterLoopNative");
            } catch (RuntimeException ignored) {
            }
        }
    }
}
