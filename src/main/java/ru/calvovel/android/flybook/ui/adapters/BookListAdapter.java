/*
 * Shows a paged book catalogue in a ListView, fetched from the Catalit client, with the query
 * picked by the list type found in the launching Intent. Scrolling to the end starts a background
 * task that fetches the next page, filters it and appends it. One extra trailing row stands for
 * the next page. It becomes a retry row after a connection failure and is dropped once paging
 * ends. Clicking a book opens BookActivity with a status looked up from the local database and the
 * account. The paging fields and the two loading flags are shared by the scroll listener, the
 * click handler and the load task.
 */
package ru.calvovel.android.flybook.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.SortOrder;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.entities.BookResponse;
import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.BookActivity;
import ru.calvovel.android.flybook.ui.adapters.holders.MarketBookViewHolder;
import ru.calvovel.android.flybook.ui.adapters.holders.NoConnectPictureViewHolder;
import ru.calvovel.android.flybook.ui.adapters.holders.NoConnectViewHolder;
import ru.calvovel.android.flybook.ui.adapters.holders.NoConnectionHolder;
import ru.calvovel.android.flybook.ui.lang.LangCase;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * The adapter is also the list's scroll listener and click listener, so it must be registered in
 * all three roles for paging and opening books to work.
 */
public class BookListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private static final String TAG = "BookListAdapter";

    private List<StoredBook> books = new ArrayList<StoredBook>();
    /**
     * Rows reported to the list: the loaded books plus one trailing row. It starts at 1 so the
     * trailing row shows before any data arrives.
     */
    private int count = 1;
    /**
     * One-based index of the page the next load fetches, compared with the page total in
     * onPostExecute to decide whether more pages remain.
     */
    private int curPage = 1;
    /**
     * Offset of the next request, advanced by step after each page that does not switch the list.
     */
    private int start = 0;
    /**
     * Page size sent with every request, chosen in the constructor from the screen class.
     */
    private int step;
    private Activity context;
    /**
     * Cleared by removeLastItem when paging ends, after which scrolling starts no more loads.
     */
    private boolean notLoadComplete = true;
    /**
     * False while a load is in flight, so repeated scroll callbacks start at most one task;
     * onPostExecute sets it back.
     */
    private boolean notLoading = true;
    private BookListType pageCode;
    private Intent intent;
    private LangCase langCase;
    /**
     * Set when a load fails, so the row at books.size() renders as a retry cell instead of a book.
     */
    private boolean connectionError = false;
    /**
     * Books priced above this are dropped from every list except the two free ones.
     */
    private static final int MAX_BOOK_PRICE = 1000;

    public BookListAdapter(Activity context, Intent intent) {
        this.context = context;
        langCase = LangCase.createLocaleCase();
        this.intent = intent;
        // The list type arrives as a Parcelable extra; a missing one falls back to NOTHING, whose
        // fetch returns an empty response.
        pageCode = intent.getParcelableExtra("ru.calvovel.android.flybook.book_page_code");
        if (pageCode == null) {
            pageCode = BookListType.NOTHING;
        }
        if (Utils.isBigTablet(context)) {
            step = 24;
        } else if (Utils.isTablet(context)) {
            step = 20;
        } else {
            step = 15;
        }
    }

    public void addBooks(List<StoredBook> books) {
        this.books.addAll(books);
        // Count grows by the batch size, keeping the trailing row after the new books, e.g. 15
        // books added to a count of 1 gives 16 rows.
        count += books.size();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Finds the first book equal to the given one and, only when found, requests a data-set change
     * so the list rebinds its rows; with no match nothing is refreshed.
     */
    public void markBookAsBought(StoredBook book) {
        ListIterator<StoredBook> it = books.listIterator();

        while (it.hasNext()) {
            int index = it.nextIndex();
            StoredBook curBook = it.next();
            if (curBook.equals(book)) {
                getView(index, null, null);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public Object getItem(int position) {
        // Positions past the loaded books, i.e. the trailing row, give null, which getView and
        // onItemClick treat as the placeholder.
        if (position < books.size()) {
            return books.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getViewTypeCount() {
        // Three layouts: book rows, the small retry row, and the retry row with a picture used
        // when no books have loaded.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

        // Type 2 when the failed trailing row is the only row, type 1 when it follows books,
        // otherwise 0. This must match the branching in getView so that recycled views carry the
        // right holder.
        return connectionError && books.size() == position && position == 0 ? 2 : connectionError && books.size() == position ? 1 : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (connectionError && books.size() == position) {
            NoConnectionHolder holder;
            if (view == null) {
                NoConnectionHolder.RetryCommand command = new NoConnectionHolder.RetryCommand() {
                    @Override
                    public void execute() {
                        // Retry starts a load directly, bypassing the notLoading guard, and clears
                        // the error so the trailing row turns back into a placeholder.
                        new LoadBookAsyncTask().execute(intent);
                        connectionError = false;
                        notifyDataSetChanged();
                    }
                };
                // With no books loaded the failure fills the list, so the picture layout is used.
                if (position == 0) {
                    view = LayoutInflater.from(context).inflate(R.layout.no_connect_picture_cell, null);
                    holder = new NoConnectPictureViewHolder(view, context, command);

                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.no_connect_cell, null);
                    holder = new NoConnectViewHolder(view, command);
                }
                view.setTag(holder);
            } else {
                holder = (NoConnectionHolder) view.getTag();
            }
            holder.build();
        } else {
            MarketBookViewHolder holder;
            if (view == null) {
                if (Utils.isEinkDevice()) {
                    view = LayoutInflater.from(context).inflate(R.layout.eink_book_raw, null);
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.book_raw, null);
                }
                holder = new MarketBookViewHolder(view, context, isPartnerCollection());
                view.setTag(holder);
            } else {
                holder = (MarketBookViewHolder) view.getTag();
            }

            // Null for the trailing row, which the holder builds as a placeholder with no page
            // string.
            StoredBook book = (StoredBook) getItem(position);
            // Sequence numbers are shown only for books with a positive number, either in a
            // sequence search or in an untyped list opened with a sequence extra.
            boolean isSearchSequence = book != null && BookListType.SEARCH_SEQUENCE_BOOKS == pageCode && book.getSequenceNumber() > 0;
            boolean isAuthorSequence = BookListType.NOTHING == pageCode && intent.getStringExtra("sequence") != null && book != null && book.getSequenceNumber() > 0;
            boolean isSequence = isSearchSequence || isAuthorSequence;
            if (book == null) {
                holder.build(book, null, count, false);
            } else {
                holder.build(book,
                        langCase.getBookAbbPageNumberString(context, book.getTextSize(),
                                book.getImageNumber(), book.getType() == StoredBook.TYPE_PDF),
                        count, isSequence);
            }
            // The book is stored under its own tag key, so the holder kept as the default tag is
            // still there for recycling.
            view.setTag(R.id.item_tag, book);
        }
        return view;
    }

    private boolean isPartnerCollection() {
        return pageCode == BookListType.POPULAR_PARTNER || pageCode == BookListType.NEW_PARTNER;
    }

    /**
     * Drops the trailing row and stops further paging; onPostExecute calls it when the last or an
     * empty page arrives.
     */
    public void removeLastItem() {
        count--;
        notifyDataSetChanged();
        notLoadComplete = false;
    }

    /**
     * Count becomes 0 rather than 1, so no trailing row is left; the paging fields are not reset.
     */
    public void clear() {
        count = 0;
        books.clear();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // True once the last visible row reaches the end, e.g. first 10 plus 6 visible out of 16.
        // Because the trailing row counts, this fires as soon as that row comes into view.
        boolean scrolledToEnd = firstVisibleItem + visibleItemCount >= totalItemCount;

        if (absListView.getAdapter() != null) {
            if (scrolledToEnd) {


                // Load only when no task is running and the last page has not arrived.
                if (notLoading && notLoadComplete) {
                    notLoading = false;
                    (new LoadBookAsyncTask()).execute(intent);
                }
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks on the trailing row have no book and are ignored.
        if (getItem(position) != null) {
            StoredBook book = (StoredBook) getItem(position);
            startBookActivity(book, false);
        }
    }

    private void startBookActivity(StoredBook book, boolean isFinish) {
        // The bought check runs first, and the chained checks below can overwrite its status, so a
        // book that is both bought and downloaded ends with the downloaded status.
        if (DbUtils.isBought(book.getHubId())) {
            book.setStatus(5);
        }
        if (DbUtils.isDownloaded(book.getHubId())) {
            book.setStatus(2);
        } else if (DbUtils.isSubscriptionBook(book.getHubId())) {
            book.setStatus(7);
        } else if (AccountHelper.getInstance(context).getArchiveBooks().contains(book)) {
            book.setStatus(9);
        }
        Intent intent = new Intent(context, BookActivity.class);
        intent.putExtra("book", book);
        intent.putExtra(BookActivity.EXTRA_KEY_PREFER_PARTNER_BOOK, isPartnerCollection());
        intent.putExtra("title", book.getTitle());
        context.startActivity(intent);
        // The single-result search passes true, so the book screen replaces the results screen.
        if (isFinish) {
            context.finish();
        }
    }

    private class LoadBookAsyncTask extends AsyncTask<Intent, Void, BookResponse> {

        @Override
        protected BookResponse doInBackground(Intent... intent) {
            BookResponse response = null;
            try {
                response = getBooks(intent[0]);
                // Filters each fetched page. Outside the free lists, books over MAX_BOOK_PRICE are
                // removed, and free books are removed from the new, interesting and popular lists.
                for (Book book : response.getBooks()) {
                    boolean isFree = pageCode == BookListType.NEW_FREE || pageCode == BookListType.POPULAR_FREE;
                    if (book.getPrice() > MAX_BOOK_PRICE && !isFree) {
                        response.removeBook(book);
                    } else if (Utils.isFreeBook(book) && (pageCode == BookListType.NEW_BOOKS || pageCode == BookListType.INTERESTING_BOOKS || pageCode == BookListType.POPULAR_BOOKS)) {
                        response.removeBook(book);
                    }
                }
            } catch (LitresConnectionException e) {
                if (LogDog.isDebug()) {
                    e.printStackTrace();
                }
                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the null
                // response never reaches onPostExecute. notLoading stays false, so only the retry
                // row restarts loading.
                cancel(false);
            }
            return response;
        }

        @Override
        protected void onPostExecute(BookResponse res) {
            notLoading = true;

            // Total pages from the record count, e.g. 47 records at step 15 gives ceil(3.13) = 4.
            int pages = (int) Math.ceil(res.getRecords() / (double) step);

            // A search whose first page holds its only hit opens that book and finishes this
            // screen.
            boolean autoOpenBook = pages == 1 && res.getBooks().size() == 1 && curPage == 1;
            if ((BookListType.ALL_SEARCH_BOOKS == pageCode) && (autoOpenBook)) {
                Book book = res.getBooks().get(0);
                startBookActivity(new StoredBook(book), true);
            }

            // An empty first page with no records broadcasts NO_FOUND so a receiver can show a
            // not-found state.
            boolean bookNotFound = pages == 0 && res.getBooks().size() == 0 && curPage == 1;
            if (bookNotFound) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ru.calvovel.android.flybook.NO_FOUND"));
            }

            List<Book> catalitBooks = res.getBooks();
            List<StoredBook> books = new ArrayList<StoredBook>();

            for (Book book : catalitBooks) {
                books.add(new StoredBook(book));
            }
            addBooks(books);


            boolean emptyResponse = res.getBooks().size() == 0;
            // With 4 pages, pages 1 to 3 advance curPage and start, and page 4 calls
            // removeLastItem. For NEW_BOOKS, page 4 switches to BOOKS_BY_TIME instead. An empty
            // page always ends paging.
            if ((pages != curPage || pageCode == BookListType.NEW_BOOKS) && !emptyResponse) {
                if (pages == curPage) {
                    startBooksByTime();
                    // Returns before the increment, so the next load starts the new list at offset
                    // 0.
                    return;
                }
            } else {
                removeLastItem();
            }
            // Advances to the next page, moving the offset by one page size, e.g. 0 to 15 to 30 at
            // step 15.
            curPage++;
            start += step;
        }

        @Override
        protected void onCancelled() {
            // Turns the trailing row into a retry cell by redrawing with the error flag set.
            connectionError = true;
            notifyDataSetChanged();
        }

        private void startBooksByTime() {
            // Resets the offset and page counter and switches the query, so the next
            // scroll-triggered load fetches BOOKS_BY_TIME from its start.
            curPage = 0;
            start = 0;
            pageCode = BookListType.BOOKS_BY_TIME;
        }

        /**
         * Runs on the background thread. It picks the client call from pageCode, passes start and
         * step to page the request, and reads the author, genre, sequence, query or collection
         * extras from the launching Intent.
         */
        private BookResponse getBooks(Intent intent) throws LitresConnectionException {
            BookResponse response = new BookResponse();
            CatalitClient inst = CatalitClient.getInstance();
            String authorId = intent.getStringExtra("author_id");
            Genre genre = intent.getParcelableExtra("genre");

            // NOTHING, and AUTHOR_SEQUENCES, which has no case, give an empty response, which ends
            // the list.
            switch (pageCode) {

                case NOTHING:
                    break;
                case AUTHOR_BOOKS:
                    response = inst.getByAuthor(context, start, step,
                            authorId,
                            SortOrder.DEFAULT);
                    break;
                case SEARCH_SEQUENCE_BOOKS:
                    String sequence = intent.getStringExtra("sequence");
                    response = inst.sequenceSearch(context, start, step, sequence, authorId);
                    break;
                case SEQUENCE_BOOKS:
                    int sequenceID = intent.getIntExtra("sequence", 0);
                    response = inst.getSequenceBooks(context, start, step, sequenceID);
                    break;
                case ALL_SEARCH_BOOKS:
                    String query = intent.getStringExtra("query");
                    response = inst.searchBooks(context, start, step, query, true, SortOrder.DEFAULT);
                    break;
                case GENRE_POP_BOOKS:
                    response = inst.getBooksInGenre(context, start, step, genre, SortOrder.POPULARITY_DESC);
                    break;
                case POPULAR_BOOKS:
                    response = inst.getPopularBooks(context, start, step);
                    break;
                case NEW_BOOKS:
                    response = inst.getNewBooks(context, start, step, SortOrder.TIME_DESC);
                    break;
                case GENRE_NEW_BOOKS:
                    response = inst.getBooksInGenre(context, start, step, genre, SortOrder.TIME_DESC);
                    break;
                case AUTHOR_POPULAR_BOOKS:
                    response = inst.getByAuthor(context, start, step,
                            authorId,
                            SortOrder.POPULARITY_DESC);
                    break;
                case AUTHOR_NEW_BOOKS:
                    response = inst.getByAuthor(context, start, step,
                            authorId, SortOrder.TIME_DESC);
                    break;
                case NEW_IN_GENRES:
                    response = inst.getBookInGenres(context, start, step, intent.<Genre>getParcelableArrayListExtra("childs"), SortOrder.TIME_DESC);
                    break;
                case POPULAR_IN_GENRES:
                    response = inst.getBookInGenres(context, start, step, intent.<Genre>getParcelableArrayListExtra("childs"), SortOrder.POPULARITY_DESC);
                    break;
                case BOOKS_BY_TIME:
                    response = inst.getBooksByTime(context, start, step);
                    break;
                case INTERESTING_BOOKS:
                    response = inst.getInterestingBooks(context, start, step, SortOrder.UNDEFINED);
                    break;
                case NEW_FREE:
                    response = inst.getFreeBooks(context, start, step, SortOrder.TIME_DESC);
                    break;
                case POPULAR_FREE:
                    response = inst.getFreeBooks(context, start, step, SortOrder.POPULARITY_DESC);
                    break;
                case COLLECTION:
                    int collectionID = intent.getIntExtra("collection", 0);
                    response = inst.getBooksInCollection(context, collectionID, start, step, SortOrder.DEFAULT);
                    break;
                case NEW_PARTNER:
                    collectionID = intent.getIntExtra("collection", 0);
                    response = inst.getBooksInCollection(context, collectionID, start, step, SortOrder.TIME_DESC);
                    break;
                case POPULAR_PARTNER:
                    collectionID = intent.getIntExtra("collection", 0);
                    response = inst.getBooksInCollection(context, collectionID, start, step, SortOrder.POPULARITY_DESC);
                    break;
            }
            return response;
        }
    }
}
