/*
 * Tests the reader screen against FB2 files written for each test. It covers page turning and the
 * saved position, footnotes, the slider and volume keys, a trial's buy link, an encrypted copy and
 * a broken file, and the zoom, day/night and preference settings. ReaderTestBase supplies the file
 * builders, open(), page moves, taps, menu picks and the controller. This class adds a position
 * reader, a help-dialog counter and a background-color reader. Positions are paragraph and offset
 * pairs, and ls() orders them strictly. Percentages divide the paragraph index by the number of
 * paragraphs before the notes. The footnote check reads BookView's private noteLines by
 * reflection.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.litres_book.BookPosition;
import ru.calvovel.android.flybook.litres_book.BookReference;
import ru.calvovel.android.flybook.litres_book.BookView;
import ru.calvovel.android.flybook.litres_book.DisplayLine;
import ru.calvovel.android.flybook.litres_book.DisplayWord;
import ru.calvovel.android.flybook.ui.help.HelpDialog;
import ru.calvovel.android.flybook.ui.utils.AES;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.widgets.PageViewFlipper;

import storeserver.StoreServer;

/** Jobs 23 (reading), 24 (reader settings) and 30 (help overlay). */
public class BookViewActivityTest extends ReaderTestBase {

    /**
     * Wraps the flipper's current position in a new BookPosition, so the value can be compared
     * with positions taken after later moves.
     */
    private static BookPosition pos(BookViewActivity a) {
        return new BookPosition(a.getPageFlipper().getCurrentPosition());
    }

    /**
     * Counts HelpDialog instances among all the dialogs Robolectric has recorded in this test. A
     * count that stays at 1 after the book is reopened means the help overlay appeared only the
     * first time.
     */
    private static int helpShown() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof HelpDialog) n++;
        return n;
    }

    @Test
    public void pagesTurnToTheEndAndBackAndThePositionIsKept() throws Exception {
        File file = writeFile("book.fb2", fb2("rt-read", ""));
        BookViewActivity a = open(file);
        // The help overlay appears on the first open, before any page is turned.
        assertEquals(1, helpShown());
        assertEquals("Reader Test", a.getTitle().toString());
        assertEquals(new BookPosition(0, 0), pos(a));
        assertTrue(pageText(a).startsWith("Chapter One\n"));
        assertEquals("0%", percent(a));

        // toEnd's result must exceed 5, and the last page must close the main text without showing
        // the footnote body.
        assertTrue(toEnd(a) > 5);
        assertTrue(pageText(a).endsWith("go on and on.\n"));
        assertFalse(pageText(a).contains("footnote"));
        int count = a.getCalculateBook().getParagraphCountBeforeNotes();
        // The percent is the paragraph index divided by the paragraphs before the notes, times
        // 100, rounded; for example, paragraph 40 of 50 reads 80%.
        assertEquals(Math.round(pos(a).getParagraph() * 100.0 / count) + "%", percent(a));
        // The paragraph reached must already be saved in the book's database record while the
        // reader is still open.
        assertEquals(pos(a).getParagraph(), DbUtils.getBook(a.getBookEntity().getId()).getParagraph());

        BookPosition end = pos(a);
        prevPage(a);
        assertTrue(pos(a).ls(end));
        // Turning back is capped at 100 turns, so a reader that never reaches the start fails the
        // assertion below instead of looping forever.
        for (int i = 0; i < 100 && !pos(a).equals(new BookPosition(0, 0)); i++) prevPage(a);
        assertEquals(new BookPosition(0, 0), pos(a));
        assertEquals("0%", percent(a));

        nextPage(a);
        BookPosition saved = pos(a);
        // Reopening the same file after one page turn must restore exactly that position.
        a.finish();
        BookViewActivity again = open(file);
        assertEquals(saved, pos(again));
        assertEquals(1, helpShown());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void footnoteSliderAndVolumeKeys() throws Exception {
        BookViewActivity a = open(writeFile("book.fb2", fb2("rt-note", "")));
        PageViewFlipper flipper = a.getPageFlipper();
        BookView view = flipper.getCurrentPageView();
        BookReference note = null;
        // Scans the lines of the first page for references and keeps the first reference of the
        // last line that has any.
        for (DisplayLine line : a.getCalculateBook().getPage(pos(a))) {
            if (line.references != null) note = line.references.get(0);
        }
        assertTrue(note.isNote);
        // Tapping the centre of the note's box, shifted by the page view's offset inside the
        // flipper, opens the note and leaves the position at the start.
        tap(flipper, view.getLeft() + (note.x1 + note.x2) / 2, view.getTop() + (note.y1 + note.y2) / 2);
        assertEquals(new BookPosition(0, 0), pos(a));
        // noteLines is private in BookView, so it is read by reflection. Its entry at index 1
        // holds the note's text.
        Field noteLines = BookView.class.getDeclaredField("noteLines");
        noteLines.setAccessible(true);
        assertEquals("The footnote text.", ((List<DisplayLine>) noteLines.get(view)).get(1).getText().trim());

        // A tap in the middle closes the open note and leaves the action bar hidden, and a second
        // tap shows the bar.
        tap(flipper, flipper.getWidth() / 2, flipper.getHeight() / 2);
        assertTrue(((List<DisplayLine>) noteLines.get(view)).isEmpty());
        assertFalse(a.getSupportActionBar().isShowing());
        tap(flipper, flipper.getWidth() / 2, flipper.getHeight() / 2);
        assertTrue(a.getSupportActionBar().isShowing());
        SeekBar bar = (SeekBar) a.findViewById(R.id.book_read_seek_bar);
        // The slider is driven by hand: its progress is set to 50, and then the change and
        // stop-tracking callbacks a drag would fire are called. With 50 paragraphs the target is
        // paragraph 25 at offset 0, and both the label and the bar read 50.
        bar.setProgress(50);
        flipper.onProgressChanged(bar, 50, true);
        flipper.onStopTrackingTouch(bar);
        settle();
        int count = a.getCalculateBook().getParagraphCountBeforeNotes();
        int paragraph = (int) Math.round(0.5 * count);
        assertEquals(new BookPosition(paragraph, 0), pos(a));
        assertEquals(Math.round(paragraph * 100.0 / count) + "%", percent(a));
        assertEquals(Math.round(paragraph * 100.0 / count), bar.getProgress());

        // The volume-key setting is written before the key event, so volume down must turn the
        // page past the slider's position.
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putBoolean(a.getString(R.string.setting_volume_buttons_for_navigation), true).commit();
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(new BookPosition(paragraph, 0).ls(pos(a)));
    }

    @Test
    public void trialBuyLinkOffersThePurchase() throws Exception {
        AccountHelper.getInstance(RuntimeEnvironment.getApplication()).login(RuntimeEnvironment.getApplication(), "reader", "secret1", null);
        settle();
        // The trial's file is the test book with an extra section whose link points at hub 100002,
        // which the reader draws as a buy button.
        File file = writeFile("trial.fb2", fb2("rt-trial",
                "<section><p><a l:href=\"http://www.bookshop.example/pages/biblio_book/?art=100002\">Buy the full book</a></p></section>"));
        StoredBook book = new StoredBook();
        book.setHubId(100002L);
        book.setBookId(StoreServer.uuidOf(100002));
        book.setTitle("Reader Test");
        book.setPrice(99);
        book.setStatus(1);
        book.setPath(file.getPath());
        // The record is saved before the reader opens it, so the purchase prompt can find the
        // price 99 for hub 100002.
        DbUtils.saveBook(book);
        BookViewActivity a = open(book);
        toEnd(a);

        DisplayWord button = null;
        for (DisplayLine line : a.getCalculateBook().getPage(pos(a))) {
            // The last BUY_LINK_TYPE word on the end page is the button that gets tapped.
            for (DisplayWord w : line.words) if (w.type == DisplayWord.BUY_LINK_TYPE) button = w;
        }
        BookView view = a.getPageFlipper().getCurrentPageView();
        tap(a.getPageFlipper(), view.getLeft() + (button.buttonX1 + button.buttonX2) / 2,
                view.getTop() + (button.buttonY1 + button.buttonY2) / 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The confirm message shows the price formatted as the float string 99.0.
        assertEquals(a.getString(R.string.buy_confirm, "99.0"), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void encryptedSubscriptionCopyReadsBackAndABrokenFileCloses() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sub.fb2");
        // The file is written through AES.encryptOutputStream and closed by try-with-resources
        // before the reader opens it.
        try (OutputStream out = AES.encryptOutputStream(new FileOutputStream(file))) {
            out.write(fb2("rt-sub", "").getBytes(StandardCharsets.UTF_8));
        }
        StoredBook book = new StoredBook();
        book.setHubId(100003L);
        book.setBookId(StoreServer.uuidOf(100003));
        book.setTitle("Reader Test");
        book.setStatus(7);
        book.setPath(file.getPath());
        DbUtils.saveBook(book);
        BookViewActivity a = open(book);
        // The first page showing the plain chapter text proves the reader read back the encrypted
        // file.
        assertTrue(pageText(a).startsWith("Chapter One\nParagraph 1.1 words"));

        StoredBook brokenBook = new StoredBook();
        brokenBook.setHubId(100004L);
        brokenBook.setBookId(StoreServer.uuidOf(100004));
        brokenBook.setStatus(2);
        // An FB2 cut off mid-paragraph makes loading fail, so the reader must finish and show the
        // cant_load_book toast.
        brokenBook.setPath(writeFile("broken.fb2", "<FictionBook><body><p>no end").getPath());
        DbUtils.saveBook(brokenBook);
        BookViewActivity broken = open(brokenBook);
        assertTrue(broken.isFinishing());
        assertEquals(broken.getString(R.string.cant_load_book), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsZoomAndDayNightApply() throws Exception {
        File file = writeFile("book.fb2", fb2("rt-set", ""));
        BookViewActivity a = open(file);
        BookPosition next = a.getPageFlipper().getNextPagePosition();
        // Zooming in sets the day font size to 22, so less text fits and the next page starts
        // earlier. Two zoom-outs go 22 to 20 to 18, which moves the next page later than it was at
        // first.
        menu(a, R.id.menu_book_zoom_in);
        assertEquals("22", PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.setting_day_font_size), null));
        assertTrue(a.getPageFlipper().getNextPagePosition().ls(next));
        menu(a, R.id.menu_book_zoom_out);
        menu(a, R.id.menu_book_zoom_out);
        assertEquals("18", PreferenceManager.getDefaultSharedPreferences(a).getString(a.getString(R.string.setting_day_font_size), null));
        assertTrue(next.ls(a.getPageFlipper().getNextPagePosition()));

        // Day/night toggles the background between dark_grey and light_cream.
        menu(a, R.id.menu_book_day_night);
        assertEquals(a.getResources().getColor(R.color.dark_grey), background(a));
        nextPage(a); // night has other paddings: the page shown is the one at the new position
        assertEquals(pageText(a).split("\n")[0], a.getPageFlipper().getCurrentPageView().getTextOfFirstVisibleLine());
        menu(a, R.id.menu_book_day_night);
        assertEquals(a.getResources().getColor(R.color.light_cream), background(a));

        // The preference screen is built from the recorded intent. Clicking the day background
        // color opens a color table, and the first view of the second cell in its first row is
        // clicked.
        menu(a, R.id.menu_book_settings);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(BookViewPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        BookViewPreferenceActivity settings = Robolectric.buildActivity(BookViewPreferenceActivity.class, intent).setup().get();
        Preference color = settings.findPreference(settings.getString(R.string.setting_day_background_color));
        color.getOnPreferenceClickListener().onPreferenceClick(color);
        TableLayout table = (TableLayout) ShadowDialog.getLatestDialog().findViewById(R.id.color_dialog_table);
        ((ViewGroup) ((ViewGroup) table.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putBoolean(a.getString(R.string.setting_tap_zone_reverse), true)
                .putBoolean(a.getString(R.string.setting_status_bar), true).commit();

        // Pausing and resuming makes the reader apply the new settings: the picked color becomes
        // the background, the status-bar setting clears FLAG_FULLSCREEN, and with the tap zones
        // reversed prevPage moves away from the start.
        controller.pause().resume();
        assertEquals(a.getResources().getColor(R.color.light_adbel), background(a));
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        prevPage(a);
        assertFalse(pos(a).equals(new BookPosition(0, 0)));

        // brightness: a drag up along the left edge, one unit per 1 % of the height
        PageViewFlipper flipper = a.getPageFlipper();
        // The drag runs inside the left padding from 60 % to 40 % of the height, which is 20 %
        // upward. The level must end above 60, and the toast must show it with a percent sign.
        float x = flipper.getPaddingLeft() / 2f, h = flipper.getHeight();
        long t = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * 0.6f, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, h * 0.5f, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, h * 0.4f, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, h * 0.4f, 0));
        int level = a.getBrightness();
        assertTrue(level > 60);
        assertEquals(level + "%", ShadowToast.getTextOfLatestToast().toString().trim());
    }

    /**
     * Reads the color of the reader's background view, which must be a ColorDrawable or the cast
     * fails.
     */
    private static int background(BookViewActivity a) {
        return ((ColorDrawable) a.findViewById(R.id.reader_color_background).getBackground()).getColor();
    }
}
