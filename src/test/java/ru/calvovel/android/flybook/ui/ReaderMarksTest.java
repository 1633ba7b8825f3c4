/*
 * Drives the FB2 reader that ReaderTestBase opens through its table of contents, bookmarks, quotes
 * and notes. Each sub-screen is built from the intent the reader recorded (started), acted on, and
 * its result is carried back through a Parcel (returnResult), so only what survives parcelling
 * reaches the reader. Quotes are selected with real touch events at word positions computed from
 * the page layout (word, longPress). Every test checks both what the screens show and the records
 * DbUtils reads back.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.litres_book.BookPosition;
import ru.calvovel.android.flybook.litres_book.DisplayLine;
import ru.calvovel.android.flybook.litres_book.DisplayWord;
import ru.calvovel.android.flybook.ui.read.Bookmark;
import ru.calvovel.android.flybook.ui.read.Highlight;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.widgets.PageViewFlipper;

/** Jobs 25 (table of contents), 26 (bookmarks) and 27 (quotes and notes). */
public class ReaderMarksTest extends ReaderTestBase {

    /** Starts the screen the reader asked for and hands its result back as the system does. */
    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        // Takes the next recorded start and fails at once if it targets another screen; each call
        // consumes one recorded intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The result intent crosses a Parcel on its way back; returns the copy delivered. */
    private static Intent returnResult(Activity from, Activity screen) {
        // The screen must have finished itself, which is when its result is final.
        assertTrue(screen.isFinishing());
        Parcel parcel = Parcel.obtain();
        // The result is written to a Parcel and read back, so the reader gets a copy just as it
        // would across processes; extras that do not parcel correctly fail here.
        shadowOf(screen).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent data = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the test class loader, custom Parcelable extras such as Bookmark could not be
        // read from the copy.
        data.setExtrasClassLoader(from.getClassLoader());
        // The screen's own starting intent tells the reader which request this result answers.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), data);
        settle();
        return data;
    }

    private static String row(ListView list, int i, int id) {
        // Builds row i fresh through the adapter and reads the text of one TextView by id.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /** A context menu item on row i of the list, as a long press gives it. */
    private static RoboMenuItem contextItem(ListView list, int i, int id) {
        // The row view is built once and captured, and it is returned as the target of the menu
        // with position and id 0.
        final View row = list.getAdapter().getView(i, null, list);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        };
    }

    /** Screen point of a word of the current page. */
    private static float[] word(BookViewActivity a, int line, int word) throws Exception {
        PageViewFlipper f = a.getPageFlipper();
        // Reads the layout of the page at the current position, so the point matches what is on
        // screen.
        DisplayLine l = a.getCalculateBook().getPage(f.getCurrentPosition()).get(line);
        // x starts at the left padding plus the line's shift and adds the width of every earlier
        // word. For example, with padding 8, shift 5 and earlier widths 30 and 40, word 2 starts
        // at 83, and half its own width is added to reach its centre.
        float x = f.getPaddingLeft() + l.shift;
        for (int i = 0; i < word; i++) x += l.words.get(i).width;
        DisplayWord w = l.words.get(word);
        // y is the top padding plus l.y, minus half the line height, plus 10 dp scaled by the
        // display density.
        return new float[] {x + w.width / 2, f.getPaddingTop() + l.y - l.height / 2 + a.getResources().getDisplayMetrics().density * 10};
    }

    /** Holds a finger on from, then drags to to and lifts it. */
    private static void longPress(BookViewActivity a, float[] from, float[] to) throws Exception {
        PageViewFlipper f = a.getPageFlipper();
        // All three events share one down time t, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        f.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        // The finger stays down for 1200 ms of real time, and settle() runs before the move so the
        // long-press handling has already fired. The move and up events are stamped at t + 1300
        // and t + 1400 to match.
        Thread.sleep(1200);
        settle();
        f.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        f.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, to[0], to[1], 0));
        settle();
    }

    @Test
    public void tableOfContentsJumpsToAChapter() throws Exception {
        BookViewActivity a = open(writeFile("book.fb2", fb2("rt-toc", "")));
        menu(a, R.id.menu_book_table_of_content);
        BookTableOfContentActivity toc = started(a, BookTableOfContentActivity.class);
        ListView list = (ListView) toc.findViewById(R.id.table_of_content_list);
        // One row per chapter; the notes body's section is not listed.
        assertEquals(CHAPTERS.length, list.getAdapter().getCount());
        assertEquals("Chapter Two", row(list, 1, R.id.table_of_content_title));
        assertEquals("Reader Test", ((TextView) toc.findViewById(R.id.table_of_content_book_title)).getText().toString());
        assertEquals("Ivan Testov", ((TextView) toc.findViewById(R.id.table_of_content_author)).getText().toString().trim());

        // Row 1 is "Chapter Two".
        list.performItemClick(null, 1, 1);
        returnResult(a, toc);
        // After the jump, the page begins with the chapter's title line.
        assertTrue(pageText(a).startsWith("Chapter Two\n"));
        assertEquals("Chapter Two", a.getPageFlipper().getCurrentPageView().getCurrentSectionLabel());
        // The jump is saved at once: the book record's paragraph equals the reader's current one.
        assertEquals(a.getPageFlipper().getCurrentPosition().getParagraph(), DbUtils.getBook(a.getBookEntity().getId()).getParagraph());
    }

    @Test
    public void bookmarksAreAddedListedJumpedToAndDeleted() throws Exception {
        BookViewActivity a = open(writeFile("book.fb2", fb2("rt-bm", "")));
        // Two turns move the reader off the opening page, so the bookmark has a position of its
        // own.
        nextPage(a);
        nextPage(a);
        BookPosition marked = new BookPosition(a.getPageFlipper().getCurrentPosition());
        String firstLine = a.getCalculateBook().getPage(marked).get(0).getText();
        menu(a, R.id.menu_book_add_bookmark);
        assertEquals(a.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
        // A second add at the same position must not store another bookmark; the list below still
        // has exactly one.
        menu(a, R.id.menu_book_add_bookmark);
        List<Bookmark> saved = DbUtils.getBookmarksByBookId(a.getBookEntity().getId());
        assertEquals(1, saved.size());
        assertEquals(marked, new BookPosition(saved.get(0).getParagraph(), saved.get(0).getOffset()));

        // The reader moves away first, so the jump back to the bookmark can be seen.
        prevPage(a);
        prevPage(a);
        menu(a, R.id.menu_book_bookmarks);
        BookmarkActivity screen = started(a, BookmarkActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.bookmark_list);
        assertEquals("Chapter One", row(list, 0, R.id.bookmark_title));
        // The bookmark text is the first line of the marked page, wrapped in «... and ...».
        assertEquals("«..." + firstLine + "...»", row(list, 0, R.id.bookmark_text));
        list.performItemClick(null, 0, 0);
        // The chosen bookmark is read from the parcelled copy and must keep the saved id.
        Bookmark chosen = returnResult(a, screen).getParcelableExtra("bookmark");
        assertEquals(saved.get(0).getId(), chosen.getId());
        assertEquals(marked, a.getPageFlipper().getCurrentPosition());

        menu(a, R.id.menu_book_bookmarks);
        screen = started(a, BookmarkActivity.class);
        list = (ListView) screen.findViewById(R.id.bookmark_list);
        // Deleting through the context menu empties both the list adapter and the database.
        screen.onContextItemSelected(contextItem(list, 0, R.id.bookmark_delete));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(DbUtils.getBookmarksByBookId(a.getBookEntity().getId()).isEmpty());
    }

    @Test
    public void quoteIsSelectedListedNotedAndDeleted() throws Exception {
        BookViewActivity a = open(writeFile("book.fb2", fb2("rt-quote", "")));
        List<DisplayLine> page = a.getCalculateBook().getPage(a.getPageFlipper().getCurrentPosition());
        String first = page.get(2).words.get(0).text;
        int end = page.get(3).words.size() - 1;
        while (page.get(3).words.get(end).type != 0) end--;
        String last = page.get(3).words.get(end).text;
        // A drag across two lines must save exactly one highlight.
        longPress(a, word(a, 2, 0), word(a, 3, end));
        List<Highlight> quotes = DbUtils.getHighlightsByBookId(a.getBookEntity().getId());
        assertEquals(1, quotes.size());
        String text = quotes.get(0).getText();
        // The text starts with the first word and, after trimming, ends with the last one; the
        // text itself is the failure message.
        assertTrue(text, text.startsWith(first) && text.trim().endsWith(last.trim()));

        longPress(a, word(a, 2, 2), word(a, 2, 2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.add_note_dialog), shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(0);
        EditNoteActivity edit = started(a, EditNoteActivity.class);
        ((TextView) edit.findViewById(R.id.note_text)).setText("Tom & Jerry");
        edit.findViewById(R.id.note_save_button).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Tom & Jerry", DbUtils.getHighlightsByBookId(a.getBookEntity().getId()).get(0).getUserNote());

        menu(a, R.id.menu_book_quotations);
        HighlightActivity screen = started(a, HighlightActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.highlight_list);
        assertEquals(text, row(list, 0, R.id.highlight_text));
        assertEquals("Tom & Jerry", row(list, 0, R.id.highlight_note));
        // Deleting from the context menu removes the quote from the list and the database.
        screen.onContextItemSelected(contextItem(list, 0, R.id.highlight_delete));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(DbUtils.getHighlightsByBookId(a.getBookEntity().getId()).isEmpty());
    }
}
