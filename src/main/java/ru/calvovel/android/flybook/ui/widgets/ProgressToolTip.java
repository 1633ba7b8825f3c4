/*
 * Draws a rounded tooltip holding a section label and a reading percent, moved across the screen
 * width in proportion to the percent. setText only stores values; the caller must invalidate, as
 * PageViewFlipper does after each drag step. onDraw sizes the box from the measured label, builds
 * a rounded-rectangle path and paints fill, a dark stroke and an outline from that path. It then
 * cuts the label to fit and writes it above the percent.
 */
package ru.calvovel.android.flybook.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class ProgressToolTip extends View {
    private int percent = 0;
    private String label = "";
    private Context context;

    public ProgressToolTip(Context context) {
        super(context);
        this.context = context;
    }

    public ProgressToolTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The context must be an Activity; display metrics are read again on each draw.
        Display display = ((Activity) this.context).getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        final float SCALE = dm.density;
        // scalable values
        int top = Math.round(1 * SCALE);
        int r = Math.round(10 * SCALE);           // радиус закругления
        int h = Math.round(44 * SCALE);
        int textSize = Math.round(16 * SCALE);
        int screenWidth = dm.widthPixels;

        Paint textPaint  = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        // Width is the label width plus corners and margin, kept between the width of "100% " plus
        // corners and half the screen width.
        int minWidth = (int)textPaint.measureText("100% ") + r*2;
        int maxWidth = screenWidth / 2;
        int textMargin = Utils.dpToPixels(6);
        int currWidth = (int)textPaint.measureText(label) + r*2 + textMargin;

        int width;
        if (currWidth > maxWidth) {
            width = maxWidth;
        } else if (currWidth < minWidth) {
            width = minWidth;
        } else { // minWidth <= currWidth <= maxWidth
            width = currWidth;
        }

        // Tooltip form
        Path p = new Path();
        // Straight edges joined by quarter arcs, going clockwise from the top-left, form a
        // rectangle with corners of radius r.
        p.moveTo(r, 0);
        p.lineTo(width - r, 0);
        p.arcTo(new RectF(width - r * 2, 0, width, r * 2), 270, 90);
        p.lineTo(width, h - r);
        p.arcTo(new RectF(width - r * 2, h - r * 2, width, h), 0, 90);
        p.lineTo(r, h);
        p.arcTo(new RectF(0, h - r * 2, r * 2, h), 90, 90);
        p.lineTo(0, r);
        p.arcTo(new RectF(0, 0, r * 2, r * 2), 180, 90);
        p.close();

        // All three drawables share the path. Fill goes first, then the 3 dp stroke, then the 2 dp
        // outline on top, so the outline colour sits inside the darker band. On e-ink devices they
        // use black and white.
        ShapeDrawable outline = new ShapeDrawable(new PathShape(p, width, h));
        Paint outlinePaint = outline.getPaint();
        if (Utils.isEinkDevice()) {
            outlinePaint.setColor(Color.BLACK);
        } else {
            outlinePaint.setColor(getResources().getColor(R.color.reader_tooltip_outline));
        }
        outlinePaint.setStrokeWidth(Utils.dpToPixels(2));
        outlinePaint.setStyle(Paint.Style.STROKE);

        ShapeDrawable stroke = new ShapeDrawable(new PathShape(p, width, h));
        Paint strokePaint = stroke.getPaint();
        if (Utils.isEinkDevice()) {
            strokePaint.setColor(Color.BLACK);
        } else {
            strokePaint.setColor(Color.DKGRAY);
        }
        strokePaint.setStrokeWidth(Utils.dpToPixels(3));
        strokePaint.setStyle(Paint.Style.STROKE);

        ShapeDrawable fill = new ShapeDrawable(new PathShape(p, width, h));
        Paint fillPaint = fill.getPaint();
        if (Utils.isEinkDevice()) {
            fillPaint.setColor(Color.WHITE);
        } else {
            fillPaint.setColor(getResources().getColor(R.color.reader_tooltip_background));
        }
        fillPaint.setStyle(Paint.Style.FILL);

        // At percent 0 the box starts 1*SCALE from the left; at 100 its right edge sits 1*SCALE
        // from the screen edge. Screen 1080, width 300, density 2 and percent 50 give 0.5 * 776 +
        // 2 = 390.
        int left = (int) (percent * (screenWidth - width - Math.round(2 * SCALE)) * 0.01 + Math.round(1 * SCALE));

        fill.setBounds(left, top, left + width, top + h);
        fill.draw(canvas);

        stroke.setBounds(left, top, left + width, top + h);
        stroke.draw(canvas);

        outline.setBounds(left, top, left + width, top + h);
        outline.draw(canvas);

        // Text color gradient, fading out at the right edge
        int color = getResources().getColor(R.color.reader_tooltip_text);
        // CLAMP keeps the full colour left of the gradient start, so only the last 15 dp of the
        // box fades, ending at 0, which is fully transparent.
        Shader shader = new LinearGradient(left + width - Utils.dpToPixels(15), 0, left + width - 2, 0, new int[] {color, 0}, null, Shader.TileMode.CLAMP);
        textPaint.setShader(shader);
        int text_top;
        if (this.label.length() > 0) {

            int len = 1;
            float w;

            // Keeps the longest prefix no wider than width minus textMargin; if even the first
            // character is too wide, len becomes 0 and an empty label is drawn.
            for (int pos = 1; pos <= this.label.length(); ++pos) {
                w = textPaint.measureText(this.label, 0, pos);
                if (w > width - textMargin) {
                    len = pos - 1;
                    break;
                } else {
                    len = pos;
                }
            }

            // With a label, it sits at 47% of the height and the percent at 89%; without one, the
            // percent is centred lower at 64%.
            text_top = (int) (h * 0.47);
            canvas.drawText(this.label.substring(0, len), (int) (width * 0.5) + left, top + text_top, textPaint);
            text_top = (int) (h * 0.89);

        } else {
            //percent offset when label is not present
            text_top = (int) (h * 0.64);
        }

        // The percent is drawn 1*SCALE larger than the label.
        textPaint.setTextSize(textSize + Math.round(1 * SCALE));
        String percentText = Integer.toString(this.percent);
        canvas.drawText(percentText + "%", (int) (width * 0.5) + left, top + text_top, textPaint);
    }

    /**
     * Stores values only; nothing is redrawn until invalidate is called.
     */
    public void setText(int percent, String label) {
        this.percent = percent;
        this.label = label;
    }

}
