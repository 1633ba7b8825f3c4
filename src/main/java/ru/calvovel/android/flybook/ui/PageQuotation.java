/*
 * Turns long-press and drag gestures on a rendered book page into stored quotation highlights, and
 * paints stored highlights back onto a laid-out page. beginSelection hit-tests the touched word,
 * snapshots the current highlight state of every word, and then either broadcasts a request for
 * the note/delete dialog (when the word is already highlighted) or marks the word as new and
 * broadcasts a glow request. select repaints the dragged range on each move, and endSelection
 * converts the word range to book positions, merges overlapping stored highlights and saves one
 * record. page, mCurrentPosition, mNextPagePosition and the two PagePosition fields are set by
 * beginSelection and read by the later calls, so beginSelection has to run first. onResume
 * registers the two receivers and onPause unregisters them.
 */
package ru.calvovel.android.flybook.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.litres_book.BookPosition;
import ru.calvovel.android.flybook.litres_book.CalculateLitresBook;
import ru.calvovel.android.flybook.litres_book.DisplayLine;
import ru.calvovel.android.flybook.litres_book.DisplayWord;
import ru.calvovel.android.flybook.ui.read.Highlight;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public final class PageQuotation {
	/**
	 * Broadcast action that this class both sends (from beginSelection) and receives (in
	 * glowBeginSelectionReceiver) to play the tap glow.
	 */
	public static final String SHOW_LONG_TAP_GLOW_ACTION = "ru.calvovel.android.flybook.show_long_tap_glow";
	/**
	 * Intent extra keys carrying the tap coordinates from beginSelection to
	 * glowBeginSelectionReceiver.
	 */
	private static final String PAGE_TAP_X = "page_tap_x";
	private static final String PAGE_TAP_Y = "page_tap_y";
	private BookViewActivity mContext;
	private PagePosition pagePositionBegin;
	private PagePosition pagePositionEnd;
	/**
	 * Laid-out lines of the page at mCurrentPosition, loaded in beginSelection; word indices in
	 * PagePosition refer into these lists.
	 */
	private List<DisplayLine> page;
	/**
	 * Snapshot, same shape as page, of which words were HIGHLIGHTED when the selection began;
	 * select uses it to restore words that leave the dragged range.
	 */
	private List<List<Boolean>> pageHighlights;
	/**
	 * Set only at the end of beginSelection and cleared by endSelection; select ignores moves
	 * while it is false.
	 */
	private boolean inSelection = false;
	/**
	 * Captured in beginSelection; together with mNextPagePosition it bounds the database queries
	 * for highlights on this page.
	 */
	private BookPosition mCurrentPosition;
	private BookPosition mNextPagePosition;

	private final CalculateLitresBook mCalculateLitresBook;

	public PageQuotation(CalculateLitresBook calculateLitresBook, Context context) {
		// The context must be a BookViewActivity, otherwise the cast throws ClassCastException.
		mContext = (BookViewActivity) context;
		mCalculateLitresBook = calculateLitresBook;
	}
	
	public void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, for example when onPause runs without a prior onResume; if the first call
		// throws, the second is not attempted.
		try {
			mContext.unregisterReceiver(showDeleteHighlightReceiver);
			mContext.unregisterReceiver(glowBeginSelectionReceiver);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
	}

	public void onResume() {
		mContext.registerReceiver(showDeleteHighlightReceiver, new IntentFilter("ru.calvovel.android.flybook.SHOW_DELETE_HIGHLIGHT"));
		mContext.registerReceiver(glowBeginSelectionReceiver, new IntentFilter(SHOW_LONG_TAP_GLOW_ACTION));
	}

	public void beginSelection(float x, float y) {

		// Both positions come from the page flipper at tap time and stay fixed for the whole
		// selection gesture.
		mCurrentPosition = mContext.getPageFlipper().getCurrentPosition();
        mNextPagePosition =	mContext.getPageFlipper().getNextPagePosition();

		try {
			page = mCalculateLitresBook.getPage(mCurrentPosition);

			// Returning here leaves inSelection false, so the following select calls do nothing.
			if (page == null) {
				return;
			}
			pagePositionBegin = selectWord(x, y);
			// The tap missed every text word, so no selection starts.
			if (pagePositionBegin == null) {
				return;
			}


			if (page.get(pagePositionBegin.getLine()).words.size() == pagePositionBegin.getWord() + 1) {
				pagePositionEnd = expandPagePositionDown(pagePositionBegin);
			} else {
				pagePositionEnd = new PagePosition(pagePositionBegin);
				pagePositionBegin = expandPagePositionUp(pagePositionBegin);
			}

			// Record pre-existing highlights before any word is set to HIGHLIGHT_NEW.
			pageHighlights = new ArrayList<List<Boolean>>();
			for (DisplayLine displayLine : page) {
				List<Boolean> hline = new ArrayList<Boolean>();
				for (DisplayWord displayWord : displayLine.words) {
					hline.add(DisplayWord.HIGHLIGHTED == displayWord.getHighLight());
				}
				pageHighlights.add(hline);
			}

			DisplayWord touchWord = page.get(pagePositionBegin.getLine()).words
					.get(pagePositionBegin.getWord());
			// Tapping an existing highlight opens the dialog instead of selecting; both positions
			// are cleared and inSelection stays false, so endSelection returns at its null check.
			if (touchWord.getHighLight() == DisplayWord.HIGHLIGHTED) {
				Intent broadCastIntent = new Intent();
				broadCastIntent.putExtra("page_position", pagePositionBegin);
				broadCastIntent
						.setAction("ru.calvovel.android.flybook.SHOW_DELETE_HIGHLIGHT");
				mContext.sendBroadcast(broadCastIntent);
				this.pagePositionEnd = null;
				this.pagePositionBegin = null;
				return;
			}
            // Mark the touched word, and the hyphen partner when expansion produced a different
            // end position.
            touchWord.setHighlight(DisplayWord.HIGHLIGHT_NEW);
            if(!pagePositionBegin.equals(pagePositionEnd)) page.get(pagePositionEnd.getLine()).words.get(pagePositionEnd.getWord()).setHighlight(DisplayWord.HIGHLIGHT_NEW);
            mContext.getRootView().postInvalidate();
        }catch(IOException e) {
            e.printStackTrace();
        }
		// Handled by glowBeginSelectionReceiver, which calls doGlow with these coordinates.
		Intent glowIntent = new Intent();
		glowIntent.putExtra(PAGE_TAP_X, x);
		glowIntent.putExtra(PAGE_TAP_Y, y);		
		glowIntent.setAction(SHOW_LONG_TAP_GLOW_ACTION);
		mContext.sendBroadcast(glowIntent);
		
		this.inSelection = true;
	}

	public void select(float x, float y) {
		// Moves over gaps between words or outside any line return null and leave the previous end
		// in place.
		PagePosition pagePositionTmp = selectWord(x, y);
		if (pagePositionTmp == null||!inSelection) {
			return;
		}
		pagePositionEnd = pagePositionTmp;

		if(pagePositionBegin == null) {
			pagePositionBegin = new PagePosition(pagePositionEnd);
		}

		// Whichever position is earlier expands up and the later one expands down, so hyphenated
		// halves at either edge of the range join the selection.
		if(pagePositionBegin.gt(pagePositionEnd)) {
			pagePositionBegin = expandPagePositionDown(pagePositionBegin);
			pagePositionEnd = expandPagePositionUp(pagePositionEnd);
		} else {
			pagePositionBegin = expandPagePositionUp(pagePositionBegin);
			pagePositionEnd = expandPagePositionDown(pagePositionEnd);
		}

        //Все значения включены в диапазон выделения
		int beginSelectionLine;
		int endSelectionLine;
		int startCol;
		int endCol;
		// Normalise to an inclusive line range and a column range in which endCol is exclusive.
		if (pagePositionBegin.gt(pagePositionEnd)) { // backward draw
            beginSelectionLine = pagePositionEnd.getLine();

            endSelectionLine = pagePositionBegin.getLine();

            startCol = pagePositionEnd.getWord();

            endCol = pagePositionBegin.getWord() + 1;
        } else {
            beginSelectionLine = pagePositionBegin.getLine();

            endSelectionLine = pagePositionEnd.getLine();
                        
            startCol = pagePositionBegin.getWord();

            endCol = pagePositionEnd.getWord() + 1;
		}

		// Every word on the page is reassigned on each move, so words that leave the range return
		// to their snapshot state.
		for (int i = 0; i < page.size(); ++i) {
            boolean highlight = true;
            if (i < beginSelectionLine || i > endSelectionLine) {
                highlight = false;
            }
            if (!highlight) {
                for (int j = 0; j < page.get(i).words.size(); ++j) {
     				if  (pageHighlights.get(i).get(j)) {
     					page.get(i).words.get(j).setHighlight(DisplayWord.HIGHLIGHTED);
     				} else {
     				   page.get(i).words.get(j).setHighlight(DisplayWord.HIGHLIGHT_NO);
     				}
                }
            } else {

                for (int j = 0; j < page.get(i).words.size(); ++j) {  
                	if (
                           ((i == beginSelectionLine) && (j >= startCol)&&(beginSelectionLine!=endSelectionLine))
                           || ((i == endSelectionLine) && (j < endCol)&&(beginSelectionLine!=endSelectionLine))
                           || ((beginSelectionLine==endSelectionLine)&&(j>=startCol)&&(j<endCol))
                           || ((i > beginSelectionLine) && (i < endSelectionLine))
                            ) {
                		page.get(i).words.get(j).setHighlight(DisplayWord.HIGHLIGHT_NEW);
                	} else if  (pageHighlights.get(i).get(j)) {
                		page.get(i).words.get(j).setHighlight(DisplayWord.HIGHLIGHTED);
                	} else {
                        page.get(i).words.get(j).setHighlight(DisplayWord.HIGHLIGHT_NO);
                	}
                }
            }
        }

		mContext.getRootView().invalidate();
	}

	public void endSelection() {
		// Null when the tap missed a word or hit an existing highlight.
		if(pagePositionBegin == null) {
			return;
		}

		if(pagePositionEnd == null) {
			pagePositionEnd = new PagePosition(pagePositionBegin);
		}
		
		// Swap so that begin is not after end, as the line walk below expects.
		if(pagePositionBegin.gt(pagePositionEnd)) {
			PagePosition tmp = new PagePosition(pagePositionBegin);
			pagePositionBegin = new PagePosition(pagePositionEnd);
			pagePositionEnd = tmp;	
		}

        BookPosition beginPosition = null;
        BookPosition endPosition;
        String text = "";
        List<BookPosition> expPositions = null;

		try {
			// tmpPosition advances one line per iteration through getNextLinePosition, so at index
			// i it holds the book position of line i.
			BookPosition tmpPosition = mCurrentPosition;

			int beginLine = this.pagePositionBegin.getLine();
			int endLine = this.pagePositionEnd.getLine();

			for (int i = 0; i < page.size(); ++i) {

				if (i == beginLine) {
					int offset;                 
                    // The first word uses the line's actual offset; later words start from
                    // tmpPosition's offset and add the text lengths of the preceding words.
                    // Example: offset 120 and two earlier words of lengths 3 and 4 give 127.
                    if(pagePositionBegin.getWord() == 0) {
                        offset = this.page.get(i).getActualLineOffset();
                    } else {       
                        offset = tmpPosition.getOffset();
                    }

                    for (int j = 0; j < pagePositionBegin.getWord(); ++j){
                        DisplayWord displayWord = this.page.get(i).words.get(j);
                        if (displayWord.text != null) {
                            offset += displayWord.text.length();
                        }
                    }
                    beginPosition = new BookPosition(tmpPosition.getParagraph(), offset);
                }

                // Because begin is not after end, the end line is reached no earlier than the
                // begin line, and the loop stops there.
                if (i == endLine) {
                    DisplayLine displayLine = this.page.get(i);

                    int offset;
                    if(pagePositionEnd.getWord() == 0) {
                        offset = this.page.get(i).getActualLineOffset();
                    } else {
                        offset = tmpPosition.getOffset();
                    }

                    for (int j = 0; j < pagePositionEnd.getWord(); ++j) {
                        DisplayWord displayWord = displayLine.words.get(j);

                    	if(displayWord.text != null)
							offset += displayWord.text.length();
                    }

                    endPosition = new BookPosition(tmpPosition.getParagraph(), offset);

                    // Stored highlights overlapping the new range are widened into it and deleted
                    // before the merged range is saved.
                    expPositions =  expandArea(beginPosition, endPosition);

                    // endPosition points at the start of the last selected word, so the extracted
                    // text is extended to that word's end; the stored end remains the word start,
                    // which is what restoreQuotations matches against word start offsets.
                    BookPosition extractToPosition = findWordEndPosition(expPositions.get(1));

                    text = mCalculateLitresBook.extractText(expPositions.get(0), extractToPosition);

                    break;
                }

                tmpPosition = mCalculateLitresBook.getNextLinePosition(tmpPosition);
            }

			DbUtils.saveHighlight(
			new Highlight(expPositions.get(0), expPositions.get(1), text, "", mContext.getBookEntity().getId())
			);

            // Drop the cached layout of the current page before redrawing.
            mCalculateLitresBook.invalidatePageCache(mCurrentPosition);
            mContext.getRootView().invalidate();
			mContext.drawUserNotes();
		} catch (IOException e) {
			e.printStackTrace();
		}

        // Cleared even when an IOException interrupted the save.
        inSelection = false;
    }

    /**
     * Paints stored highlights onto the given page, a layout that starts at currentPosition; it
     * does not touch the page field.
     */
    public void restoreQuotations(List<DisplayLine> page, BookPosition currentPosition, BookPosition nextPagePosition) {
        BookPosition startPosition = new BookPosition(currentPosition);

        // The query starts at the first line's actual offset, as expandArea and findHighlights
        // also do.
        if (page.size() > 0) startPosition.setOffset(page.get(0).getActualLineOffset());

        final StoredBook book = mContext.getBookEntity();

		// Without a book entity there is no id to query, so nothing is painted.
		if (book == null) {
			return;
		}

        List<Highlight> highlights = DbUtils.getHighlights
                                            (book.getId(), startPosition, nextPagePosition);

        // isPainting carries across words and lines, so a highlight continues until its end word
        // is reached.
        boolean isPainting = false;

        BookPosition tmpPosition = new BookPosition(currentPosition);

        try {
                boolean paintNextWord = false;
                boolean quotEnd = false;

                // offset is the running text length of earlier words in the line, so tmpPosition
                // offset plus offset is the start of word i.
                for (int l = 0; l < page.size(); l++) {

                    DisplayLine displayLine = page.get(l);
                    int offset = 0;

                    for (int i = 0; i < displayLine.words.size(); i++) {
                        // a hyphenated word that ends a quotation keeps its continuation painted
                        if (quotEnd) {
                            if (paintNextWord) {
                                paintNextWord = false;
                            } else {
                                isPainting = false;
                                quotEnd = false;
                            }
                        }
                        // A start match, or a page that begins after the highlight's start, turns
                        // painting on; the first word also counts as an end when the page begins
                        // after the highlight's end. The loop stops at the first start or end
                        // match for this word.
                        for (Highlight highlight : highlights) {
                            boolean break_word = false;
                            if (tmpPosition.getParagraph() == highlight.getStartParagraph() && (tmpPosition.getOffset() + offset) == highlight.getStartOffset() ||
                                    (l == 0 && i == 0 && currentPosition.gt(highlight.getStartPosition()))
                                    ) { // begin painting
                                isPainting = true;
                                break_word = true;

								if (highlight.getUserNote() != null && highlight.getUserNote().length() > 0) {
									page.get(l).setShowUserNote(true);
								}
                            }

                            if (isPainting && tmpPosition.getParagraph() == highlight.getEndParagraph() && (tmpPosition.getOffset() + offset) == highlight.getEndOffset() ||
                                    (l == 0 && i == 0 && currentPosition.gt(highlight.getEndPosition()))
                                    ) { // finish painting
                                quotEnd = true;
                                // An end word that is the last on its line and hyphenated sets
                                // paintNextWord, so the continuation at the start of the next line
                                // is painted as well.
                                if (i + 1 == displayLine.words.size()) {
                                    if (isHyphenated(page.get(l).words.get(i).text)) {
                                        paintNextWord = true;
                                    }
                                }
                                break;
                            }
                            if (break_word) break;
                        }

                        // The end word itself is painted here, because painting only switches off
                        // on the following word.
                        if (isPainting) {
                            page.get(l).words.get(i).setHighlight(DisplayWord.HIGHLIGHTED);
                        }
                        offset += displayLine.words.get(i).text.length();
                    }
                    tmpPosition = mCalculateLitresBook.getNextLinePosition(tmpPosition);
                }
        } catch (java.io.IOException e) {
                e.printStackTrace();
        }
    }
    
    private PagePosition expandPagePositionUp(PagePosition pagePosition) {
    	int line = pagePosition.getLine();
    	int word = pagePosition.getWord();
        final PagePosition position = new PagePosition(pagePosition);
        
    	if(line > 0 && word == 0) {
			List<DisplayWord> words = page.get(line - 1).words;

            if (words.size() > 0) {
                final DisplayWord word1 = words.get(words.size() - 1);
                if(isHyphenated(word1.text)) {
                    position.setLine(line - 1);
                    position.setWord(words.size() - 1);
                }
            }
    	}
    	return position;
    }

    /**
     * Mirror of expandPagePositionUp: returns a copy moved to (line + 1, 0) when the word is last
     * on its line, is hyphenated, and a next line exists.
     */
    private PagePosition expandPagePositionDown(PagePosition pagePosition) {
        int line = pagePosition.getLine();
        int word = pagePosition.getWord();
        final PagePosition position = new PagePosition(pagePosition);

        if (line < page.size() - 1 && word == page.get(line).words.size() - 1
                && isHyphenated(page.get(line).words.get(word).text)) {
            position.setLine(line + 1);
            position.setWord(0);
        }
        return position;
    }

    private boolean isHyphenated(String text) {
        // The whole text must end in a non-space character followed by '-', so "mag-" matches,
        // while "-" and "a -" do not.
        return text.matches(".*\\S-");
    }

    /**
     * Extends a position to the next space in its paragraph, or to the paragraph end. Example:
     * offset 40 with tail "word and" returns offset 44.
     */
    private BookPosition findWordEndPosition(BookPosition bookPosition) throws IOException {
        String paragraphText = mCalculateLitresBook.getParagraph(bookPosition.getParagraph()).getParagraphText();
        String paragraphTail = paragraphText.substring(bookPosition.getOffset());

        final int nextWord = paragraphTail.indexOf(' ');
        int index;

        if(-1 == nextWord) {
            index = paragraphTail.length();
        } else {
            index = nextWord;
        }

        return  new BookPosition(bookPosition.getParagraph(), bookPosition.getOffset() + index);
    }

    /**
     * Every stored highlight on this page whose start or end lies inside the inclusive range is
     * merged into it and deleted; a stored highlight that wholly contains the range has neither
     * end inside, so it is left alone. Returns a two-element list of begin and end.
     */
    private List<BookPosition> expandArea(BookPosition beginPosition, BookPosition endPosition) {

        BookPosition expBeginPosition = new BookPosition(beginPosition);
        BookPosition expEndPosition = new BookPosition(endPosition);

        BookPosition startPosition = new BookPosition(mCurrentPosition);

        if (page.size() > 0) startPosition.setOffset(page.get(0).getActualLineOffset());

		List<Highlight> highlightList = DbUtils.getHighlights(mContext.getBookEntity().getId(),
                                                startPosition, mNextPagePosition);

        for(Highlight highlight: highlightList) {
            if(
                    ( highlight.getStartPosition().ge(expBeginPosition)
                     &&
                     highlight.getStartPosition().le(expEndPosition) ) ||
                    (highlight.getEndPosition().ge(expBeginPosition)
                     &&
                     highlight.getEndPosition().le(expEndPosition)
                    )) {
                if(expBeginPosition.gt(highlight.getStartPosition())) {
                    expBeginPosition = new BookPosition(highlight.getStartPosition());
                }
                if(expEndPosition.ls(highlight.getEndPosition())) {
                    expEndPosition = new BookPosition(highlight.getEndPosition());
                }
                DbUtils.deleteHighlight(highlight.getId());
            }
        }


        List<BookPosition> result = new ArrayList<BookPosition>();
        result.add(expBeginPosition);
        result.add(expEndPosition);

        return  result;
    }
        
    /**
     * Walks lines from the page flipper's current position and adds the text lengths of the
     * earlier words in the target line, giving the book position of the word's start.
     */
    private BookPosition convertPagePosition(PagePosition pagePosition) {
    	BookPosition tmpPosition = null;
    	
    	try {
    		tmpPosition = new BookPosition(mContext.getPageFlipper().getCurrentPosition());   // set begin 
    		for (int i = 0; i < pagePosition.getLine(); ++i) {
    			 tmpPosition = mCalculateLitresBook.getNextLinePosition(tmpPosition);
    		}
    		int offset = tmpPosition.getOffset();
    		for (int j = 0; j < pagePosition.getWord(); ++j) {
	             offset += page.get(pagePosition.getLine()).words.get(j).text.length();
    		}
            tmpPosition.setOffset(offset);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
    	return tmpPosition;
    }
    
    private PagePosition selectWord(float x, float y) {
		int row = 0;
		PagePosition lastSelectedWordPosition = null;
		// The y coordinate is shifted up by 10 dp once it exceeds that amount, so the hit test
		// looks just above the finger.
		int clickOffset = Utils.dpToPixels(10);
		if (y > clickOffset) {
			y -= clickOffset;
		}
		float paddingTop = mContext.getPageFlipper().getPaddingTop();
		for (DisplayLine currentLine : page) {
			// A line occupies the band strictly between its y minus its height and its y, both
			// offset by paddingTop. Example: paddingTop 20, y 100, height 30 covers (90, 120).
			if (y < paddingTop + currentLine.y
					&& y > paddingTop + currentLine.y - currentLine.height) {
				float curWidth = mContext.getPageFlipper().getPaddingLeft()
						+ currentLine.shift;
				int col = 0;
				// Word spans are accumulated from paddingLeft plus the line shift; only TEXT_TYPE
				// words can be hit, but every word's width advances the cursor.
				for (DisplayWord currentWord : currentLine.words) {
					if (currentWord.type == DisplayWord.TEXT_TYPE
							&& x > curWidth && x < curWidth + currentWord.width) {
						lastSelectedWordPosition = new PagePosition(row, col);
						return lastSelectedWordPosition;
					}
					curWidth += currentWord.width;
					col++;
				}
				// Only the first line whose band contains y is searched; missing every word there
				// returns null.
				break;
			}
			row++;
		}
		return lastSelectedWordPosition;
	}
	
    /**
     * Opens the note/delete dialog for the position that beginSelection put in the broadcast.
     */
    private BroadcastReceiver showDeleteHighlightReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PagePosition touchWord = intent
					.getParcelableExtra("page_position");
			showDeleteHighlightDialog(touchWord);
		}
	};

	private BroadcastReceiver glowBeginSelectionReceiver = new BroadcastReceiver() {				
		@Override
		public void onReceive(Context context, Intent intent) {				
			
			// -1 is used when an extra is absent.
			float x = intent.getFloatExtra(PAGE_TAP_X, -1);
			float y = intent.getFloatExtra(PAGE_TAP_Y, -1);
						
			doGlow(x, y);
		}
	};
/**
 * Line and word indices into page; Parcelable so it can travel as a broadcast intent extra.
 */
private static final class PagePosition implements Parcelable {

	private int line;
	private int word;

	public PagePosition() {

	}

	public PagePosition(int line, int word) {
		this.line = line;
		this.word = word;
	}

    public PagePosition(PagePosition  pp) {
        this.line = pp.getLine();
        this.word = pp.getWord();
    }

    public int getLine() {
		return line;
	}

	public int getWord() {
		return word;
	}

    public void setLine(int line) {
        this.line= line;
    }

    public void setWord(int word) {
        this.word = word;
    }

	/**
	 * Overloads rather than overrides Object.equals, so it only applies to direct calls with a
	 * PagePosition argument.
	 */
	public boolean equals(PagePosition position) {
		return (position.getLine() == this.line && position.getWord() == this.word);
	}
	
    /**
     * Orders by line first, then by word. Example: (2,5) gt (2,3) is true, (1,9) gt (2,0) is
     * false.
     */
    public boolean gt(PagePosition pagePosition) {
        return  line > pagePosition.line ? true :
                        line < pagePosition.line ? false :
                                            word > pagePosition.word;

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PagePosition{");
		builder.append("line ").append(line);
		builder.append(", word ").append(word);
		builder.append("}");
		return builder.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(line);
		dest.writeInt(word);
	}

	/**
	 * createFromParcel reads the two ints in the same order that writeToParcel writes them.
	 */
	public static final Creator CREATOR = new Creator() {

		@Override
		public PagePosition[] newArray(int size) {
			return new PagePosition[0];
		}

		@Override
		public PagePosition createFromParcel(Parcel source) {
			PagePosition newPagePosition = new PagePosition();
			newPagePosition.line = source.readInt();
			newPagePosition.word = source.readInt();
			return newPagePosition;
		}
	};
}

/**
 * Shows the dialog only when stored highlights cover the tapped word. Item 0 opens
 * EditNoteActivity for the first found highlight and reads "edit" when any of them has a note;
 * item 1 deletes all found highlights and redraws the page.
 */
private void showDeleteHighlightDialog(final PagePosition wordPosition) {
    final List<Highlight> foundHighlights = findHighlights(wordPosition);

    if (!foundHighlights.isEmpty()) {
        AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(mContext);

        final String[] noteActions = new String [3];

        noteActions[0] = mContext.getResources().getString(R.string.add_note_dialog);

        for (Highlight h : foundHighlights) {
            if (h.getUserNote() != null && h.getUserNote().length() > 0) {
                noteActions[0] = mContext.getResources().getString(R.string.edit_note_dialog);
                break;
            }
        }

        noteActions[1] = mContext.getResources().getString(R.string.delete_quotation_dialog);

        noteActions[2] = mContext.getResources().getString(R.string.cancel);

        deleteDialogBuilder.setItems(noteActions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (!foundHighlights.isEmpty()) {
                            Intent intent = new Intent(mContext, EditNoteActivity.class);
                            intent.putExtra("highlight", foundHighlights.get(0));
                            mContext.startActivity(intent);
                        }
                        break;
                    case 1:
                        if (!foundHighlights.isEmpty()) {
                            for (Highlight highlight : foundHighlights) {
                                DbUtils.deleteHighlight(highlight.getId());
                            }
                            try {
                                mCalculateLitresBook.invalidatePageCache(mCurrentPosition);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            mContext.getRootView().invalidate();
                            mContext.drawUserNotes();
                        }
                        break;
                    case 3:
                        dialog.dismiss();
                        break;
                }
            }
        });
        deleteDialogBuilder.create().show();
    }
}
	
	/**
	 * Loads this page's stored highlights and keeps those whose inclusive range contains the book
	 * position of the tapped word.
	 */
	private List<Highlight> findHighlights(PagePosition wordPosition) {
		BookPosition startPosition = new BookPosition(
                mCurrentPosition);

		List<Highlight> highlightList;
        
        if (page.size() > 0) startPosition.setOffset(page.get(0).getActualLineOffset());

		highlightList = DbUtils.getHighlights(
				mContext.getBookEntity().getId(), 
                startPosition, 
                mNextPagePosition);
		
		BookPosition positionToDelete = convertPagePosition(wordPosition);

        // For the first word of a line the line's actual offset is used, which matches how
        // endSelection computes the start of a selection.
        if(wordPosition.getWord() == 0) {
            int actualWordOffset = page.get(wordPosition.getLine()).getActualLineOffset();
            positionToDelete.setOffset(actualWordOffset);
        }
		
		List<Highlight> foundHighlights = new ArrayList<Highlight>();
		
		for (Highlight h : highlightList) {
			if (h.getStartPosition().le(positionToDelete) && h.getEndPosition().ge(positionToDelete)) {
				foundHighlights.add(h);
			}
		}
		
		return foundHighlights;
	}
	
	/**
	 * Centres the glow drawable on the tap by padding its layout, then scales it from 0.3 to full
	 * size around its centre over 300 ms and hides the layout when the animation ends.
	 */
	private void doGlow (float x, float y) {
		ImageView glowView = (ImageView) mContext.findViewById(R.id.book_long_tap_glow_image);

		Drawable glowDrawable = glowView.getDrawable();

		int offset = glowDrawable.getIntrinsicWidth() / 2;

		final RelativeLayout glowLayout = (RelativeLayout) mContext
				.findViewById(R.id.book_long_tap_glow);	
		View bookHeader = mContext.findViewById(R.id.book_header);
		// The header height is added to y. Example: a drawable 80 px wide gives offset 40, so a
		// tap at (200, 300) with a 50 px header gives padding left 160 and top 310.
		glowLayout.setPadding((int) x - offset, (int) y - offset + bookHeader.getHeight(), 0, 0);		
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) glowLayout.getLayoutParams();
		// Negative right and bottom margins offset the space added by the padding.
		mlp.setMargins(0, 0, -offset, -(bookHeader.getHeight() + offset));
		glowLayout.setLayoutParams(mlp);		
		glowLayout.setVisibility(RelativeLayout.VISIBLE);

		
		Animation growAnimation = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		growAnimation.setDuration(300);
		growAnimation.setFillAfter(true);
		growAnimation.setInterpolator(new DecelerateInterpolator(2.0f));
		growAnimation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}			
			@Override
			public void onAnimationEnd(Animation animation) {
				glowLayout.setVisibility(RelativeLayout.GONE);
			}
		});
				
		glowView.startAnimation(growAnimation);
	}
}
