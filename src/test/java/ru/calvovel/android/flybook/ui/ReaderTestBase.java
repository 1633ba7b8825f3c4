/*
 * Shared helpers for the reader tests. fb2 builds a small book in memory, writeFile puts it in the
 * app's files directory, and open registers it through UserBookHelper.addBook, then launches it
 * through MyBooksListFragment.startBookViewActivity. The controller of the latest reader is kept
 * in a static field for tests that need its lifecycle. Page turns are taps near the right or left
 * edge of the PageViewFlipper, with a draw before and after each one. menu wraps items for
 * ActionBarSherlock, and pageText and percent read what the reader shows.
 */
package ru.calvovel.android.flybook.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.litres_book.BookPosition;
import ru.calvovel.android.flybook.litres_book.DisplayLine;
import ru.calvovel.android.flybook.ui.tools.UserBookHelper;

/** Reader tests: a small FB2 book made here, added as an own file and opened the way My books opens it. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public abstract class ReaderTestBase extends HostedTest {

    /** The controller of the reader last opened. */
    protected static ActivityController<BookViewActivity> controller;

    /**
     * Used both as the section titles of the book and as the expected table of contents.
     */
    protected static final String[] CHAPTERS = {"Chapter One", "Chapter Two", "Chapter Three"};

    /** Three chapters of several pages each; chapter one cites note n1. */
    protected static String fb2(String id, String extra) {
        // The id becomes the document-info id, so each test can give its book its own document id.
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
                + "<description><title-info><genre>sf</genre><author><first-name>Ivan</first-name><last-name>Testov</last-name></author>"
                + "<book-title>Reader Test</book-title><lang>en</lang></title-info>"
                + "<document-info><id>" + id + "</id><version>1.0</version></document-info></description><body>");
        for (int c = 0; c < CHAPTERS.length; c++) {
            // Sections get ids ch1, ch2 and ch3.
            s.append("<section id=\"ch").append(c + 1).append("\"><title><p>").append(CHAPTERS[c]).append("</p></title>");
            for (int p = 0; p < 4; p++) {
                s.append("<p>Paragraph ").append(c + 1).append('.').append(p + 1);
                // Each paragraph is "Paragraph c.p" followed by eight copies of an eight-word
                // phrase, about 66 words. With four paragraphs, each chapter spans several pages.
                for (int w = 0; w < 8; w++) s.append(" words of the test book go on and on");
                // Only paragraph 1.1 links to note n1, and that note is the section with id n1 in
                // the notes body.
                if (c == 0 && p == 0) s.append(" see <a l:href=\"#n1\" type=\"note\">[1]</a>");
                s.append(".</p>");
            }
            s.append("</section>");
        }
        // The extra markup lands in the main body after the last chapter and before the notes
        // body.
        s.append(extra).append("</body><body name=\"notes\"><section id=\"n1\"><title><p>1</p></title>"
                + "<p>The footnote text.</p></section></body></FictionBook>");
        return s.toString();
    }

    protected static File writeFile(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // Writes UTF-8 bytes and replaces any earlier file with the same name.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Adds the file as an own book (UserBookHelper) and opens it through MyBooksListFragment. */
    protected static BookViewActivity open(File file) {
        Application app = RuntimeEnvironment.getApplication();
        StoredBook book = UserBookHelper.addBook(app, file.getPath());
        return open(book);
    }

    /** A tap at (x, y) of the view, drawn before and after as the screen shows it. */
    protected static void tap(View view, float x, float y) {
        // Drawing before the tap lets the view handle it against a rendered page, and drawing
        // afterwards renders the page the tap produced.
        draw(view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up come 50 ms apart at the same point, so the gesture is a tap and not a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        draw(view);
    }

    protected static void draw(View view) {
        // Draws onto a throwaway bitmap the size of the view; Bitmap.createBitmap throws if the
        // view has not been laid out and its width or height is 0.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    protected static void nextPage(BookViewActivity a) {
        // A tap 10 pixels from the right edge, at half the height.
        tap(a.getPageFlipper(), a.getPageFlipper().getWidth() - 10, a.getPageFlipper().getHeight() / 2);
    }

    /** Turns forward until the page stays; returns the number of turns made. */
    protected static int toEnd(BookViewActivity a) {
        int pages = 0;
        BookPosition before;
        do {
            // The position is copied before the tap, so it can be compared with where the tap
            // leads.
            before = new BookPosition(a.getPageFlipper().getCurrentPosition());
            nextPage(a);
            pages++;
        } while (!before.equals(a.getPageFlipper().getCurrentPosition()) && pages < 100);
        return pages;
    }

    protected static void prevPage(BookViewActivity a) {
        // A tap 10 pixels from the left edge, at half the height.
        tap(a.getPageFlipper(), 10, a.getPageFlipper().getHeight() / 2);
    }

    /** An item of the reader's action bar menu. */
    protected static void menu(SherlockActivity a, int id) {
        // The SherlockActivity handler takes Sherlock's own MenuItem type, so the Robolectric item
        // is wrapped in MenuItemWrapper.
        a.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
        settle();
    }

    protected static String pageText(BookViewActivity a) throws Exception {
        StringBuilder s = new StringBuilder();
        for (DisplayLine line : a.getCalculateBook().getPage(a.getPageFlipper().getCurrentPosition())) {
            // One line of text per display line, each ending in '\n', so callers can match a
            // page's first line as "Chapter Two\n".
            s.append(line.getText()).append('\n');
        }
        return s.toString();
    }

    protected static String percent(BookViewActivity a) {
        return ((TextView) a.findViewById(R.id.progress_percent)).getText().toString();
    }

    protected static BookViewActivity open(StoredBook book) {
        // A plain Activity stands in as the caller; startBookViewActivity only records the intent,
        // and the reader is then built from it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MyBooksListFragment.startBookViewActivity(caller, book);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Each open replaces the static controller, so it always refers to the reader opened last.
        controller = Robolectric.buildActivity(BookViewActivity.class, intent).setup();
        settle();
        return controller.get();
    }
}
