/*
 * Shows the user's stored books in one list whose order is fixed by the SortType passed in the
 * "my_books_sort" argument. The books come from the host activity, which must implement
 * BooksProvider, and the list is refilled when the view is ready, on every resume, and whenever a
 * local "my_books_updated" broadcast arrives while the fragment is resumed. A tap reloads the book
 * from the database and, by its status, downloads, opens, reports or restores it.
 * startBookViewActivity is the shared entry for opening a book, also used by the file browser: it
 * stamps the access time, then picks the PDF or text reader.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.ui.adapters.SimpleBookListAdapter;
import ru.calvovel.android.flybook.ui.comparators.BookAuthorComparator;
import ru.calvovel.android.flybook.ui.comparators.BookReadTimeComparator;
import ru.calvovel.android.flybook.ui.comparators.BookTitleComparator;
import ru.calvovel.android.flybook.ui.interfaces.ScrolledTabContent;
import ru.calvovel.android.flybook.ui.tools.BookDownloadManager;
import ru.calvovel.android.flybook.ui.tools.RestoreBookAsync;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PdfUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class MyBooksListFragment extends SherlockFragment implements AdapterView.OnItemClickListener, ScrolledTabContent {
    private static final String TAG = "MyBooksListFragment";

    public static final String MY_BOOKS_LIST_TITLE = "my_books_list_title";

    /**
     * Parcels as its ordinal and is read back by index into values(), so reordering or removing
     * constants changes what already-parcelled values decode to.
     */
    public enum SortType implements Parcelable {
        BY_TITLE, BY_AUTHOR, BY_DATE;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(ordinal());
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public SortType createFromParcel(Parcel parcel) {
                return SortType.values()[parcel.readInt()];
            }

            @Override
            public SortType[] newArray(int size) {
                return new SortType[size];
            }
        };

    }

    /**
     * Host activities implement this; fillAdapter casts getActivity() to it without a check.
     */
    public interface BooksProvider {
        List<StoredBook> getBooksCopy();
    }

    private AbsListView bookListView;
    private SimpleBookListAdapter bookListAdapter;
    private SortType sortType;

    /**
     * Kept in fields so the same instance is passed to registerReceiver and to unregisterReceiver.
     */
    private BroadcastReceiver mKeyCodePageDownReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.scrollToNext(bookListView);
        }
    };

    private BroadcastReceiver mKeyCodePageUPReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.scrollToPrevious(bookListView);
        }
    };
    private BroadcastReceiver myBooksUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            fillAdapter();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry "my_books_sort"; without it sortType is null and the switch in
        // onActivityCreated throws NullPointerException.
        sortType = getArguments().getParcelable("my_books_sort");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each sort type selects the comparator given to the adapter; a constant with no case here
        // would leave bookListAdapter null.
        switch (sortType) {
        case BY_TITLE:
            bookListAdapter = new SimpleBookListAdapter(getActivity(), new BookTitleComparator());
            break;
        case BY_AUTHOR:
            bookListAdapter = new SimpleBookListAdapter(getActivity(), new BookAuthorComparator());
            break;
        case BY_DATE:
            bookListAdapter = new SimpleBookListAdapter(getActivity(), new BookReadTimeComparator());
            break;
        }
        bookListView = (AbsListView) getView().findViewById(R.id.my_books_list);
        Utils.setUniversalListViewAdapter(bookListView, bookListAdapter);
        bookListView.setOnItemClickListener(this);
        registerForContextMenu(getView().findViewById(R.id.my_books_list));
        fillAdapter();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.my_books_fragment, null);
        // Only big tablets show the in-fragment title, read from MY_BOOKS_LIST_TITLE as a string
        // resource id; on other layouts the title view is left unset.
        if (Utils.isBigTablet(getSherlockActivity())) {
            int titleId = getArguments().getInt(MY_BOOKS_LIST_TITLE);
            TextView titleView = (TextView) rootView.findViewById(R.id.my_books_title);
            titleView.setText(titleId);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page key receivers are registered only on e-ink devices; onPause repeats the same check,
        // so each register has a matching unregister.
        if (Utils.isEinkDevice()) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mKeyCodePageDownReceiver,
                    new IntentFilter("ru.calvovel.android.flybook.KEYCODE_PAGE_DOWN_ACTION"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mKeyCodePageUPReceiver,
                    new IntentFilter("ru.calvovel.android.flybook.KEYCODE_PAGE_UP_ACTION"));
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(myBooksUpdatedReceiver,
                new IntentFilter("my_books_updated"));
        // Refills on each resume because broadcasts sent while paused are missed once the receiver
        // is unregistered.
        fillAdapter();
    }

    @Override
    public void onPause() {
        if (Utils.isEinkDevice()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mKeyCodePageDownReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mKeyCodePageUPReceiver);
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myBooksUpdatedReceiver);
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StoredBook book = (StoredBook) parent.getItemAtPosition(position);
        if (book != null) {
            // The adapter row may be stale, so the book is reloaded by id and its media list
            // attached before its status is checked; a book no longer in the database is ignored.
            book = DbUtils.getBook(book.getId());
            if (book != null) {
                book.setBookMediaList(DbUtils.getBookMediaList(book.getId()));

                // Status 5 needs a network connection and a signed-in account before downloading;
                // otherwise a no-connection toast or the login screen is shown.
                if (5 == book.getStatus()) {
                    if (!Utils.isOnline()) {
                        Toast.makeText(getActivity(), R.string.no_connect, Toast.LENGTH_SHORT).show();
                    } else {
                        if (AccountHelper.getInstance(getActivity()).isAuthenticated()) {
                            BookDownloadManager.getInstance().downloadBook(book, getSherlockActivity());
                        } else {
                            startActivity(new Intent(getSherlockActivity(), LoginActivity.class));
                        }
                    }
                } else if ((2 == book.getStatus())
                        || (6 == book.getStatus())
                        || (1 == book.getStatus())
                        || (7 == book.getStatus())) {
                    // Statuses 2, 6, 1 and 7 open the reader; 8 shows a long toast, 9 starts a
                    // restore task, and any other status leaves the tap without effect.
                    startBookViewActivity(getActivity(), book);

                } else if (8 == book.getStatus()) {
                    Toast.makeText(getActivity(), R.string.subscription_read_finish, Toast.LENGTH_LONG).show();
                } else if (9 == book.getStatus()) {
                    new RestoreBookAsync(getSherlockActivity(), book, true).execute();
                }
            }
        }
    }

    @Override
    public void scrollViewUp() {
        // Selecting position 0 jumps the list back to the first book.
        bookListView.setSelection(0);
    }

    public static void startBookViewActivity(Context context, StoredBook book) {
        // A null book is logged and nothing opens.
        if (book == null) {
            LogDog.logError(TAG, "startBookViewActivity book is null");
            return;
        }
        // update access time
        book.setLastAccess(System.currentTimeMillis());
        // The new access time is saved to the database and to the account's book cache before any
        // reader starts.
        DbUtils.updateBook(book);
        AccountHelper.getInstance(context).updateUserBookCache(book);

        // Non-text books go through the filtered media list: exactly one file opens directly
        // through PdfUtils.read, while zero or several files open PdfBookSelectionActivity, so two
        // media files let the user choose.
        if (book.getType() != StoredBook.TYPE_TEXT) {
            List<StoredBookMedia> bookMediaList = DbUtils.getBookMediaListFiltered(book);
            if (bookMediaList.size() == 1) {
                PdfUtils.read(context, bookMediaList.get(0), book);
            } else {
                Intent intent = new Intent(context, PdfBookSelectionActivity.class);
                intent.putExtra("book", book);
                context.startActivity(intent);
            }

        } else {
            Intent intent = new Intent(context, BookViewActivity.class);
            intent.putExtra("book", book);
            context.startActivity(intent);
        }
    }

    private void fillAdapter() {
        // A ClassCastException results if the host activity does not implement BooksProvider.
        List<StoredBook> books = ((BooksProvider) getActivity()).getBooksCopy();
        bookListAdapter.set(books);
        // The adapter is filled either way, and the empty-list label is updated only when the view
        // exists; it shows only when the list is empty.
        if (getView() != null) {
            View noBooksFound = getView().findViewById(R.id.no_book_found_text);
            noBooksFound.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
