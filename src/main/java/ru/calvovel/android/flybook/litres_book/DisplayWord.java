/*
 * One item of a laid-out line, a word, space, image, title image or buy button chosen by the type
 * constants, with the paint, size and optional bitmap needed to draw it. Buy buttons also carry a
 * rectangle that BookView hit-tests to start a purchase, and highlight and underline state is kept
 * per word.
 */
package ru.calvovel.android.flybook.litres_book;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * Слово или изображение для отображения в строке
 *
 */
public class DisplayWord
{
  /**
   * Values for type; getText uses only the first two, and BookView checks for BUY_LINK_TYPE.
   */
  public static final int         TEXT_TYPE  = 0;
  public static final int         SPACE_TYPE = 1;
  public static final int         IMAGE_TYPE = 2;
  public static final int         TITLE_IMAGE_TYPE = 3;
  public static final int         BUY_LINK_TYPE = 4;
  
  /**
   * Values for highlight; a new word has 0, HIGHLIGHT_NO, from the field default.
   */
  public static final int         HIGHLIGHT_NO        = 0;
  public static final int         HIGHLIGHT_NEW       = 1;
  public static final int         HIGHLIGHTED         = 2;
  
  public int type;
  public String text;
  public Paint painter;
  public float width, height;
  /**
   * Button rectangle in view pixels; BookView accepts a tap when x1 <= x < x2 and y1 <= y < y2.
   */
  public float buttonX1,buttonY1,buttonX2,buttonY2;
  private float vshift;
  public Bitmap bitmap;
  private boolean underline;
  private int highlight;
  public boolean isNote;
  
  /**
   * A new word starts with no vertical shift, no bitmap, no underline and not a note.
   */
  public DisplayWord(int _type, String _text, Paint _painter, float _width, float _height)
  {
    type = _type;
    text = _text;
    painter = _painter;
    width = _width;
    height = _height;
    vshift = 0;
    bitmap = null;
    underline = false;
    isNote = false;
  }
  
  public void setBitmap(Bitmap newBitmap)
  {
    bitmap = newBitmap;    
  }
  
  public void setVerticalShift(float shift)
  {
    vshift = shift;
  }
  
  public float getVerticalShift()
  {
    return vshift;
  }
  
  public void setUnderline(boolean underline)
  {
    this.underline = underline;
  }
  
  public boolean getUnderline()
  {
    return underline;
  }
  
  public void setHighlight(int highlight)
  {
    this.highlight = highlight;
  }
  
  public int getHighLight()
  {
    return highlight;
  }
}
