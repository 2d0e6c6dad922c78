/*
 * Holds a reference to one SpeechBridge.
 */
package app.speech;

public final class SpeechHolder {
	public final SpeechBridge manager;

	public SpeechHolder(final SpeechBridge manager) {
		this.manager = manager;
	}
}
