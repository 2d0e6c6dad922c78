package app.speech;

import android.os.Build;
import android.view.View;

public final class InsetsListener implements i.c_2 {
    public InsetsListener() {
    }

    @Override
    public i.z a(final View view, final i.z windowInsets) {
		final f.c_2 insets = windowInsets.a.f(647);
		// Padding is replaced on each call, not added to earlier padding.
		view.setPadding(insets.a, insets.b, insets.c, insets.d);
		final int sdk = Build.VERSION.SDK_INT;
		final i.o_2 builder;
		// The builder class is picked by SDK level: 34 and above, 30 to 33, 29, below 29.
		if (sdk >= 34) {
			builder = new i.n_2(windowInsets);
		} else if (sdk >= 30) {
			builder = new i.m_2(windowInsets);
		} else if (sdk >= 29) {
			builder = new i.k_2(windowInsets);
		} else {
			builder = new i.j_2(windowInsets);
		}
		// The padded insets are consumed for the children.
		builder.c(647, f.c_2.e);
		return builder.b();
	}
}
