/*
 * Runs BookDownloadManager against the hosted server and checks the database rows and files it
 * leaves behind. DbUtils.getBook takes a hub id and a second number. A full download is expected
 * to replace the row read with 5 by one read with 2, and a trial download is read with 1. Most
 * tests mark external storage as mounted first, because the book files are written under it. The
 * manager finishes by starting a reader screen, which the tests pick up from the activity's
 * started-intent queue.
 */
package ru.calvovel.android.flybook.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.ui.BookViewActivity;
import ru.calvovel.android.flybook.ui.MyBooksPagerActivity;
import ru.calvovel.android.flybook.ui.MyBooksTest;
import ru.calvovel.android.flybook.ui.PdfBookSelectionActivity;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

/** Job 19: downloads through BookDownloadManager into the app's book folder, with their DB rows. */
public class BookDownloadTest extends HostedTest {

    @Test
    public void boughtBookDownloadsWholeAndOpens() {
        // External storage is marked mounted, because the book folder is under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyBooksTest.loginOwning(100004);
        Activity activity = Robolectric.buildActivity(MyBooksPagerActivity.class).setup().get();
        // The owned book's row before download; the manager is given this row.
        StoredBook bought = DbUtils.getBook(100004L, 5);

        BookDownloadManager.getInstance().downloadBook(bought, activity);
        settle();

        StoredBook full = DbUtils.getBook(100004L, 2);
        assertNotNull(full);
        // After download the row read with 2 exists and the row read with 5 is gone, so the row is
        // replaced rather than a second one added.
        assertNull(DbUtils.getBook(100004L, 5));
        File file = new File(full.getPath());
        // The file lands in a folder under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Litres/Read"), file.getParentFile());
        // The file length must equal the recorded size, which shows it was written whole.
        assertEquals((long) full.getFileSize(), file.length());
        assertEquals(BookViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** An HTML error page ends the download with the download error; a zip with no file name is kept under the hub id. */
    @Test
    public void replyOfAnotherTypeOrWithoutFileName() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyBooksTest.loginOwning(100004);
        Activity activity = Robolectric.buildActivity(MyBooksPagerActivity.class).setup().get();

        // The next download reply carries an HTML type, which ends the download with the generic
        // error toast and no new row.
        server().setNextFileType("text/html");
        BookDownloadManager.getInstance().downloadBook(DbUtils.getBook(100004L, 5), activity);
        settle();
        assertEquals(activity.getString(R.string.unknown_error_exc), ShadowToast.getTextOfLatestToast());
        assertNull(DbUtils.getBook(100004L, 2));

        // The second attempt uses the row read with 5 again, which the failed attempt left in
        // place.
        server().setNextFileType("application/zip");
        BookDownloadManager.getInstance().downloadBook(DbUtils.getBook(100004L, 5), activity);
        settle();
        // With no file name in the reply, the file is named after the hub id, "100004".
        assertEquals("100004", new File(DbUtils.getBook(100004L, 2).getPath()).getName());
        assertEquals(BookViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trialsOfTextAndPdfNeedNoLogin() throws Exception {
        // No login: trial downloads need no session.
        Activity activity = Robolectric.buildActivity(MyBooksPagerActivity.class).setup().get();
        // One text book, 100002, and one PDF, 100009, are downloaded in turn, settling after each.
        for (long hub : new long[]{100002, 100009}) {
            StoredBook book = new StoredBook(CatalitClient.getInstance().getBook(activity, hub));
            BookDownloadManager.getInstance().downloadTrialBook(book, activity);
            settle();
        }
        StoredBook text = DbUtils.getBook(100002L, 1);
        // A non-empty file shows the text trial was written.
        assertTrue(new File(text.getPath()).length() > 0);
        StoredBook pdf = DbUtils.getBook(100009L, 1);
        StoredBookMedia trial = DbUtils.getBookMediaListFiltered(pdf).get(0);
        // The PDF trial's media belongs to group 9, and its file must begin with the PDF
        // signature.
        assertEquals(9, trial.getGroupId());
        assertEquals("%PDF", head(trial.getPath()));
    }

    /**
     * Issue 9 item 5: a PDF of several files downloads every file whole (the byte count restarts per file);
     * an expired session renewed at the first file does not skip it.
     */
    @Test
    public void pdfOfSeveralFilesDownloadsEachWhole() throws Exception {
        MyBooksTest.loginOwning(100009);
        Activity activity = Robolectric.buildActivity(MyBooksPagerActivity.class).setup().get();
        // The session user is written to the database before its sid is set to "expired", so the
        // manager meets an expired session at the first file.
        DbUtils.updateUser(new StoredUser(AccountHelper.getInstance(activity).getSessionUser()));
        AccountHelper.getInstance(activity).getSessionUser().setSid("expired");
        StoredBook bought = DbUtils.getBook(100009L, 5);
        // The row read from the database carries no media, so the list is loaded and attached
        // before download.
        bought.setBookMediaList(DbUtils.getBookMediaList(bought.getId()));
        StoredBookMedia part = null;
        // Keeps the last group-10 media as the template for a second file. If there were none,
        // part would stay null and the lines below would throw.
        for (StoredBookMedia media : bought.getBookMedia()) {
            if (media.getGroupId() == 10) part = media;
        }
        // The added media has the same id and size, so the book now has two files that must each
        // reach their own full size.
        StoredBookMedia second = new StoredBookMedia();
        second.setGroupId(10);
        second.setMediaId(part.getMediaId());
        second.setSize(part.getSize());
        bought.getBookMedia().add(second);

        BookDownloadManager.getInstance().downloadBook(bought, activity);
        settle();

        StoredBook full = DbUtils.getBook(100009L, 2);
        assertNotNull(full);
        int files = 0;
        for (StoredBookMedia media : DbUtils.getBookMediaListFiltered(full)) {
            assertEquals((long) media.getSize(), new File(media.getPath()).length());
            files++;
        }
        // Exactly two files were stored, and a PDF of several files opens the file-selection
        // screen rather than the reader.
        assertEquals(2, files);
        assertEquals(PdfBookSelectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * One read fills up to four bytes, which are decoded as ISO-8859-1 so each byte becomes one
     * character and the signature compares as text.
     */
    private static String head(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] b = new byte[4];
            in.read(b);
            return new String(b, "ISO-8859-1");
        }
    }
}
