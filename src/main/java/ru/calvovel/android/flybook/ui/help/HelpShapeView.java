package ru.calvovel.android.flybook.ui.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * The HelpShapeView class allows to hint separate view entities (panes, buttons, list's entities, etc.)
 * wraps it in bounding rectangle and shows it - paints in foreground of parent activity.
 *
 */
public class HelpShapeView extends View {

	/** The text in shape. It is drawn at the shape center. */
	private String textInShape;

	/** The paint which paints a text in shape. Initialized by context. */
	private Paint textPaint;

	/** The Constant SHAPE_TEXT_FONT_SIZE. Keeps constant text size which depends on density. */
	private static final int SHAPE_TEXT_FONT_SIZE = 20;

	/** The drawable can draw rounded rectangle borders of given size and paint w/ effects. */
	private ShapeDrawable drawable;

	/** Log tag. */
	private static String TAG= "HelpShapeView";

	/** Right, left, top and bottom sizes of view for help shape. */
	private int right;
	private int left;
	private int bottom;
	private int top;

	/**
	 * Instantiates a new help shape view created from hinted view. The shape text is the hinted view's hint text.
	 *
	 * @param context parent context
	 * @param hintedView the tagged view
	 */
	public HelpShapeView(Context context, HintedView hintedView){
		// Must be created after the hinted view is laid out; before that its size and screen
		// location are not yet known.
		this( context, hintedView.getHintText() );

		/* Getting shape view sizes from view, i.e. sizes from the parent view. Because of initialization
		 * occurs in onLayout procedure, sizes are correct.
		 */
		int[] xy = new int[2];
		hintedView.getView().getLocationOnScreen( xy );
		left = xy[0];
		// Example: a view on screen at (30, 200), 100 wide and 50 high, gives left 30, top 200,
		// right 130, bottom 250.
		top = xy[1];
		right = xy[0] + hintedView.getView().getWidth();
		bottom = xy[1] + hintedView.getView().getHeight();
		initDrawable(context);
	}

	/**
	 * Instantiates HelpShapeView with shape text, left, right, etc. coordinates.
	 *
	 * @param context parent activity context
	 * @param shapeHintText shape hint text
	 * @param left left coordinate
	 * @param right right coordinate
	 * @param bottom bottom coordinate
	 * @param top top coordinate
	 */
	public HelpShapeView(Context context, String shapeHintText, int left, int right, int bottom, int top) {
		// Parameter order is left, right, bottom, top, unlike setBounds below, which takes left,
		// top, right, bottom.
		this(context, shapeHintText);
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
		LogDog.logDebug( TAG, String.format( "right: %s, left: %s, top: %s, bottom: %s ", this.right, this.left, this.top, this.bottom ));
		initDrawable(context);
	}

	/**
	 * Constructor, set up text, initialize text paint.
	 *
	 * @param context parent activity context
	 * @param helpShapeText shape hint text
	 */
	private HelpShapeView(Context context, String helpShapeText) {
		// Shared by both public constructors. It creates no drawable, so each of them has to call
		// initDrawable before the view is drawn.
		super(context);
		textInShape = helpShapeText;
		initTextPaint(context);
	}

	/**
	 * Init drawable: rounded rectangle dashed shape.
	 *
	 * @param context the context
	 */
	private void initDrawable(Context context) {
		// Eight values are the x and y radii of the four corners, 20 pixels each.
		final float[] helpRoundedRect = { 20, 20, 20, 20, 20, 20, 20, 20 };
		drawable = new ShapeDrawable(new RoundRectShape(helpRoundedRect, null, helpRoundedRect));
		drawable.setBounds( left, top, right, bottom );
		drawable.getPaint().setStyle(Paint.Style.STROKE);
		// Stroke is 4 dp wide; the dash pattern below draws 7 pixels, then skips 3.
		drawable.getPaint().setStrokeWidth( Utils.dpToPixels(4));
		drawable.getPaint().setColor(context.getResources().getColor(R.color.shape_hint_color));
		drawable.getPaint().setPathEffect(new DashPathEffect(new float[] { 7, 3 }, 0));
	}

	/**
	 * Init paint for text.
	 *
	 * @param context the context
	 */
	private void initTextPaint(Context context) {
		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The size is in dp and converted here, so the text keeps its physical size across screen
		// densities.
		textPaint.setTextSize( Utils.dpToPixels(SHAPE_TEXT_FONT_SIZE));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor( context.getResources().getColor(R.color.shape_hint_color) );
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawable.draw(canvas);
		// Text is centred horizontally. centerY is used as the baseline, so the text sits just
		// above the middle.
		canvas.drawText(textInShape, drawable.getBounds().centerX(), drawable.getBounds().centerY(), textPaint);
	}
}
