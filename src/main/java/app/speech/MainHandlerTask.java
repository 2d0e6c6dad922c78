package app.speech;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.webkit.WebMessage;

import com.eltato.softerloop.MainActivity;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One runnable for the bridge's hand-overs between threads, picked by the action code.
 */
public final class MainHandlerTask implements Runnable {
    public static final int ACT_MIC_PERMISSION = 0;
    public static final int ACT_RECORD = 2;
    public static final int ACT_QUEUE_SAVE = 3;
    public static final int ACT_POST_TO_WEB = 4;

    public final int action;
    public final MainActivity activity;
    public final AudioRecorder recorder;
    public final SpeechBridge bridge;
    public final String id;
    public final SaveRequest request;
    public final JSONObject message;

    private MainHandlerTask(final int action, final MainActivity activity, final AudioRecorder recorder,
                            final SpeechBridge bridge, final String id, final SaveRequest request,
                            final JSONObject message) {
        this.action = action;
        this.activity = activity;
        this.recorder = recorder;
        this.bridge = bridge;
        this.id = id;
        this.request = request;
        this.message = message;
    }

    /** Answers the page's microphone permission request; runs on the UI thread. */
    public MainHandlerTask(final MainActivity activity, final String id, final int action) {
        this(action, activity, null, null, id, null, null);
    }

    /** Runs one recording on the recorder's executor. */
    public MainHandlerTask(final AudioRecorder recorder, final String id, final int action) {
        this(action, null, recorder, null, id, null, null);
    }

    /** Queues a save for the document picker; runs on the main thread. */
    public MainHandlerTask(final SpeechBridge bridge, final SaveRequest request, final int action) {
        this(action, null, null, bridge, null, request, null);
    }

    /** Delivers a message to the page; runs on the main thread. */
    public MainHandlerTask(final SpeechBridge bridge, final JSONObject message, final int action) {
        this(action, null, null, bridge, null, null, message);
    }

    @Override
    public void run() {
        switch (action) {
            case ACT_MIC_PERMISSION:
                requestMicPermission();
                break;
            case ACT_RECORD:
                record();
                break;
            case ACT_QUEUE_SAVE:
                // A save finished after shutdown has no picker to go to, so its file is dropped.
                if (bridge.shuttingDown) {
                    SpeechBridge.deleteQuietly(request.file);
                    return;
                }
                bridge.activity.saveQueue.add(request);
                bridge.activity.startNextSave();
                break;
            case ACT_POST_TO_WEB:
            default:
                // Nothing reaches the page once the bridge is shutting down.
                if (bridge.shuttingDown) return;
                bridge.webView.postWebMessage(new WebMessage(message.toString()),
                        Uri.parse("https://appassets.androidplatform.net"));
                break;
        }
    }

    /**
     * With the permission held the page is answered at once; otherwise the system asks, and
     * onRequestPermissionsResult answers the id kept in pendingMicRequestId.
     */
    private void requestMicPermission() {
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            final SpeechBridge localBridge = activity.bridge;
            if (localBridge != null) {
                final JSONObject payload = SpeechBridge.newEnvelope("micPermissionResult");
                try {
                    payload.put("id", id);
                    payload.put("granted", true);
                } catch (final JSONException ignored) {
                }
                localBridge.postToWeb(payload);
            }
            return;
        }
        activity.pendingMicRequestId = id;
        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                MainActivity.REQUEST_MIC_PERMISSION);
    }

    /**
     * Records until stopped and sends the PCM as WAV. A cancelled session sends nothing: whoever
     * cancelled it answers the page. The recorder is always released and the session freed.
     */
    private void record() {
        RecordConfig config = null;
        byte[] wav = null;
        String error = null;
        final boolean cancelled;
        try {
            try {
                config = AudioRecorder.createRecord();
            } catch (final SecurityException denied) {
                throw new RecorderException("permission");
            }
            if (config == null) {
                throw new RecorderException("unavailable");
            }
            synchronized (recorder.lock) {
                recorder.record = config.record;
            }
            config.record.startRecording();
            if (config.record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new RecorderException("start");
            }
            recorder.callback.notifyMicStarted(id, config.sampleRate);
            final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            final byte[] buffer = new byte[config.bufferSize];
            while (!recorder.stopRequested) {
                final int read = config.record.read(buffer, 0, buffer.length);
                // A read cut short by stop() is not a failure.
                if (read < 0 && !recorder.stopRequested) {
                    throw new RecorderException("read");
                }
                if (read > 0) {
                    pcm.write(buffer, 0, read);
                }
            }
            wav = AudioRecorder.wrapPcmAsWav(pcm.toByteArray(), config.sampleRate);
        } catch (final RecorderException failure) {
            error = failure.message;
        } finally {
            synchronized (recorder.lock) {
                cancelled = recorder.cancelRequested;
                recorder.record = null;
                if (id.equals(recorder.activeId)) {
                    recorder.activeId = null;
                }
            }
            if (config != null) {
                AudioRecorder.releaseRecord(config.record);
            }
        }
        if (cancelled) {
            return;
        }
        if (error != null) {
            recorder.callback.onRecordError(id, error);
        } else {
            recorder.callback.sendMicRecording(id, wav);
        }
    }
}
