package ru.calvovel.android.flybook.ui.help;

import android.view.View;

/**
 * The HintedView is a helpshape thing.
 * Contains view and helpText for this view.
 *
 * @see HelpShapeView
 */
public class HintedView {	
	/** Hint text. */
	private String hintText;
	
	/** Hinted view. */
	private View view;
	
	/** Holding hintText and view.
	 *
	 * @param view the view
	 * @param hintText the hint text
	 */
	public HintedView( View view, String hintText ) {
		this.view = view;
		this.hintText = hintText;
	}

	/**
	 * Returns view hinted with current hintText.
	 *
	 * @return the view
	 */
	public View getView() {
		return view;
	}

	/**
	 * Sets the view.
	 *
	 * @param view the new view
	 */
	public void setView(View view) {
		// A shape copies the view's coordinates once, in its constructor, so changing the view
		// later does not move an existing shape.
		this.view = view;
	}

	/**
	 * Returns hintText for corresponding view.
	 *
	 * @return the hint text
	 */
	public String getHintText() {
		return hintText;
	}

	/**
	 * Sets the hint text.
	 *
	 * @param hintText the new hint text
	 */
	public void setHintText(String hintText) {
		// The hint text is likewise copied when a shape is built; later changes do not reach
		// existing shapes.
		this.hintText = hintText;
	}
		
}
