/*
 * Builds a three-page PDF with PDFBox and saves it as a StoredBook with one PDF media. The test
 * then follows the open path from MyBooksListFragment.startBookViewActivity, through two dialogs,
 * into PdfViewActivity. Page turns, zoom and bookmarks are driven by options menu items, and each
 * step is checked by the width of the page bitmap shown, since every page has a different width.
 * The class runs under Robolectric's native graphics, so the bitmaps it checks are actually
 * rendered. A second test feeds the viewer a file that is not a PDF and expects a toast and a
 * finished activity.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

/** Job 29: a PDF book opens in the built-in viewer, pages, zoom and PDF bookmarks. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PdfViewActivityTest extends HostedTest {

    /** Width of the page bitmap shown; page n of the test file is 100 * (n + 1) points wide. */
    private static int shownWidth(Activity pdf) {
        // Depends on the viewer's view tree: the content root's first child is the scrolling
        // container, whose first child group holds the ImageView first. A change to that layout
        // breaks these casts.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) pdf.findViewById(android.R.id.content)).getChildAt(0);
        ImageView image = (ImageView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static void menu(Activity a, int id) {
        // The item goes straight to onOptionsItemSelected, and settle() lets the page render
        // before its width is read.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    @Test
    public void pdfOpensInTheViewerToTheLastPageWithBookmarks() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "atlas.pdf");
        try (PDDocument doc = new PDDocument()) {
            // Pages 1 to 3 are 200, 300 and 400 points wide and all 400 points high.
            for (int i = 1; i <= 3; i++) doc.addPage(new PDPage(new PDRectangle(100 * (i + 1), 400)));
            doc.save(file);
        }
        StoredBook book = new StoredBook();
        book.setHubId(100009L);
        book.setTitle("Hidden Atlas");
        book.setType(StoredBook.TYPE_PDF);
        book.setStatus(2);
        StoredBookMedia media = new StoredBookMedia();
        media.setPath(file.getPath());
        media.setFilename(file.getName());
        // The PDF group id marks this media as the PDF file of the book.
        media.setGroupId(StoredBookMedia.PDF_BOOK_GROUP_ID);
        book.addBookMedia(media);
        // Saving gives the book an id, which the final check uses to read back the media's current
        // page.
        DbUtils.saveBook(book);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MyBooksListFragment.startBookViewActivity(caller, book);
        // The first dialog suggests installing an external reader. Declining with the negative
        // button leads to a warning about the built-in viewer, and only its positive button starts
        // the viewer.
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(caller.getString(R.string.adobe_reader_install_suggestion), shadowOf(install).getMessage().toString());
        install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(caller.getString(R.string.internal_pdf_reader_warning), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The start is only recorded by the shadow, so the test builds PdfViewActivity itself from
        // that intent.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PdfViewActivity> controller = Robolectric.buildActivity(PdfViewActivity.class, intent).setup();
        settle();
        PdfViewActivity pdf = controller.get();
        // The viewer opens on page 1, 200 points wide, and shows it 140 pixels wide, a factor of
        // 0.7; page 3 at 400 points then shows as 280.
        assertEquals(140, shownWidth(pdf));
        // On the first page, "previous" only shows a toast.
        menu(pdf, R.id.menu_book_prev_page);
        assertEquals(pdf.getString(R.string.first_page_of_book), ShadowToast.getTextOfLatestToast());
        menu(pdf, R.id.menu_book_next_page);
        menu(pdf, R.id.menu_book_next_page);
        assertEquals(280, shownWidth(pdf));
        // On the last page, "next" only shows the end-of-book toast.
        menu(pdf, R.id.menu_book_next_page);
        assertEquals(pdf.getString(R.string.reached_end_of_book), ShadowToast.getTextOfLatestToast());
        menu(pdf, R.id.menu_book_zoom_in);
        // Zooming in takes 280 to 420, a factor of 1.5, with 1 pixel allowed for rounding.
        assertEquals(420, shownWidth(pdf), 1);
        menu(pdf, R.id.menu_book_zoom_out);

        // The bookmark is added on page 3, and two steps back return to page 1 at 140 pixels.
        menu(pdf, R.id.menu_book_add_bookmark);
        menu(pdf, R.id.menu_book_prev_page);
        menu(pdf, R.id.menu_book_prev_page);
        assertEquals(140, shownWidth(pdf));
        menu(pdf, R.id.menu_book_bookmarks);
        Intent marks = shadowOf(pdf).getNextStartedActivity();
        PdfBookmarkActivity list = Robolectric.buildActivity(PdfBookmarkActivity.class, marks).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.bookmark_list);
        // The first row's title is the page_n_from text formatted with 3, followed by " 3".
        assertEquals(String.format(pdf.getString(R.string.page_n_from), 3) + " 3",
                ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.bookmark_title)).getText().toString());
        rows.performItemClick(null, 0, 0);
        // Clicking the row sets the bookmark screen's result, which is handed to the viewer here
        // as the system would, taking it back to page 3 at 280 pixels.
        shadowOf(pdf).receiveResult(marks, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        settle();
        assertEquals(280, shownWidth(pdf));

        // Running the lifecycle to destroy stores the reading position, so the saved media reports
        // page 3.
        controller.pause().stop().destroy();
        assertEquals(3, DbUtils.getBookMediaList(book.getId()).get(0).getCurrentPage());
    }

    @Test
    public void aBrokenPdfIsReportedAndTheViewerCloses() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Plain text, so opening it as a PDF must fail.
            out.write("not a pdf".getBytes());
        }
        StoredBookMedia media = new StoredBookMedia();
        media.setPath(file.getPath());
        // The intent is built directly with the "book" and "book_media" extras, skipping the
        // dialogs; the book itself is empty and only the media's path matters.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewActivity.class)
                .putExtra("book", new StoredBook()).putExtra("book_media", media);
        PdfViewActivity pdf = Robolectric.buildActivity(PdfViewActivity.class, intent).setup().get();
        settle();
        assertTrue(pdf.isFinishing());
        assertEquals(pdf.getString(R.string.can_not_open_book), ShadowToast.getTextOfLatestToast());
    }
}
