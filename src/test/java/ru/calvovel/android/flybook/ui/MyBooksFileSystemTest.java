/*
 * Builds a Books folder on external storage with a sub-folder, a readable .fb2, a zipped copy, a
 * broken .fb2, a hidden .fb2 and a .txt, then opens MyBooksFileSystemActivity on it. Four rows are
 * listed, so the hidden file and the text file are left out. Clicking a folder starts the screen
 * again for that path. Clicking a book opens a dialog: its add button stores the parsed book in
 * the database, and its read button also stores it and starts BookViewActivity. Format errors give
 * a toast and store nothing.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

/** Job 22: browse folders and read or add an own .fb2 / .fb2.zip. */
public class MyBooksFileSystemTest extends HostedTest {

    /**
     * Holds just enough for the checks after parsing: a title, an author, an annotation, and a
     * cover referenced from coverpage and held in a binary element.
     */
    private static final String FB2 = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
            + "<description><title-info><genre>prose</genre>"
            + "<author><first-name>Clara</first-name><last-name>Moss</last-name></author><book-title>Own Tale</book-title>"
            + "<annotation><p>A tale of my own.</p></annotation><coverpage><image l:href=\"#c.png\"/></coverpage><lang>en</lang>"
            + "</title-info><document-info><id>own-1</id></document-info>"
            + "</description><body><section><p>Once upon a time.</p></section></body><binary id=\"c.png\" content-type=\"image/png\">"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM4Y2wMAAMBATPEwnsTAAAAAElFTkSuQmCC</binary></FictionBook>";

    /**
     * Each call builds the same tree; only tale.fb2, zipped.fb2.zip, broken.fb2 and the sub folder
     * are expected in the list.
     */
    private File folder() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Books");
        new File(dir, "sub").mkdirs();
        write(new File(dir, "tale.fb2"), FB2.getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "notes.txt"), "x".getBytes());
        write(new File(dir, ".hidden.fb2"), FB2.getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "broken.fb2"), "not a book".getBytes());
        // The zip has one entry, zipped.fb2, with the same book bytes, so reading it gives the
        // same title as tale.fb2.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "zipped.fb2.zip")))) {
            zip.putNextEntry(new ZipEntry("zipped.fb2"));
            zip.write(FB2.getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static MyBooksFileSystemActivity open(File dir) {
        return Robolectric.buildActivity(MyBooksFileSystemActivity.class,
                new Intent().putExtra("file_system", dir.getAbsolutePath())).setup().get();
    }

    /** Clicks the row of the named file, and the dialog button when one is given. */
    private static void click(MyBooksFileSystemActivity activity, String name, int button) {
        ListView list = (ListView) activity.findViewById(R.id.file_system_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                // performItemClick needs a row view, so the adapter builds one with no view to
                // reuse.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        if (button != 0) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(button).performClick();
        }
        settle();
    }

    @Test
    public void browseFoldersAndAddAnFb2() throws Exception {
        File dir = folder();
        MyBooksFileSystemActivity activity = open(dir);
        ListView list = (ListView) activity.findViewById(R.id.file_system_list);
        // Four rows sorted by name with the folder among them: broken.fb2, sub, tale.fb2,
        // zipped.fb2.zip; .hidden.fb2 and notes.txt are not shown.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("broken.fb2", ((File) list.getAdapter().getItem(0)).getName());
        assertEquals("zipped.fb2.zip", ((File) list.getAdapter().getItem(3)).getName());

        click(activity, "sub", 0);
        // A folder opens a new screen, passing its absolute path in the same file_system extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(new File(dir, "sub").getAbsolutePath(), next.getStringExtra("file_system"));

        click(activity, "tale.fb2", R.id.file_system_add_btn);
        StoredBook own = DbUtils.getBookByPath(new File(dir, "tale.fb2").getAbsolutePath());
        // Adding stores the book with status 6 and the fields parsed from the file; the cover is
        // written to a file whose path is kept as the cover URL.
        assertEquals(6, own.getStatus());
        assertEquals("Own Tale", own.getTitle());
        assertEquals("Moss", own.getAuthorList().get(0).getLastName());
        assertEquals("A tale of my own.", own.getAnnotation());
        assertTrue(new File(own.getCoverUrl()).length() > 0);
        // Adding alone neither opens the reader nor closes the file screen.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null && !activity.isFinishing());

        // For a book already added, a row click alone opens the reader and finishes this screen,
        // with no dialog button pressed.
        click(activity, "tale.fb2", 0);
        assertEquals(BookViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readAZippedFb2AndRejectABrokenOne() throws Exception {
        File dir = folder();
        // A zip whose only entry is mimetype and holds no book, for the second format error.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "empty.fb2.zip")))) {
            zip.putNextEntry(new ZipEntry("mimetype"));
        }
        MyBooksFileSystemActivity activity = open(dir);

        click(activity, "broken.fb2", R.id.file_system_read_btn);
        assertEquals(activity.getString(R.string.user_book_format_error), ShadowToast.getTextOfLatestToast());
        assertNull(DbUtils.getBookByPath(new File(dir, "broken.fb2").getAbsolutePath()));

        // The toast is reset so the second check cannot pass on the first toast.
        ShadowToast.reset();
        click(activity, "empty.fb2.zip", R.id.file_system_read_btn);
        assertEquals(activity.getString(R.string.user_book_format_error), ShadowToast.getTextOfLatestToast());

        click(activity, "zipped.fb2.zip", R.id.file_system_read_btn);
        assertEquals("Own Tale", DbUtils.getBookByPath(new File(dir, "zipped.fb2.zip").getAbsolutePath()).getTitle());
        assertEquals(BookViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The read/add dialog shown again after a rotation still adds the picked file. */
    @Test
    public void dialogAfterRotationAddsThePickedFile() throws Exception {
        File dir = folder();
        // A controller is kept so the activity can be recreated after the row is picked.
        ActivityController<MyBooksFileSystemActivity> controller = Robolectric.buildActivity(MyBooksFileSystemActivity.class,
                new Intent().putExtra("file_system", dir.getAbsolutePath())).setup();
        // Only the row is clicked; the picked file must survive the recreate for the later add to
        // find it.
        click(controller.get(), "tale.fb2", 0);
        // the platform shows the managed dialog again in the new activity; Robolectric's recreate does not
        controller.recreate().get().showDialog(1);
        // The add button of the dialog on the new instance must still store tale.fb2, though the
        // row was clicked on the old one.
        ShadowDialog.getLatestDialog().findViewById(R.id.file_system_add_btn).performClick();
        settle();
        assertEquals("Own Tale", DbUtils.getBookByPath(new File(dir, "tale.fb2").getAbsolutePath()).getTitle());
    }
}
