/*
 * Imports a book file from local storage into the user's library. For a path not yet in the
 * database, addBook reads the file's description, builds a StoredBook with its ids, title, cover,
 * authors and annotation, saves it and adds it to the account's book list. AddBookAsyncTask runs
 * addBook behind a non-cancelable progress dialog and turns a ParserError into a cancel, whose
 * handler shows a format-error toast.
 */
package ru.calvovel.android.flybook.ui.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.List;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredAuthor;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.litres_book.BookPerson;
import ru.calvovel.android.flybook.litres_book.CalculateLitresBook;
import ru.calvovel.android.flybook.litres_book.ParagraphElement;
import ru.calvovel.android.flybook.litres_book.parsers.ParserError;
import ru.calvovel.android.flybook.ui.utils.DbUtils;

public class UserBookHelper {


    public static class AddBookAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private ProgressDialog progressDialog;
        private String filePath;

        public AddBookAsyncTask(Context context, String filePath) {
            this.context = context;
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // ParserError can only be unchecked here, since addBook declares no exceptions.
            try {
                addBook(context, filePath);
            } catch (ParserError e) {
                cancel(false);
            }
            // The result is true even after a cancel, and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean param) {
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            progressDialog.dismiss();
            // Closes the dialog opened in onPreExecute and tells the user the file could not be
            // read as a book.
            Toast.makeText(context.getApplicationContext(), R.string.user_book_format_error, Toast.LENGTH_SHORT).show();
        }


    }

    // Returns the stored book for the path, parsing and saving the file first if it is not known yet
    public static StoredBook addBook(Context context, String filePath){
        // A path already in the database returns the stored record at once, with no parsing and no
        // new save.
        StoredBook storedBook = DbUtils.getBookByPath(filePath);

        if(storedBook == null){
            storedBook = new StoredBook();

            CalculateLitresBook calculateLitresBook = new CalculateLitresBook();
            // The ids, title, cover path, authors and annotation below are all read from this
            // parser object.
            calculateLitresBook.skimDescription(filePath);

            storedBook.setType(StoredBook.TYPE_TEXT);
            // Files added this way always get a hub id of -1.
            storedBook.setHubId(-1L);
            storedBook.setBookId(calculateLitresBook.documentInfo.getId());
            storedBook.setTitle(calculateLitresBook.titleInfo.getTitle());
            String coverImagePath = calculateLitresBook.getCoverImagePath();
            storedBook.setCoverUrl(coverImagePath);
            // The same local path is used for both the small and the big cover.
            storedBook.setBigCoverUrl(coverImagePath);

            List<BookPerson> authorList = calculateLitresBook.titleInfo.getAuthors();
            for (BookPerson author : authorList) {
                StoredAuthor storedAuthor = new StoredAuthor();
                storedAuthor.setFirstName(author.getFirstName());
                storedAuthor.setLastName(author.getLastName());
                storedAuthor.setMiddleName(author.getMiddleName());
                String authorId = author.getId();
                // An author without an id is flagged as external instead of receiving an id.
                if (authorId == null) {
                    storedAuthor.setExternal(true);
                } else {
                    storedAuthor.setAuthorId(authorId);
                }
                // Built after the three name parts are set, since buildFullName takes the author
                // being filled in.
                storedAuthor.setFullName(StoredAuthor.buildFullName(storedAuthor));
                storedBook.addAuthor(storedAuthor);
            }

            storedBook.setPath(filePath);

            List<ParagraphElement> annotationList = calculateLitresBook.titleInfo.getAnnotation();
            if (annotationList != null && annotationList.size() > 0) {
                String annotation = "";
                for (ParagraphElement paragraph : annotationList) {
                    annotation += paragraph.getParagraphText() + "\n\n";
                }
                // Drops the trailing blank line: paragraphs A and B build A\n\nB\n\n, which
                // becomes A\n\nB. A null or empty list leaves the annotation unset.
                annotation = annotation.substring(0, annotation.length() - 2);
                storedBook.setAnnotation(annotation);
            }

            // The book is saved to the database first and only then added to the account's book
            // list.
            storedBook.setStatus(StoredBook.STATUS_USER_BOOK);
            DbUtils.saveBook(storedBook);
            AccountHelper.getInstance(context).addUserBook(storedBook);
        }

        return storedBook;
    }

}
