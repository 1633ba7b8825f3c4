/*
 * Lets the user walk the device file system and pick an FB2 book to read or add to the library.
 * Each instance lists one directory, taken from the "file_system" extra or, when that is missing
 * or unreadable, from the storage roots found by getStorageDirectories. Tapping a path already
 * stored as a book opens it, tapping a folder starts another instance for that folder, and tapping
 * an FB2 file opens a dialog that reads it now or adds it in the background. The tapped file is
 * kept in selectedFile, which the dialog buttons read when clicked and which survives a rotation
 * through the saved state.
 */
package ru.calvovel.android.flybook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.litres_book.parsers.ParserError;
import ru.calvovel.android.flybook.ui.adapters.FileSystemListAdapter;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.tools.UserBookHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class MyBooksFileSystemActivity extends BaseActivity {
    private Context context;
    /**
     * The item last tapped in the list; it is null until a tap or a restore, and every dialog
     * button reads it.
     */
    private File selectedFile;
    /**
     * Used as the title in onResume: the absolute path of a readable root, otherwise the generic
     * file system string.
     */
    private String curDir;

    private static final int DIALOG_ADD_USER_FILE_ID = 1;
    /**
     * Request code for child instances started on big tablets, checked in onActivityResult.
     */
    private static final int FILES_ACTIVITY_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.file_system_list);
        // A dialog restored after a rotation reads the file picked before it.
        if (savedInstanceState != null)
            selectedFile = (File) savedInstanceState.getSerializable("selected_file");

        File rootFile = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String root = bundle.getString("file_system");
            if (root != null) {
                rootFile = new File(root);
            }
        }

        // Uses the same readability test as dirList, so the title shows a path only when that path
        // is the one actually listed.
        curDir = (rootFile != null && rootFile.isDirectory() && rootFile.canRead()) ? rootFile.getAbsolutePath()
                : getString(R.string.file_system);

        // A null or unusable rootFile makes dirList fall back to the storage roots.
        List<File> dirList = dirList(rootFile);

        FileSystemListAdapter fsListAdapter = new FileSystemListAdapter(this, dirList);
        ListView fsListView = (ListView) findViewById(R.id.file_system_list);
        fsListView.setAdapter(fsListAdapter);
        fsListView.setOnItemClickListener(clickListener);
    }

    private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedFile = (File) parent.getItemAtPosition(position);
            // The path lookup runs before the directory and FB2 checks, so a file already imported
            // opens at once instead of offering the add dialog again.
            StoredBook extBook = DbUtils.getBookByPath(selectedFile.getAbsolutePath());
            if (extBook != null) {
                // проверить, есть ли такая книга в базе и если есть, открыть ее.

                setResult(RESULT_OK);
                // The RESULT_OK set just above lets a parent instance waiting in onActivityResult
                // close too, so the browse stack unwinds once the book opens.
                MyBooksListFragment.startBookViewActivity(context, extBook);
                finish();
            } else {
                if (selectedFile.isDirectory()) {
                    Intent intent = new Intent(MyBooksFileSystemActivity.this, MyBooksFileSystemActivity.class);
                    intent.putExtra("file_system", selectedFile.getAbsolutePath());
                    // On big tablets the child is started for a result so that, when it opens a
                    // book, this instance finishes as well; elsewhere the stack is left for the
                    // back button.
                    if (Utils.isBigTablet(MyBooksFileSystemActivity.this)) {
                        startActivityForResult(intent, FILES_ACTIVITY_CODE);
                    } else {
                        startActivity(intent);
                    }
                } else {
                    // Only .fb2 and .fb2.zip names open the dialog; any other file is ignored.
                    if (isFB2File(selectedFile.getName())) {
                        showDialog(DIALOG_ADD_USER_FILE_ID);
                    }
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setTitle(curDir);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so the selection fits in the Bundle and onCreate reads it back.
        outState.putSerializable("selected_file", selectedFile);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILES_ACTIVITY_CODE) {
            // A child closed with the back button returns RESULT_CANCELED, so only a child that
            // opened a book makes this instance finish too.
            if (resultCode != RESULT_CANCELED) {
                setResult(RESULT_OK);
                this.finish();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        // Managed dialogs are built once per id and then reused, so the listeners below read
        // selectedFile when clicked instead of capturing a path now.
        if (DIALOG_ADD_USER_FILE_ID == id) {
            View layout = LayoutInflater.from(context).inflate(R.layout.file_system_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            dialog = builder.create();
            final AlertDialog finalAlertDialog = dialog;

            Button readButton = (Button) layout.findViewById(R.id.file_system_read_btn);
            readButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalAlertDialog.dismiss();
                    try {
                        // Imports and opens the book on the UI thread; a ParserError leaves this
                        // activity open and only shows a format toast.
                        StoredBook userBook = UserBookHelper.addBook(context, selectedFile.getAbsolutePath());
                        MyBooksListFragment.startBookViewActivity(context, userBook);
                        setResult(RESULT_OK);
                        finish();
                    } catch (ParserError e) {
                        Toast.makeText(context, R.string.user_book_format_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            Button addButton = (Button) layout.findViewById(R.id.file_system_add_btn);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalAlertDialog.dismiss();
                    // Adds the book in the background and leaves the browser open so more files
                    // can be picked.
                    new UserBookHelper.AddBookAsyncTask(context, selectedFile.getAbsolutePath()).execute();
                }
            });


            Button cancelButton = (Button) layout.findViewById(R.id.file_system_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalAlertDialog.dismiss();
                }
            });
        }
        return dialog;
    }

    private List<File> dirList(File parentDir) {
        File rootDir;
        // Falls back to the storage roots when parentDir is null, not a directory or unreadable.
        // With no roots the device root "/" is listed, with one root its contents are listed, and
        // with two or more the roots themselves are returned as they are, unfiltered and unsorted,
        // so the user picks a volume first.
        if (parentDir == null || !parentDir.isDirectory() || !parentDir.canRead()) {
            List<File> directories = getStorageDirectories();

            if (directories.isEmpty())
                rootDir = new File("/");
            else if (directories.size() == 1)
                rootDir = directories.get(0);
            else
                return directories;
        } else {
            rootDir = parentDir;
        }

        File[] files = rootDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String file) {
                File curFile = new File(dir, file);
                // Hides names starting with a dot, keeps directories and any other non-file
                // entries, and keeps files only when isFB2File accepts them: "book.fb2" passes,
                // while "book.txt" and ".hidden.fb2" do not.
                return !(file.startsWith(".")) && (!curFile.isFile() || isFB2File(file));
            }
        });

        // listFiles() returns null when the directory can't be listed
        List<File> fileList = files == null ? new ArrayList<File>() : Arrays.asList(files);

        if (rootDir.canRead() && fileList.size() != 0) {
            // A very simple alphabetical sort by name

            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    // String.compareTo is case-sensitive, so "Zeta.fb2" sorts before "alpha.fb2"
                    // because uppercase letters have lower code points.
                    return file1.getName().compareTo(file2.getName());
                }
            });
        }

        return fileList;
    }

    private Boolean isFB2File(String fileName) {
        // Matching is case-sensitive, so "Book.FB2" is rejected.
        if (fileName.endsWith(".fb2") || fileName.endsWith(".fb2.zip"))
            return true;
        return false;
    }


    /**
     * Collects the storage roots: primary external storage when mounted, even read-only, then each
     * readable directory named in the SECONDARY_STORAGE environment variable. The list may be
     * empty, and dirList then lists the device root.
     */
    public static List<File> getStorageDirectories() {
        // Final set of paths
        List<File> directories = new ArrayList<File>();
        // Primary external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            directories.add(Environment.getExternalStorageDirectory());
        }

        // Secondary external storages (externalSdCard and USB-OTG)

        String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");

        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // The variable holds several paths joined by File.pathSeparator, so
            // "/storage/sdcard1:/storage/usbdisk" gives two candidates; contains() uses
            // File.equals, so a path equal to one already added is skipped.
            String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            for (String curRawPath : rawSecondaryStorages) {
                File curFile = new File(curRawPath);
                if (curFile.isDirectory() && curFile.canRead() && !directories.contains(curFile))
                    directories.add(curFile);
            }
        }
        return directories;
    }

}
