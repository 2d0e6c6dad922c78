/*
 * The app's host here, in place of a device: Robolectric launches MainActivity as Android's
 * launcher does, with the stand-in WebView (ShadowSupportWebView) and MediaStore
 * (MediaStoreProvider). It does the host's part only: the speech engine answers the app's init
 * with a few voices, the microphone gives a tone paced at its sample rate, and the permission
 * dialog answers allow. It prints the URL the app loaded,
 * then posts each line of the file named by -Dmessages to the app as the page would and prints
 * what the app did: its messages to the page, what the engine was asked to say, toasts, and
 * started activities. Not part of the test suite: README.md gives the command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Toast;

import com.eltato.softerloop.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    /** The app has answered once it has done nothing new for this long. */
    private static final long QUIET_MS = 600;

    private MainActivity activity;
    private ShadowSupportWebView page;
    private int messagesSeen;
    private int spokenSeen;
    private int toastsSeen;
    private ShadowActivity.PermissionsRequest permissionSeen;

    @Test
    public void start() throws Exception {
        final List<String> lines = Files.readAllLines(Paths.get(System.getProperty("messages")));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-local", Locale.US, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-network", Locale.UK, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, true, null));
        ShadowTextToSpeech.addVoice(new Voice("tr-tr-x-local", Locale.forLanguageTag("tr-TR"),
                Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        ShadowAudioRecord.setSourceProvider(record -> new PacedTone(record.getSampleRate()));
        try {
            final Application app = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
            final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            activity = (MainActivity) Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch)
                    .create().start().resume().visible().get();
            page = Shadow.extract(activity.webView);
            shadowOf(Looper.getMainLooper()).idle();
            final TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (engine != null) {
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            System.out.println("loaded " + page.getLastLoadedUrl());
            for (final String line : lines) {
                if (line.trim().isEmpty()) continue;
                System.out.println("page> " + line);
                page.postFromPage("SofterLoopNative", ORIGIN, true, line);
                settle();
            }
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    /** Runs the main thread and prints what the app does until it has been quiet for a while. */
    private void settle() throws InterruptedException {
        long lastChange = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastChange < QUIET_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            if (report()) {
                lastChange = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    private boolean report() {
        boolean changed = false;
        while (messagesSeen < page.postedToPage.size()) {
            System.out.println("app>  " + page.postedToPage.get(messagesSeen++));
            changed = true;
        }
        final TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine != null) {
            final List<String> spoken = shadowOf(engine).getSpokenTextList();
            while (spokenSeen < spoken.size()) {
                final Voice voice = shadowOf(engine).getCurrentVoice();
                System.out.println("speak: " + spoken.get(spokenSeen++)
                        + " (language " + shadowOf(engine).getCurrentLanguage()
                        + ", voice " + (voice != null ? voice.getName() : "none") + ")");
                changed = true;
            }
        }
        final List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        while (toastsSeen < toasts.size()) {
            final ShadowToast toast = Shadow.extract(toasts.get(toastsSeen++));
            System.out.println("toast: " + ReflectionHelpers.getField(toast, "text"));
            changed = true;
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("activity: " + started);
            changed = true;
        }
        final ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != permissionSeen) {
            permissionSeen = asked;
            System.out.println("permission dialog: " + String.join(", ", asked.requestedPermissions) + " -> allow");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            final int[] results = new int[asked.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            changed = true;
        }
        return changed;
    }

    /** A 440 Hz tone at the recorder's rate, delivered no faster than it would be recorded. */
    static final class PacedTone implements ShadowAudioRecord.AudioRecordSource {
        private final int sampleRate;
        private long sample;

        PacedTone(final int sampleRate) {
            this.sampleRate = sampleRate;
        }

        @Override
        public int readInByteArray(final byte[] data, final int offset, final int size, final boolean blocking) {
            final int samples = size / 2;
            for (int i = 0; i < samples; i++, sample++) {
                final short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / sampleRate));
                data[offset + 2 * i] = (byte) value;
                data[offset + 2 * i + 1] = (byte) (value >> 8);
            }
            try {
                Thread.sleep(samples * 1000L / sampleRate);
            } catch (final InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            return samples * 2;
        }
    }
}
