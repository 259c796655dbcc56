/*
 * Builds a title-less dialog in code: a horizontal LinearLayout of square swatches, one per COLORS
 * entry. Each swatch's click listener hands its color to the listener and dismisses the dialog.
 * Nothing is kept after construction; the pick exists only in the callback.
 */
package util.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Offers a row of colour swatches, the current colour marked with a check. A pick is reported to
 * the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
			Color.CYAN, Color.MAGENTA, Color.WHITE };

	public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor) {
		super(context);
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 32 dp in pixels, so 64 px at density 2.0, with margins of an eighth, 8 px there.
		int size = (int) (32 * context.getResources().getDisplayMetrics().density);
		LinearLayout swatches = new LinearLayout(context);
		for (final int color : COLORS) {
			TextView swatch = new TextView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 8, size / 8, size / 8, size / 8);
			swatch.setLayoutParams(params);
			swatch.setGravity(Gravity.CENTER);
			swatch.setBackgroundColor(color);
			// Exact int match, so an initialColor outside COLORS, or one with a different alpha,
			// shows no check.
			if (color == initialColor)
				swatch.setText("\u2713");
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.colorChanged(color);
					dismiss();
				}
			});
			swatches.addView(swatch);
		}
		setContentView(swatches);
	}
}
