/*
 * Wraps a single untyped target, and each method casts it to the type that method needs: a WebView
 * provider factory for feature names, statics and WebView creation, a profile-install receiver for
 * result logging, a speech bridge for microphone events, a list of asset routes for serving app
 * files, or a speech holder for web messages. Which methods work therefore depends on what the
 * constructor was given, and a mismatched target throws ClassCastException. onPostMessage is the
 * main entry point. It unwraps the payload, accepts only String messages from the app's main
 * frame, parses them as JSON and dispatches on the "type" field to speech, recording, download,
 * clipboard, language, theme and link actions.
 */
package app.bridge;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.PersistableBundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller;

import com.eltato.softerloop.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;

import app.profile.ResultCallback;
import app.speech.ActivityAction;
import app.speech.AssetLoader;
import app.speech.FileSaveTask;
import app.speech.MainHandlerTask;
import app.speech.SpeechBridge;
import app.speech.SpeechHolder;
import app.speech.UiUpdateTask;
import app.web.AssetRoute;
import app.web.MessagePayload;

public final class WebMessageHandler
		implements
		WebMessageListenerBoundaryInterface,
		ResultCallback,
		FeatureProvider {

	/**
	 * Holds the object for this instance's role; methods cast it on every call, so one instance
	 * can serve only the roles that match what was stored here.
	 */
	public Object target;

	public WebMessageHandler(final Object obj) {
		this.target = obj;
	}

	@Override
	public void logCompressedProfile() {
		Log.d("ProfileInstaller",
				"DIAGNOSTIC_PROFILE_IS_COMPRESSED");
	}

	/**
	 * Passes through the factory's own feature list, unlike getSupportedFeatures, which returns
	 * this handler's fixed list.
	 */
	@Override
	public String[] fetchFeatureNames() {
		return ((WebViewProviderFactoryBoundaryInterface) this.target)
				.getSupportedFeatures();
	}

	/**
	 * Maps the result code to its constant name for the log, then records the code on the receiver
	 * held in target; an unrecognised code logs an empty message but is still recorded.
	 */
	@Override
	public void onInstallResult(final int code,
			final Object error) {
		String s = "";
		switch (code) {
			default: {
				break;
			}
			case ProfileInstaller.RESULT_INSTALL_SUCCESS: {
				s = "RESULT_INSTALL_SUCCESS";
				break;
			}
			case ProfileInstaller.RESULT_ALREADY_INSTALLED: {
				s = "RESULT_ALREADY_INSTALLED";
				break;
			}
			case ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS: {
				s = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
				break;
			}
			case ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION: {
				s = "RESULT_UNSUPPORTED_ART_VERSION";
				break;
			}
			case ProfileInstaller.RESULT_NOT_WRITABLE: {
				s = "RESULT_NOT_WRITABLE";
				break;
			}
			case ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED: {
				s = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
				break;
			}
			case ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS: {
				s = "RESULT_DELETE_SKIP_FILE_SUCCESS";
				break;
			}
			case ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND: {
				s = "RESULT_BASELINE_PROFILE_NOT_FOUND";
				break;
			}
			case ProfileInstaller.RESULT_IO_EXCEPTION: {
				s = "RESULT_IO_EXCEPTION";
				break;
			}
			case ProfileInstaller.RESULT_PARSE_EXCEPTION: {
				s = "RESULT_PARSE_EXCEPTION";
				break;
			}
		}
		// the error results carry a Throwable
		if (code != ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND
				&& code != ProfileInstaller.RESULT_IO_EXCEPTION
				&& code != ProfileInstaller.RESULT_PARSE_EXCEPTION) {
			Log.d("ProfileInstaller", s);
		} else {
			Log.e("ProfileInstaller", s, (Throwable) error);
		}
		((ProfileInstallReceiver) this.target)
				.setResultCode(code);
	}

	/**
	 * Wraps the factory's raw provider object in the support-library interface through reflection,
	 * so callers get a typed proxy; getStatics below does the same for statics.
	 */
	@Override
	public WebViewProviderBoundaryInterface createWebView(
			final WebView webView) {
		return BoundaryInterfaceReflectionUtil
				.castToSuppLibClass(WebViewProviderBoundaryInterface.class,
						((WebViewProviderFactoryBoundaryInterface) this.target)
								.createWebView(webView));
	}

	/**
	 * Sends every chunk in index order and then one complete message carrying size and
	 * totalChunks, so the page can check that it has all parts; id must be non-null because equals
	 * is called on it.
	 */
	public void sendMicRecording(final String id,
			final byte[] wav) {
		final SpeechBridge manager = (SpeechBridge) this.target;
		// the recording with this id is no longer pending
		if (id.equals(manager.pendingRequestId)) {
			manager.pendingRequestId = null;
		}
		// the recording is sent as Base64 chunks of 48 KiB
		final int totalChunks = (wav.length + 49151) / 49152;
		int index = 0;
		int i = 0;
		while (i < wav.length) {
			// 49152 is a multiple of 3, so every chunk but the last encodes to exactly 65536
			// characters with no padding. The chunk strings can therefore be joined before
			// decoding. NO_WRAP keeps line breaks out of the data.
			final String data = Base64.encodeToString(wav,
					i,
					Math.min(49152, wav.length - i),
					Base64.NO_WRAP);
			final JSONObject chunk = SpeechBridge.newEnvelope(
					"micRecordChunk");
			try {
				chunk.put("id", id);
				chunk.put("index", index);
				chunk.put("data", data);
			} catch (final JSONException ex) {
			}
			// post mic record chunk to WebView
			manager.postToWeb(chunk);
			++index;
			// Offset and index advance together; Math.min above makes the last chunk take only the
			// bytes that remain.
			i += 49152;
		}
		final JSONObject complete = SpeechBridge.newEnvelope(
				"micRecordComplete");
		try {
			complete.put("id", id);
			complete.put("size", wav.length);
			complete.put("totalChunks", totalChunks);
			complete.put("mimeType", "audio/wav");
		} catch (final JSONException ex2) {
		}

		// post mic record complete status to WebView
		manager.postToWeb(complete);
	}

	/**
	 * Clears a matching pending id just as a finished recording does, then leaves the error report
	 * to the bridge.
	 */
	public void onRecordError(final String id, final String msg) {
		final SpeechBridge manager = (SpeechBridge) this.target;
		if (id.equals(manager.pendingRequestId)) {
			manager.pendingRequestId = null;
		}
		manager.postMicRecordError(id, msg);
	}

	/**
	 * Reports the start and the sample rate only; unlike the finish and error paths it leaves
	 * pendingRequestId alone.
	 */
	public void notifyMicStarted(final String id,
			final int sampleRate) {
		final SpeechBridge manager = (SpeechBridge) this.target;
		final JSONObject started = SpeechBridge.newEnvelope(
				"micRecordStarted");
		try {
			started.put("id", id);
			started.put("sampleRate", sampleRate);
		} catch (final JSONException ex) {
		}

		// post mic started status to WebView
		manager.postToWeb(started);
	}

	/**
	 * Tries routes in list order and returns the first asset that opens, or null when no route
	 * matches or no candidate file exists.
	 */
	public WebResourceResponse resolveAssetResponse(
			final Uri uri) {
		final Iterator iterator = ((ArrayList) this.target).iterator();

		while (iterator.hasNext()) {
			final AssetRoute route = (AssetRoute) iterator.next();
			final String prefix = route.path;
			// only https requests for the route's authority and path prefix match
			final AssetLoader assetLoader;
			if (!uri.getScheme().equals("https")
					|| !uri.getAuthority().equals(route.authority)
					|| !uri.getPath().startsWith(prefix)) {
				assetLoader = null;
			} else {
				assetLoader = route.loader;
			}
			if (assetLoader == null) {
				continue;
			}
			// Strips the route prefix from the front, e.g. prefix "/app/" with path
			// "/app/css/x.css" leaves "css/x.css".
			final String relative = uri.getPath().replaceFirst(
					prefix,
					"");
			String path = null;
			// normalize the relative path and reject NUL bytes and ".." segments
			validate: {
				if (relative != null) {
					// Backslashes become slashes before the split, so a segment written as "..\"
					// is still caught as "..".
					path = relative.replace('\\',
							'/');
					// Leading slashes are removed so the path stays relative to the loader root;
					// "//a/b" becomes "a/b".
					while (path.startsWith("/")) {
						path = path.substring(1);
					}
					if (path.indexOf(0) < 0) {
						boolean traversal = false;
						for (final String s : path.split("/")) {
							if (s.equals("..")) {
								traversal = true;
								break;
							}
						}
						if (!traversal) {
							break validate;
						}
					}
				}
				// Reached for null input, a NUL character or a ".." segment; a valid path leaves
				// the block through break validate and skips this line.
				path = null;
			}
			if (path == null) {
				continue;
			}
			// An empty path or one ending in "/" maps to index.html, and a last segment containing
			// a dot is treated as a file. Anything else, such as "docs", is tried as "docs",
			// "docs/index.html" and "docs.html" in that order.
			String[] candidates;
			if (path.isEmpty()) {
				candidates = new String[] { "index.html" };
			} else if (path.endsWith("/")) {
				candidates = new String[] {
						path.concat("index.html") };
			} else {
				final int lastIndex = path.lastIndexOf('/');
				if (path.lastIndexOf('.') > lastIndex) {
					candidates = new String[] { path };
				} else {
					candidates = new String[] {
							path,
							path.concat(
									"/index.html"),
							path
									.concat(
											".html") };
				}
			}
			for (final String candidate : candidates) {
				final String directory = assetLoader.rootPath;
				// An empty rootPath means the assets sit at the top of the asset tree, so no
				// separator is added.
				final String assetPath = directory.isEmpty()
						? candidate
						: directory + "/" + candidate;
				WebResourceResponse load;
				try {
					// A missing file makes open throw IOException, which becomes null and moves on
					// to the next candidate.
					final InputStream stream = assetLoader.assets
							.open(assetPath, AssetManager.ACCESS_STREAMING);
					final String mimeType = AssetLoader
							.mimeTypeOf(candidate);
					// Only text-like types get a utf-8 charset; images and other binary types get
					// a null encoding.
					final String encoding = !mimeType.startsWith("text/")
							&& !mimeType.equals("application/javascript")
							&& !mimeType.equals("application/json")
							&& !mimeType.equals("application/xml")
							&& !mimeType.equals("image/svg+xml")
									? null
									: "utf-8";
					load = new WebResourceResponse(mimeType,
							encoding,
							stream);
					final Map<String, String> headers = new LinkedHashMap<>();
					headers.put("X-Content-Type-Options",
							"nosniff");
					headers.put("Referrer-Policy",
							"strict-origin-when-cross-origin");
					// Files under vendor/espeakng/ are cached for a year (31536000 seconds) as
					// immutable; every other file must be revalidated before reuse.
					headers.put("Cache-Control",
							candidate.startsWith("vendor/espeakng/")
									? "public, max-age=31536000, immutable"
									: "no-cache");
					load.setResponseHeaders(headers);
				} catch (final IOException ex) {
					load = null;
				}
				if (load != null) {
					return load;
				}
			}
		}
		return null;
	}

	@Override
	public StaticsBoundaryInterface getStatics() {
		return BoundaryInterfaceReflectionUtil
				.castToSuppLibClass(StaticsBoundaryInterface.class,
						((WebViewProviderFactoryBoundaryInterface) this.target)
								.getStatics());
	}

	/**
	 * Returns the boundary features this handler implements itself: the message listener and
	 * ArrayBuffer payloads.
	 */
	@Override
	public String[] getSupportedFeatures() {
		return new String[] { "WEB_MESSAGE_LISTENER",
				"WEB_MESSAGE_ARRAY_BUFFER" };
	}

	@Override
	public void onPostMessage(final WebView webView,
			final InvocationHandler message,
			final Uri uri,
			final boolean isMainFrame,
			final InvocationHandler replyProxy) {
		final WebMessageBoundaryInterface webMessageBoundaryInterface = BoundaryInterfaceReflectionUtil
				.castToSuppLibClass(WebMessageBoundaryInterface.class,
						message);
		final InvocationHandler[] ports = webMessageBoundaryInterface
				.getPorts();
		final WebMessageHandler[] portHandlers = new WebMessageHandler[ports.length];
		for (int i = 0; i < ports.length; ++i) {
			final InvocationHandler port = ports[i];
			final WebMessageHandler portHandler = new WebMessageHandler();
			portHandler.target = BoundaryInterfaceReflectionUtil
					.castToSuppLibClass(WebMessagePortBoundaryInterface.class,
							port);
			portHandlers[i] = portHandler;
		}
		MessagePayload messagePayload;
		// With payload support, type 0 is read as a String and type 1 as an ArrayBuffer, and any
		// other type leaves the payload null so the message is dropped; without it, getData's
		// value is wrapped instead.
		if (WebFeatures.feature.isSupportedByWebView()) {
			final WebMessagePayloadBoundaryInterface webMessagePayloadBoundaryInterface = BoundaryInterfaceReflectionUtil
					.castToSuppLibClass(
							WebMessagePayloadBoundaryInterface.class,
							webMessageBoundaryInterface
									.getMessagePayload());
			switch (webMessagePayloadBoundaryInterface
					.getType()) {
				case 0:
					messagePayload = new MessagePayload(
							webMessagePayloadBoundaryInterface
									.getAsString());
					break;
				case 1:
					messagePayload = new MessagePayload(
							webMessagePayloadBoundaryInterface
									.getAsArrayBuffer());
					break;
				default:
					messagePayload = null;
					break;
			}
		} else {
			messagePayload = new MessagePayload(
					webMessageBoundaryInterface.getData());
		}
		if (messagePayload != null) {
			final JsReplyProxyBoundaryInterface jsReplyProxyBoundaryInterface = BoundaryInterfaceReflectionUtil
					.castToSuppLibClass(
							JsReplyProxyBoundaryInterface.class,
							replyProxy);
			// getOrCreatePeer keeps one ReplyPeer per reply proxy, and the lambda builds it only
			// when none exists yet.
			final ReplyPeer replyPeer = (ReplyPeer) jsReplyProxyBoundaryInterface
					.getOrCreatePeer(
							() -> new ReplyPeer(jsReplyProxyBoundaryInterface));
			final SpeechHolder host = (SpeechHolder) this.target;
			final SpeechBridge manager = host.manager;
			// only main-frame messages from the app's own asset origin are handled
			if (!manager.shuttingDown && isMainFrame
					&& "https://appassets.androidplatform.net"
							.equals(uri
									.toString())) {
				final int type = messagePayload.type;
				// A payload that is not a String throws IllegalStateException instead of being
				// ignored.
				if (type != 0) {
					throw new IllegalStateException("Wrong data accessor type detected. "
							+ (type == 1 ? "ArrayBuffer" : "Unknown")
							+ " expected, but got String");
				}
				final String data = messagePayload.data;
				if (data == null) {
					return;
				}
				// Messages longer than 172032 characters (168 × 1024) are dropped before any JSON
				// parsing.
				if (data.length() > 172032) {
					return;
				}
				final MainActivity activity = manager.activity;
				try {
					// Invalid JSON throws JSONException, which is caught at the end so the message
					// is silently ignored; a missing or unknown type matches no case and does
					// nothing.
					final JSONObject envelope = new JSONObject(
							data);
					final String messageType = envelope
							.optString("type", "");
					switch (messageType) {
						case "ttsGetVoices":
							// The request is recorded even when TTS is not ready; voices are
							// posted from here only when ttsReady is already true.
							manager.voicesRequested = true;
							if (manager.ttsReady) {
								manager
										.postVoices();
							}
							break;

						case "ttsSpeak":
							manager.speak(envelope);
							break;

						case "ttsCancel":
							manager.stopSpeech();
							break;

						case "micRecordStart":
							manager
									.startMicRecord(
											envelope);
							break;

						case "micRecordStop":
							manager
									.stopMicRecord(
											envelope,
											false);
							break;

						case "micRecordCancel":
							manager
									.stopMicRecord(
											envelope,
											true);
							break;

						case "downloadStart":
							manager
									.startExport(
											envelope);
							break;

						case "downloadChunk":
							manager
									.handleChunk(
											envelope);
							break;

						case "downloadEnd": {
							final String id = SpeechBridge
									.sanitizeId(
											envelope
													.optString(
															"id",
															""));
							// sanitizeId can return null for a rejected id, and then no file task
							// is queued; downloadAbort below follows the same pattern with action
							// 1.
							if (id != null) {
								manager.executor
										.execute(
												new FileSaveTask(
														manager,
														id,
														FileSaveTask.ACT_COMPLETE_DOWNLOAD));
							}
							break;
						}
						case "downloadAbort": {
							final String id = SpeechBridge
									.sanitizeId(
											envelope
													.optString(
															"id",
															""));
							if (id != null) {
								manager.executor
										.execute(
												new FileSaveTask(
														manager,
														id,
														1));
							}
							break;
						}
						case "copyText": {
							final String text = envelope
									.optString(
											"text",
											"");
							final ClipboardManager clipboardManager = (ClipboardManager) manager.context
									.getSystemService(
											Context.CLIPBOARD_SERVICE);
							if (clipboardManager != null) {
								final ClipData primaryClip = ClipData
										.newPlainText(
												"SofterLoop",
												text);
								// EXTRA_IS_SENSITIVE marks the copied text so the system can hide
								// it in clipboard previews.
								final PersistableBundle clipDescriptionExtras = new PersistableBundle();
								clipDescriptionExtras
										.putBoolean(
												ClipDescription.EXTRA_IS_SENSITIVE,
												true);
								primaryClip
										.getDescription()
										.setExtras(
												clipDescriptionExtras);
								clipboardManager
										.setPrimaryClip(
												primaryClip);
							}
							break;
						}
						case "language": {
							final String lang = envelope
									.optString(
											"lang",
											"")
									.toLowerCase(
											Locale.ROOT);
							// The code was lower-cased with Locale.ROOT, so "EN" is accepted, but
							// only "en" and "tr" reach the activity and anything else is ignored.
							if ("en".equals(
									lang)
									|| "tr".equals(
											lang)) {
								activity
										.setLanguage(
												lang);
							}
							break;
						}
						case "languageGet": {
							final JSONObject reply = SpeechBridge.newEnvelope(
									"languagePreference");
							try {
								reply
										.put("lang",
												activity
														.getStoredLanguage());
							} catch (final JSONException ex2) {
							}
							manager.postToWeb(
									reply);
							break;
						}
						case "micOpenSettings":
							// runOnUiThread runs the task at once when already on the UI thread
							// and posts it otherwise.
							activity
									.runOnUiThread(
											new ActivityAction(
													activity,
													ActivityAction.ACT_OPEN_SETTINGS));
							break;

						case "micPermission": {
							final String id = SpeechBridge
									.sanitizeId(
											envelope
													.optString(
															"id",
															""));
							if (id != null) {
								activity
										.runOnUiThread(
												new MainHandlerTask(
														activity,
														id,
														MainHandlerTask.ACT_MIC_PERMISSION));
							}
							break;
						}
						case "backUiState": {
							final String key = SpeechBridge
									.sanitizeId(
											envelope
													.optString(
															"key",
															""));
							if (key != null) {
								activity
										.runOnUiThread(
												new UiUpdateTask(
														activity,
														envelope
																.optBoolean(
																		"active",
																		false),
														key));
							}
							break;
						}
						case "theme": {
							final String color = envelope
									.optString(
											"color",
											null);
							// A missing color passes null, and only the exact mode "dark" selects
							// dark, since mode defaults to "light".
							final boolean dark = "dark"
									.equals(
											envelope
													.optString(
															"mode",
															"light"));
							activity
									.runOnUiThread(
											new UiUpdateTask(
													activity,
													color,
													dark));
							break;
						}
						case "openExternal": {
							final String url = envelope
									.optString(
											"url",
											"")
									.trim();
							// The URL is trimmed first, and then blank ones and ones longer than
							// 8192 characters are ignored.
							if (!url.isEmpty()
									&& url.length() <= 8192) {
								activity
										.openExternalLink(
												Uri
														.parse(
																url));
							}
							break;
						}
					}
				} catch (final JSONException ex) {
				}
			}
		}
	}

	/**
	 * Leaves target null; onPostMessage uses this constructor for port wrappers and sets target
	 * right after.
	 */
	public WebMessageHandler() {
	}
}
