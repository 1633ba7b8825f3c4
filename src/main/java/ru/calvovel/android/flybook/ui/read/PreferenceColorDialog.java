/*
 * Untitled dialog showing a table of color swatches. Tapping a swatch stores its resolved color
 * int in the default SharedPreferences under the key set by setColorSharedPrefKey, then closes the
 * dialog. fillColors fills each cell of the color_dialog_table rows, tags each swatch with its
 * color value, and marks the cell whose color matches the stored or default color.
 */
package ru.calvovel.android.flybook.ui.read;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class PreferenceColorDialog extends Dialog {
	private TableLayout tableLayout;
	private String colorSharedPrefKey;
	private SharedPreferences prefs;
	private Context context;

	public PreferenceColorDialog(Context context) {
		super(context);
		// Android requires requestWindowFeature to run before setContentView, so this order must
		// stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.color_selector_dialog);
		tableLayout = findViewById(R.id.color_dialog_table);
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setColors(int resColor) {

		View parent = findViewById(R.id.color_selector_layout);

		parent.setBackgroundResource(resColor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * colors holds color resource ids laid out row by row; it must have an entry for every index i
	 * * rowCount + j that is reached. setColorSharedPrefKey must be called first.
	 */
	public void fillColors(int[] colors, int defaultColor) {
		Resources res = context.getResources();

		int rowCount = tableLayout.getChildCount();

		for (int i = 0; i < rowCount; ++i) {
			TableRow tr = (TableRow) tableLayout.getChildAt(i);

			for (int j = 0; j < tr.getChildCount(); ++j) {
				ViewGroup viewGroup = (ViewGroup) tr.getChildAt(j);
				ImageView colorView = (ImageView) viewGroup.getChildAt(0);
				// The index multiplies the row position by the number of rows. For example, with 3
				// rows, row 1, cell 2 reads colors[5].
				int color = res.getColor(colors[i * rowCount + j]);
                // Colors are compared as resolved ints, so every swatch whose resource has the
                // stored value is marked. The default color only counts when the key has no stored
                // value.
                if(color == prefs.getInt(colorSharedPrefKey, res.getColor(defaultColor))) {
                    viewGroup.setBackgroundColor(res.getColor(R.color.selected));
                }
				colorView.setImageResource(colors[i * rowCount + j]);
				// The tag carries the color int to onColorClickListener, which casts it back to
				// Integer before saving.
				colorView.setTag(color);
				colorView.setOnClickListener(onColorClickListener);
			}
		}
		tableLayout.invalidate();
	}

	private View.OnClickListener onColorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(colorSharedPrefKey, (Integer) v.getTag());
            Utils.prefApply(editor);
			dismiss();
		}
	};

	public void setColorSharedPrefKey(String key) {
		colorSharedPrefKey = key;
	}

}
