/*
 * Maps a TTS Voice to a string. Kind 0 gives its locale as a language tag, or an empty string when
 * it has no locale; any other kind gives the voice name.
 */
package app.speech;

import android.speech.tts.Voice;

import java.util.function.Function;

public final class VoiceMapper implements Function<Voice, String> {
    public final int kind;

    public VoiceMapper(final int kind) {
        this.kind = kind;
    }

    public String apply(Voice voice) {
        switch (kind) {
            case 0:
                return voice.getLocale() != null ? voice.getLocale().toLanguageTag() : "";
            default:
                return voice.getName();
        }
    }
}
