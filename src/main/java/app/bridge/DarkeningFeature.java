/*
 * Declares the algorithmic darkening flag, reported available from SDK 33 and supported when the
 * base check passes. Below SDK 29 it also reads the current WebView package's versionName, and
 * that name's leading digits must be at least 105.
 */
package app.bridge;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DarkeningFeature
		extends
		FeatureFlag {

	/**
	 * Matches only the run of digits at the very start of the string, so "105.0.5195.79" yields
	 * 105 and a name that starts with a letter never matches.
	 */
	public final Pattern versionPattern = Pattern
			.compile("\\A\\d+");

	public DarkeningFeature() {
		super("ALGORITHMIC_DARKENING",
				"ALGORITHMIC_DARKENING");
	}

	@Override
	public final boolean isAvailableOnSdk() {
		return Build.VERSION.SDK_INT >= 33;
	}

	@Override
	public final boolean isSupportedByWebView() {
		boolean b = super.isSupportedByWebView();
		if (!b || Build.VERSION.SDK_INT >= 29) {
			return b;
		}
		final PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
		if (webViewPackage == null) {
			return false;
		}
		// older systems need a WebView whose major version is at least 105
		final Matcher matcher = this.versionPattern
				.matcher(webViewPackage.versionName);
		b = false;
		if (matcher.find()) {
			b = Integer.parseInt(webViewPackage.versionName.substring(
					matcher.start(),
					matcher.end())) >= 105;
		}
		return b;
	}
}
