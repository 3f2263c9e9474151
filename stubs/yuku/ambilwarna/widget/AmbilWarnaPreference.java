/*
 * Replacement for the colour-picker preference of the AmbilWarna library, which no registry here
 * serves. It holds only the members that the app calls, written from its callers: the colour is
 * stored as an ARGB int under the preference's key and shown as a swatch and its hex value; a
 * click opens a dialog with red, green and blue sliders, and OK hands the colour to the change
 * listener.
 */
package yuku.ambilwarna.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class AmbilWarnaPreference extends Preference {
	private int value = Color.BLACK;

	public AmbilWarnaPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Stores the colour and shows it.
	public void forceSetValue(int color) {
		value = color;
		persistInt(color);
		setSummary(String.format("#%08X", color));
		notifyChanged();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		if (frame != null) {
			frame.removeAllViews();
			View swatch = new View(getContext());
			swatch.setBackgroundColor(value);
			frame.addView(swatch, new ViewGroup.LayoutParams(48, 48));
			frame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onClick() {
		final SeekBar[] rgb = new SeekBar[3];
		final View preview = new View(getContext());
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
		preview.setBackgroundColor(value);
		int[] start = {Color.red(value), Color.green(value), Color.blue(value)};
		for (int i = 0; i < 3; i++) {
			rgb[i] = new SeekBar(getContext());
			rgb[i].setMax(255);
			rgb[i].setProgress(start[i]);
			rgb[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
					preview.setBackgroundColor(Color.rgb(rgb[0].getProgress(), rgb[1].getProgress(), rgb[2].getProgress()));
				}
				public void onStartTrackingTouch(SeekBar s) {}
				public void onStopTrackingTouch(SeekBar s) {}
			});
			layout.addView(rgb[i]);
		}
		new AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int color = Color.rgb(rgb[0].getProgress(), rgb[1].getProgress(), rgb[2].getProgress());
						if (callChangeListener(color)) forceSetValue(color);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
