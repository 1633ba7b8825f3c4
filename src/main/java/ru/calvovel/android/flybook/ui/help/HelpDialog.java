package ru.calvovel.android.flybook.ui.help;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * The Class HelpDialog.
 * Sequentially shows help pages. Help page consists of help text (in this dialog) and helpShapes -- hints for
 * several interface elements.
 * Permits to show last help page and close dialog also from here.
 *
 * @see HelpPage
 */

public class HelpDialog extends Dialog implements View.OnClickListener {

	/** Help text. */
	private TextView helpTextView;

	/** Help title. */
	private TextView titleTextView;

	/** Button that shows next page. */
	private TextView showButton;

	/** Parent activity */
	private Activity parent;

	/** Help pages list. Binds help text with help shapes. */
	private List<HelpPage> helpPageList = new LinkedList<HelpPage>();

	/** Iterator by help pages. It is used to get subsequent help page. Needed to show subsequent pair of shape view
	 * and corresponding help text.
	 */
	private Iterator<HelpPage> helpPageIterator;

	/** Currently shown help page. */
	private HelpPage currentHelpPage;

	/**
	 * Instantiates a new help dialog.
	 *
	 * @param parent -- parent activity for dialog.
	 */
	public HelpDialog(Activity parent) {
		super(parent, Utils.isEinkDevice() ? R.style.EinkHelpDialog : R.style.HelpDialog);
		this.parent = parent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_dialog);
		helpTextView = (TextView)findViewById(R.id.help_text);
		titleTextView = (TextView)findViewById(R.id.help_title);
		showButton = (TextView)findViewById(R.id.help_button_next);
		TextView hideHelpButton = (TextView)findViewById(R.id.help_button_hide);
		showButton.setOnClickListener(this);
		hideHelpButton.setOnClickListener(this);
		// The iterator is taken once, when the dialog is first created, so every page must be
		// added before the first show. A page added later makes next() throw
		// ConcurrentModificationException.
		helpPageIterator = helpPageList.iterator();
		// With no pages at all this closes the dialog right away.
		showNext();
	}
	
	@Override
	protected void onStart() {
		// With zero or one page there is nothing to advance to; only the hide button stays usable.
		if( helpPageList.size() < 2 ){
			showButton.setVisibility( View.INVISIBLE );
		}
	}

	private void hideHelpShapes() {
		if( null != currentHelpPage ) {
			currentHelpPage.hideHelpShapes();
		}
	}

	/**
	 * Adds the help page.
	 *
	 * @param helpPage the help page
	 */
	public void addHelp(HelpPage helpPage) {
		helpPageList.add(helpPage);
	}

	@Override
	public void onClick(View view){
		switch (view.getId()) {
			case R.id.help_button_next:
				showNext();
				break;
			case R.id.help_button_hide:
				hideAll();
				break;
			default:
				break;
		}
	}

	/**
	 * Hide shapes and help dialog.
	 */
	private void hideAll() {
		hideHelpShapes();
		this.dismiss();
	}

	/**
	 * Takes subsequent page from the list. Hides old shapes and adds new ones to the parent activity. Sets up help
	 * caption and text for every HelpPage.
	 *
	 * If there are no subsequent pages left, hide all hints and help dialog.
	 */
	private void showNext() {
		if( helpPageIterator.hasNext() ) {
			// The previous page's shapes are hidden before the next page adds its own, so only one
			// page's hints are visible at a time.
			hideHelpShapes();
			currentHelpPage = helpPageIterator.next();
			helpTextView.setText(currentHelpPage.getHelpText());
			titleTextView.setText(currentHelpPage.getHelpCaption());
			List<HelpShapeView> currentShapeViewList = currentHelpPage.getHelpShapes();

			for (HelpShapeView helpShapeView : currentShapeViewList) {
				// Shapes go into the parent activity's content, not into this dialog, and
				// afterwards they are only hidden, never removed.
				parent.addContentView(helpShapeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		} else {
			// Pressing next on the last page closes everything, the same as the hide button.
			hideAll();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean stopProcessing = false;

		// Back also hides the shapes; any other key returns false and is left unhandled here.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			hideAll();
			stopProcessing = true;
		}
		return stopProcessing;
	}

}
