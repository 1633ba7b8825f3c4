/*
 * Renders one page of a book from a (paragraph, offset) position, can overlay a scrollable
 * footnote bubble, and turns taps on links into broadcasts. gotoPosition stores the position and
 * invalidates; onDraw then asks the book for that page and draws it, followed by the bubble when a
 * note is open. onMeasure hands the view size to the book, so setBook must be called before the
 * first measure pass or measureWidth dereferences null. On ACTION_DOWN a tap closes an open note,
 * or hits a buy button or a reference; a drag inside an overflowing note scrolls it one line on
 * ACTION_UP. drawUserNotes places note icons into a FrameLayout of the host Activity, so the
 * context must be that Activity.
 */
package ru.calvovel.android.flybook.litres_book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.Utils;

public final class BookView extends View implements View.OnTouchListener
  {
  /**
   * Set on every measure pass; showNote sizes and places the bubble from these two values.
   */
  public int widget_width;
  public int widget_height;
  /**
   * Gap in pixels between the bubble edge and the note text, converted from 25dp once when the
   * class loads.
   */
  private static final float BUBLE_PADDING = Utils.dpToPixels(25);
  /**
   * Lines of the page last fetched by drawPage or drawUserNotes; onTouch hit-tests against it and
   * ignores every touch while it is null.
   */
  private List<DisplayLine> currentPage;
  private DisplayLine firstVisibleLine;  
  private boolean isNoteShown;
  private boolean longNote;
  private float noteX1, noteY1, noteX2, noteY2;
  /**
   * keyDownX is -1 when the last ACTION_DOWN fell outside an overflowing note, which tells
   * ACTION_UP not to scroll.
   */
  private float keyDownY;
  private float keyDownX;
  private List<DisplayLine> noteLines;
  /**
   * firstShownNoteLine is the scroll offset into noteLines; lastShownNoteLine is whatever
   * displayLinesAtPosition returned, and it is compared with noteLines.size() to see if lines
   * remain below.
   */
  private int firstShownNoteLine, lastShownNoteLine;
  /**
   * Buy-link taps go out through LocalBroadcastManager, plain link taps through
   * Context.sendBroadcast, so receivers must register with the matching mechanism.
   */
  public static final String LINK_CLICKED_INTENT = "litres.book.custom.intent.action.LINK";
  public static final String BUY_LINK_CLICKED_INTENT = "litres.book.custom.intent.action.BUYLINK";
  
  public static final String LINK_CLICKED_REFERENCE = "linkName";
  public static final String BUY_LINK_CLICKED_REFERENCE = "buyId";
  
  private CalculateLitresBook book;
  private Context currentContext;

  public BookView(Context context)
    {
    super(context);
    setDefaults();
    currentContext = context;
    }

  public BookView(Context context, AttributeSet attrs)
    {
    super(context, attrs);
    setDefaults();
    currentContext = context;    
    }
  @Override
	protected void onConfigurationChanged(Configuration newConfig) {
		if(isNoteShown)
		  closeNote();
	}
  private void setDefaults()
    {
    // (-1, -1) means no position yet; onDraw draws nothing until gotoPosition replaces it.
    currentPosition = new BookPosition(-1, -1);
    currentPage = null;
    isNoteShown = false;
    this.setOnTouchListener(this);	
    }
  
  public void setBook(CalculateLitresBook book)
    {
    this.book = book;
    }

  private BookPosition currentPosition;
   
  public String getCurrentSectionLabel()
    {
    return book.getSectionLabel(currentPosition);
    }
  
  public String getTextOfFirstVisibleLine()
    {
    return firstVisibleLine == null ? "" : firstVisibleLine.getText(); 
    }

  /**
   * Returns null with no book, when reading a paragraph throws, or when the paragraph index runs
   * past the end; returns a copy of the old position when the request equals it. An offset beyond
   * its paragraph rolls to the start of the next one: with paragraph 3 of length 100, (3, 120)
   * becomes (4, 0).
   */
  public BookPosition gotoPosition(BookPosition newPosition)
    {
    BookPosition ret = null;
    if(book != null)
      {
      int oldpar = currentPosition.getParagraph();
      int oldpos = currentPosition.getOffset();
      int reqpar = newPosition.getParagraph();
      int reqpos = newPosition.getOffset();
      if(reqpar != oldpar || reqpos != oldpos)
        {
        while(reqpar < book.getParagraphCount())
          {
          ParagraphElement pe;
          try
            {
            pe = book.getParagraph(reqpar);
            }
          catch (IOException e)
            {
            e.printStackTrace();
            return ret;
            }
          if(pe != null)
            {
            int plen = pe.getParagraphLength();
            // An offset equal to the length is kept as the end of the paragraph; only larger
            // offsets roll over.
            if(reqpos > plen)
              {
              reqpar++;
              reqpos = 0;
              continue;
              }
            currentPosition = new BookPosition(reqpar, reqpos);
            // The rolled-over position can equal the old one, e.g. old (4, 0) and request (3, 120)
            // as above, and then no redraw is requested.
            if(reqpar != oldpar || reqpos != oldpos)
              this.invalidate();
            return currentPosition;
            }
          }
        }
      else
        ret = new BookPosition(oldpar, oldpos);
      }
    return ret;
    }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    // Both dimensions take the spec size whatever the mode, so the view always fills what the
    // parent offers.
    setMeasuredDimension(measureWidth(widthMeasureSpec),
        measureHeight(heightMeasureSpec));
    }

  private int measureWidth(int measureSpec)
    {
    int specSize = MeasureSpec.getSize(measureSpec);

      widget_width = specSize;
      book.setWidth(widget_width);
    return specSize;
    }

  private int measureHeight(int measureSpec)
    {
    int specSize = MeasureSpec.getSize(measureSpec);
      widget_height = specSize;
      // The book gets 5 pixels less than the view height as a bottom margin.
      book.setHeight(widget_height-5);
    return specSize;
    }

  @Override
  protected void onDraw(Canvas canvas)
    {
    super.onDraw(canvas);    
    // Either component being -1 skips drawing, so nothing appears before a position is set.
    if(currentPosition == null || currentPosition.getParagraph() == -1 || currentPosition.getOffset() == -1)
      return;
    try
      {
    	
      drawPage(canvas);
      if (isNoteShown)
        drawNote(canvas);
      }
    catch (IOException e)
      {
      // An IOException while drawing is only logged, and the rest of the frame, including the
      // note, is skipped.
      e.printStackTrace();
      }
    }
  
  private void drawPage(Canvas canvas) throws IOException
    {
    // The page is refetched on every draw; firstVisibleLine changes only when the page is
    // non-empty, otherwise it keeps its old value.
    currentPage = book.getPage(currentPosition);

    if (currentPage != null && currentPage.size() > 0)
      {
      firstVisibleLine = currentPage.get(0);
      book.displayPage(currentPage, canvas);
      }
    }
  
  public void drawUserNotes()
  {

  // Unlike onDraw, this skips only when both components are -1.
  if(book != null && currentPosition != null && !(currentPosition.getParagraph() == -1 && currentPosition.getOffset() == -1)){
	  try
      {
		  currentPage = book.getPage(currentPosition);
    
	    if (currentPage != null && currentPage.size() != 0) {
	    	firstVisibleLine = currentPage.get(0);
	    	
	    	FrameLayout parentView =	((Activity) currentContext).findViewById(R.id.book_note_area);
	    	// Earlier icons are removed first, so each call rebuilds the icons for the current
	    	// page from scratch.
	    	parentView.removeAllViews();
	    	
	    	// inJustDecodeBounds reads only the icon's pixel size; its height is used to centre
	    	// the icon on a line.
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource(this.getResources(), R.drawable.note, options);
	    	int header_height = 0;
	    	// A zero-height header adds no shift; otherwise the icons move down by the header
	    	// height plus 11dp.
	    	if(((Activity)(currentContext)).findViewById(R.id.book_header).getHeight()!= 0)
	    		header_height = ((Activity)(currentContext)).findViewById(R.id.book_header).getHeight()+ Utils.dpToPixels(11);
	    	for (DisplayLine l : currentPage) {
	    		
	    		if(l.isShowUserNote()){
			    	ImageView img =new ImageView(this.currentContext);
			    	img.setImageResource(R.drawable.note);
			    	img.setAdjustViewBounds(true);
			    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			    	layoutParams.gravity = Gravity.RIGHT;
			    	img.setLayoutParams(layoutParams);
			    	parentView.addView(img);
			    	
			    	int y_shift = 0;
			    	//found center of the line
			    	if(l.words.size()>0)
			    		y_shift = (int)(l.words.get(0).painter.ascent()+l.words.get(0).painter.descent())/2;
			    	
			    	// Top padding places the icon: baseline plus the mid-text shift plus 10dp,
			    	// minus half the icon height, plus the header offset.
			    	img.setPadding(0, (int)l.y+y_shift + Utils.dpToPixels(10) - options.outHeight/2 + header_height, 0, 1);
	    		}
			 }
	      }
      }
    catch (IOException e)
      {
      e.printStackTrace();
      }
  }
 
  }
  
  /**
   * Draws the bubble over the note rectangle, then lines from firstShownNoteLine, the first
   * baseline one notes-font-size below the padded top, stopping at the padded bottom. The note
   * counts as long when it is scrolled or not every line fit.
   */
  private void drawNote(Canvas canvas) throws IOException
    {
    Drawable bubble = this
        .getResources()
        .getDrawable(
            R.drawable.bubble);
    bubble.setBounds((int) noteX1, (int)noteY1, (int)noteX2, (int)noteY2);
    bubble.draw(canvas);
    lastShownNoteLine = book.displayLinesAtPosition(noteLines,
        firstShownNoteLine, noteX1 + BUBLE_PADDING, noteY1 + BUBLE_PADDING + book.getNotesFontSize(), noteY2 - BUBLE_PADDING, canvas);
    longNote = firstShownNoteLine != 0 || lastShownNoteLine != noteLines.size();
    }
  
  private boolean isInsideLongNote(float x, float y) {
	  // Only an overflowing note treats touches inside it as scroll gestures; a short note closes
	  // on any tap.
	  return isNoteShown && longNote && (x >= noteX1 && x < noteX2 && y >= noteY1 && y < noteY2);
  }
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
	  
	    boolean res = true;
	    if(currentPage == null)
	      return false;
	    if (event.getAction() == MotionEvent.ACTION_DOWN)
	      {
	      if (isInsideLongNote(event.getX(), event.getY())) {
	    	  keyDownX = event.getX();
	       	  keyDownY = event.getY();	        
	        }
	      else {
	    	  keyDownX = -1;
	        
	        // While a note is open, a tap outside it only closes it and is consumed.
	        if (isNoteShown)
	          {
	          closeNote();
	          return res;
	          }
	        final float x = event.getX();
	        final float y = event.getY();
	        lines: for (DisplayLine l : currentPage)
	          {
	          if (l.references != null)
	            {
	            // Buy buttons are hit-tested by their own rectangle before the line's vertical
	            // band is checked, and only the first word of each reference is looked at.
	            for (BookReference re: l.references){
	            	if(re.words.size()!=0){
	            	int rw = re.words.get(0);
	            	DisplayWord dw = l.words.get(rw);
	            	if (dw!=null)
	            	 if(dw.type== DisplayWord.BUY_LINK_TYPE){
	            	if (x >= dw.buttonX1 && x < dw.buttonX2 && y >= dw.buttonY1 && y < dw.buttonY2)
	                {
	            		// The fixed URL prefix is stripped only when the reference starts with it;
	            		// otherwise the whole reference is sent as the id.
	            		int ind = re.reference.indexOf("http://www.bookshop.example/pages/biblio_book/?art=");
	            		String str = re.reference.substring((ind==0)?"http://www.bookshop.example/pages/biblio_book/?art=".length():0);
		                Intent intent = new Intent();
		                intent.setAction(BUY_LINK_CLICKED_INTENT);
		                intent.putExtra(BUY_LINK_CLICKED_REFERENCE, str);
		                LocalBroadcastManager.getInstance(currentContext).sendBroadcast(intent);
	                 return true;
	                }
	              }}
	            }
	              // A line's band runs from its top (y minus height) to 3 pixels below its
	              // baseline.
	              if (y < l.y - l.height || y > l.y + 3)
	              {
	                continue lines;
	                }
	              // Within the band, a strictly contained x picks the reference: notes open the
	              // bubble, others are broadcast, and the tap is consumed even if showNote threw.
	              for (BookReference r : l.references)
	               if (x > r.x1 && x < r.x2)
	                 {
	                	if(r.isNote ) {
	                        try
	                          {
	                          showNote(r);
	                          }
	                        catch (IOException e)
	                          {
	                          e.printStackTrace();
	                          }
	                        }
	                	else
	                	{
	                		
		                    Intent intent = new Intent();
		                    intent.setAction(LINK_CLICKED_INTENT);
		                    intent.putExtra(LINK_CLICKED_REFERENCE, r.reference);
		                    currentContext.sendBroadcast(intent);
	                	}
	                 return true;
	                  }
	            }
	          }
	          return false;
	          }
	      }
	    else if (event.getAction() == MotionEvent.ACTION_UP)
	      {
	      res = true;
	      final float y1 = event.getY();
	      // A drag of more than 10 pixels moves the note by one line: down at y=200 and up at
	      // y=185 gives -15, showing the next line while lines remain past the last one drawn; a
	      // downward drag moves back toward the start.
	      if (keyDownX != -1)
	        {
	        if (y1 - keyDownY > 10)
	          {
	          if (firstShownNoteLine > 0)
	            {
	            firstShownNoteLine--;
	            invalidate();
	            }
	          }
	        else if (y1 - keyDownY < -10)
	          {
	          if (lastShownNoteLine < noteLines.size())
	            {
	            firstShownNoteLine++;
	            invalidate();
	            }
	          }
	        }
	      else
	        res = false;
	      }
	    else
	      res = false;
	    return res;
  }
  
  /**
   * The bubble spans the full width, above the reference when there is at least as much room above
   * as below, otherwise below it. The note is laid out for the inner size; when it is shorter than
   * that room the bubble shrinks to fit, e.g. below a reference at r.y2=300 with a note 200 high,
   * y2 becomes 300 + 200 + 2*padding - 5.
   */
  private void showNote(BookReference r) throws IOException
    {
    boolean shift_up = r.y1 >= widget_height - r.y2;

    float x1 = 0, x2 = widget_width, y1, y2;
    if (shift_up)
      {
      y1 = 0;
      y2 = r.y1 + 5;
      }
    else
      {
      y1 = r.y2;
      y2 = widget_height - BUBLE_PADDING;
      }
    // A one-element array receives the note height computed by calculateNote.
    float[] note_height = new float[1];
    List<DisplayLine> note = book
        .calculateNote(r.reference, x2 - x1 - BUBLE_PADDING * 2,
                          y2 - y1 - BUBLE_PADDING * 2, note_height);
    if (note_height[0] < y2 - y1 - BUBLE_PADDING * 2)
      { 
    	if (shift_up)
          {
          y1 = r.y1 - (note_height[0] + 2 * BUBLE_PADDING) + 5;
          y2 = r.y1 + 5;
          }
        else
          {
          y1 = r.y2;
          y2 = y1 + note_height[0] + 2 * BUBLE_PADDING - 5;
          }
      }
    noteLines = note;
    noteX1 = x1;
    noteX2 = x2;
    noteY1 = y1;
    noteY2 = y2;
    isNoteShown = true;
    // Each new note starts unscrolled; longNote is recalculated on the next draw.
    firstShownNoteLine = 0;
    invalidate();
    }

  /**
   * Called on a configuration change and on a tap outside the bubble; it empties noteLines and
   * redraws without the bubble.
   */
  public void closeNote()
    {
    isNoteShown = false;
    if (noteLines != null)
      noteLines.clear();
    invalidate();
    }

  }
