package ru.calvovel.android.flybook.ui.help;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * The HelpPage class defines helpText and views needed to hint.
 * Containing information that necessary to show help pair of hint in parent activity and corresponding help text.
 *
 * @see HintedView
 */
public class HelpPage extends View{


	/** The help text. */
	private String helpText;

	/** The help caption. */
	private String helpCaption;

	/** Context used to create help shapes. */
	private Context context;

	/** List of shapes shown by HelpDialog. */
	private List<HelpShapeView> helpShapes = new LinkedList<HelpShapeView>();

	/** List of views to hint. */
	private List<HintedView> hintedViews = new LinkedList<HintedView>();

	/** Set once onLayout has built the shapes of the hinted views. */
	private boolean shapesBuilt;

	/**
	 * Title id comes first, then text id; both strings are resolved here from the given context.
	 */
	public HelpPage(int helpTitleStringId, int helpTextStringId, Context parent){
		super( parent );
		helpText = parent.getString(helpTextStringId);
		helpCaption = parent.getString(helpTitleStringId);
		context = parent;
	}
	public HelpPage(String helpTitleString, String helpTextString, Context parent) {
		super(parent);
		helpText = helpTextString;
		context = parent;
		helpCaption = helpTitleString;
	}
	
	/** Returns help text.
	 *
	 * @return the help text
	 */
	public String getHelpText() {
		return helpText;
	}

	/**
	 * Adds the hinted view.
	 *
	 * @param hintedView the hinted view
	 */
	public void addHintedView(HintedView hintedView) {
		hintedViews.add(hintedView);
	}


	/**
	 * Returns the list of help shapes.
	 *
	 * @return the help shapes
	 */
	public List<HelpShapeView> getHelpShapes() {
		// Returns the live list; HelpDialog adds these views to its parent activity.
		return helpShapes;
	}

	/**
	 * Hide help shapes.
	 */
	public void hideHelpShapes() {
		for (HelpShapeView currentHelpShape : helpShapes) {
			currentHelpShape.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds the help shape and saves to internal list of shape views to enable easy manage it.
	 *
	 * @param currentHintedView the current hinted view
	 */
	private void addHelpShape(HintedView currentHintedView) {
		helpShapes.add(new HelpShapeView(context, currentHintedView));
	}

	/**
	 * HelpShapeView takes coordinates as left, right, bottom, top, so they are passed in that
	 * order.
	 */
	public void addHintedArea(final String shapeHintText, int left, int top, int right, int bottom) {
		helpShapes.add(new HelpShapeView(context, shapeHintText, left, right, bottom, top));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Shapes for hinted views are built here, on the first layout, because their sizes and
		// screen positions are known only after layout.
		if (!shapesBuilt) {
			shapesBuilt = true;
			paint();
		}
	}

	/** Goes through all hinted views, creates help shapes and initialize it. */
	public void paint() {
		// Each call adds one new shape per hinted view to the list.
		for(HintedView currentHintedView : hintedViews) {
			addHelpShape( currentHintedView );
		}
	}

	/**
	 * Returns help caption.
	 *
	 * @return the help caption
	 */
	public String getHelpCaption() {
		return helpCaption;
	}

}
