package app.speech;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsListener implements OnApplyWindowInsetsListener {
    public InsetsListener() {
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat windowInsets) {
		final Insets insets = windowInsets.getInsets(647);
		// Padding is replaced on each call, not added to earlier padding.
		view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
		// The builder picks its implementation by SDK level itself.
		final WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder(windowInsets);
		// The padded insets are consumed for the children.
		builder.setInsets(647, Insets.NONE);
		return builder.build();
	}
}
