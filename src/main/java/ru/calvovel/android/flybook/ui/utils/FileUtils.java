package ru.calvovel.android.flybook.ui.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.flybook.client.entitys.StoredBook;

public class FileUtils {

    /**
     * create .nomedia file in litresSdcardPath, if it's not exists
     */
    public static void createNoMediaFile() {
        // external storage must be mounted
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return;
        // A .nomedia file tells the Android media scanner to skip this folder's contents.
        String fname = Utils.getLitresSdCardPath() + File.separator + ".nomedia";
        File f = new File(fname);
        if (!f.exists())
            try {
                f.createNewFile();
            } catch (IOException e) {
                LogDog.logError("FileUtils", "can't create .nomedia file",
                        e);
            }
    }

    /**
     * Deletes file from sdcard
     */
    public static void deleteFile(String fileFullPath) {
        if (fileFullPath != null && !fileFullPath.equals(""))
            new File(fileFullPath).delete();
    }

    /**
     * Check if file exists on sdcard
     *
     * @return true if file exists, otherwise false
     */
    public static boolean isFileExist(String fileFullPath) {
        // A null path throws NullPointerException from the File constructor.
        File file = new File(fileFullPath);
        return file.exists();
    }

    /**
     * Deletes book files from sdcard
     */
    public static void deleteBookFiles(StoredBook book) {
        // Only books of type 0 have their files removed. Other types are left untouched.
        if (book.getType() == StoredBook.TYPE_TEXT) {
            String filePath = book.getPath();
            deleteFile(filePath);
            deleteBookTmps(book);
        }
    }

    public static void deleteBookTmps(StoredBook book) {
        // Temporary data sits in a directory named after the book path with ".tmp" appended.
        deleteDirectory(new File(book.getPath() + ".tmp"));
    }

    /**
     * Deletes directory from sdcard
     */
    private static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            // Only direct children are removed. A non-empty nested subdirectory makes the final
            // delete fail.
            for (File file : files) {
                file.delete();
            }
        }
        // A path that does not exist returns false.
        return (path.delete());
    }
}
