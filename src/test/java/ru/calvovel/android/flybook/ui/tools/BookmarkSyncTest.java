/*
 * Checks that the reader's marks travel to the bookmark server and back for a freshly registered
 * user. find and storePosition both talk to that server with the current user's session id, so
 * they only make sense after the login at the start of the test. The test opens a generated fb2,
 * checks the stored start position, adds a highlight and a bookmark and syncs. It then plays
 * another device twice: a newer position is taken silently when the reader pauses, and on the next
 * open the reader stays put and asks before jumping.
 */
package ru.calvovel.android.flybook.ui.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.BookmarkResponse;
import ru.calvovel.android.catalit.client.entities.MarkupSelection;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.litres_book.BookPosition;
import ru.calvovel.android.flybook.ui.BookViewActivity;
import ru.calvovel.android.flybook.ui.ReaderTestBase;
import ru.calvovel.android.flybook.ui.read.Highlight;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/** Job 28: position, bookmarks and quotes go to the server and come back. */
public class BookmarkSyncTest extends ReaderTestBase {

    /**
     * Read on every call, so the helpers always use the session of the latest login.
     */
    private static String sid() {
        return AccountHelper.getInstance(RuntimeEnvironment.getApplication()).getSessionUser().getSid();
    }

    /**
     * Fetches the whole list from the server on each call and returns the first entry of the
     * group, or null if there is none, which the assertions below would turn into a
     * NullPointerException.
     */
    private static MarkupSelection find(String bookId, int group) throws Exception {
        BookmarkResponse marks = CatalitClient.getInstance().getBookmarks(RuntimeEnvironment.getApplication(), sid(), bookId, false);
        for (MarkupSelection s : marks.getMarkupSelectionList()) if (s.getGroup() == group) return s;
        return null;
    }

    /** Another device reading the same book stores a newer position. */
    private static void storePosition(BookViewActivity a, BookPosition position, long time) throws Exception {
        String bookId = a.getBookEntity().getBookId();
        // Fetched here for the lock id that is handed to the save below.
        BookmarkResponse marks = CatalitClient.getInstance().getBookmarks(RuntimeEnvironment.getApplication(), sid(), bookId, true);
        MarkupSelection s = new MarkupSelection();
        String pointer = a.getCalculateBook().getFb2Pointer(position);
        s.setSelection("fb2#xpointer(point(" + pointer + "))");
        // The original location keeps the pointer up to its first dot: a pointer like /1/4/2.17
        // gives fb2#xpointer(/1/4/2), and a pointer without a dot is kept whole.
        s.setOriginalLocation("fb2#xpointer(" + pointer.split("\\.")[0] + ")");
        s.setBookId(bookId);
        s.setGroup(0);
        // Callers pass a time ahead of now, which is what makes this entry newer than the one the
        // reader holds.
        s.setLastUpdate(Utils.getXSDateTime(time));
        CatalitClient.getInstance().saveBookmarks(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(s)),
                bookId, marks.getLockId(), new ArrayList<>(Arrays.asList(0)), sid());
    }

    @Test
    public void marksGoUpAndANewerPositionComesBack() throws Exception {
        // A unique login, reused in the book id below, keeps this run's user and book apart from
        // any earlier ones on the server.
        String login = "sync" + System.nanoTime();
        server().addUser(login, "pwd12345", login + "@example.com", 0);
        AccountHelper.getInstance(RuntimeEnvironment.getApplication()).login(RuntimeEnvironment.getApplication(), login, "pwd12345", null);
        settle();
        File file = writeFile("sync.fb2", fb2("rt-sync-" + login, ""));
        BookViewActivity a = open(file);
        String bookId = a.getBookEntity().getBookId();
        // Only opening the book has happened so far, yet the server already holds the start
        // position (0, 0) as group 0.
        assertEquals("fb2#xpointer(point(" + a.getCalculateBook().getFb2Pointer(new BookPosition(0, 0)) + "))",
                find(bookId, 0).getSelection());
        assertEquals(0, find(bookId, 0).getPercent());

        // Saved straight into the local store; the ampersand in the note must come back unchanged
        // from the server.
        DbUtils.saveHighlight(new Highlight(new BookPosition(1, 0), new BookPosition(1, 9), "Paragraph", "Tom & Jerry",
                a.getBookEntity().getId()));
        // Turning the page first puts the bookmark at a position different from the start.
        nextPage(a);
        menu(a, R.id.menu_book_add_bookmark);
        menu(a, R.id.menu_book_sync);
        // The note is trimmed before comparing, so whitespace added around it on the way does not
        // matter.
        assertEquals("Tom & Jerry", find(bookId, 5).getNoteText().trim());
        // Read after the sync, the current page is still where the bookmark was added, and the
        // server holds that place as group 1.
        BookPosition marked = a.getPageFlipper().getCurrentPosition();
        assertEquals("fb2#xpointer(point(" + a.getCalculateBook().getFb2Pointer(marked) + "))", find(bookId, 1).getSelection());

        // Leaving the reader takes a newer position without asking.
        BookPosition chapterTwo = a.getCalculateBook().getPositionOfContentItem(1);
        // One minute ahead of now.
        storePosition(a, chapterTwo, System.currentTimeMillis() + 60000);
        // Counted first so that any dialog opened by pausing would show up as a larger count.
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        controller.pause();
        settle();
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
        // The paragraph of the server's position is written to the local book row during the
        // pause.
        assertEquals(chapterTwo.getParagraph(), DbUtils.getBook(a.getBookEntity().getId()).getParagraph());
        // Closes this reader so the next open starts from the stored row.
        controller.stop().destroy();

        // Opening it asks first.
        BookPosition chapterThree = a.getCalculateBook().getPositionOfContentItem(2);
        // Two minutes ahead, so newer than the position the pause just took.
        storePosition(a, chapterThree, System.currentTimeMillis() + 120000);
        BookViewActivity again = open(file);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.book_goto_new_position), shadowOf(ask).getMessage().toString());
        // Until the dialog is answered, the reader stays at the position saved on the pause.
        assertEquals(chapterTwo, again.getPageFlipper().getCurrentPosition());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(chapterThree, again.getPageFlipper().getCurrentPosition());
        // The highlight from before is still the book's first one after both syncs and the reopen.
        assertEquals("Tom & Jerry", DbUtils.getHighlightsByBookId(again.getBookEntity().getId()).get(0).getUserNote());
    }
}
