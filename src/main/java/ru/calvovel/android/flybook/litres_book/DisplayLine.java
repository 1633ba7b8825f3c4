/*
 * One laid-out line holding its words in order, the geometry used for drawing and hit-testing, and
 * any references with their horizontal spans; getText flattens the words into plain text.
 */
package ru.calvovel.android.flybook.litres_book;

import java.util.ArrayList;
import java.util.List;

/**
 * Форматированная строка для отображения в окне
 *
 */
public class DisplayLine
  {
  public int length = 0;
  public float shift = 0;
  public float width = 0;
  public float height = 0;
  /**
   * Baseline of the line; BookView treats y minus height as the line's top.
   */
  public float y = 0;
  public boolean lastLine = false;
  public int alignment = 0;
  public List<DisplayWord> words = new ArrayList<>();
  /**
   * Stays null when the line has no references; BookView checks for null before looping.
   */
  public List<BookReference> references = null;
  private int actualLineOffset;


  /**
   * Получить все слова строки в одной строке
   */
  public String getText()
    {
    // Text words are joined and each space word becomes one space; other word types add nothing.
    String ret = "";
    for (DisplayWord w : words)
    {
      switch (w.type)
      {
        case DisplayWord.TEXT_TYPE:
          ret += w.text;
          break;
        case DisplayWord.SPACE_TYPE:
          ret += " ";
      }

    }
    return ret;
    }
public int getActualLineOffset() {
	return actualLineOffset;
}
public void setActualLineOffset(int actualLineOffset) {
	this.actualLineOffset = actualLineOffset;
}
/**
 * Set on lines that carry a user note; drawUserNotes puts an icon beside each such line.
 */
private boolean showUserNote=false;
public boolean isShowUserNote() {
	return showUserNote;
}

public void setShowUserNote(boolean showUserNote) {
	this.showUserNote = showUserNote;
}

 
  
  }
