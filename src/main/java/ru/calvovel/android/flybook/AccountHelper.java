/*
 * Keeps the signed-in session and the in-memory lists of the user's books, and keeps them in step
 * with the local database, the server and local broadcasts. A single instance registers receivers
 * that track download requests, finished downloads and purchases. When first created, it restores
 * the session and subscription books from storage. Logging in runs a background task that sets the
 * session and, on success, starts a chained sync: the bought-books pages are fetched first, and
 * the archive folder is fetched only when that finishes normally. Logging out cancels the sync,
 * clears the session so running loops stop, and wipes caches, database rows and stored
 * credentials.
 */
package ru.calvovel.android.flybook;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.seldalor.litres_data_saver.LitresDataSaver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.Book;
import ru.calvovel.android.catalit.client.entities.BookResponse;
import ru.calvovel.android.catalit.client.entities.SessionUser;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.catalit.client.exceptions.LoginException;
import ru.calvovel.android.flybook.client.entitys.InappPurchase;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.client.entitys.UserLogin;
import ru.calvovel.android.flybook.client.entitys.UserSubscription;
import ru.calvovel.android.flybook.gcm.GCMHelper;
import ru.calvovel.android.flybook.partner.PartnerHelper;
import ru.calvovel.android.flybook.ui.tools.BookDownloadManager;
import ru.calvovel.android.flybook.ui.tools.CreateAutoUserAsync;
import ru.calvovel.android.flybook.ui.tools.GetServerDateAsync;
import ru.calvovel.android.flybook.ui.tools.GoogleBuy;
import ru.calvovel.android.flybook.ui.tools.InappProcessAsync;
import ru.calvovel.android.flybook.ui.tools.SubscriptionGuardian;
import ru.calvovel.android.flybook.ui.utils.AES;
import ru.calvovel.android.flybook.ui.utils.CryptoException;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * Singleton: all state lives in the one instance from getInstance, so the book sets are shared by
 * every screen and background task that calls it.
 */
public class AccountHelper {
    /**
     * Action of the local broadcast sent after a login attempt; its extras are LOGIN_STATUS_CODE
     * and, on failure, MESSAGE_CODE.
     */
    public static final String LOGIN_ACTION = "ru.calvovel.android.flybook.login";
    private static AccountHelper INSTANCE;
    private SessionUser user;
    /**
     * Books whose full download was requested and not yet reported finished, filled and drained by
     * the receivers below. TreeSet membership depends on StoredBook's ordering, not on object
     * identity.
     */
    private Set<StoredBook> downloadingBooks = new TreeSet<StoredBook>();
    private Set<StoredBook> downloadingPreview = new TreeSet<StoredBook>();
    private AsyncTask<Void, Void, Void> loadUserBookAsync;
    private AsyncTask<Void, Void, Void> loadArchiveBookAsync;
    /**
     * Adds the book from a full-download request, so callers of getDownloadingBooks can see it as
     * in progress.
     */
    private BroadcastReceiver bookDownloadRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StoredBook book = intent.getParcelableExtra(LitresApp.BOOK_CODE);
            downloadingBooks.add(book);
        }
    };
    private BroadcastReceiver previewDownloadRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StoredBook book = intent.getParcelableExtra(LitresApp.BOOK_CODE);
            downloadingPreview.add(book);
        }
    };
    /**
     * Drains the download sets when a download reports its final status. Any other status leaves
     * both sets untouched, so a book stays listed as downloading until a matching status arrives.
     */
    private BroadcastReceiver bookDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StoredBook book = intent.getParcelableExtra(LitresApp.BOOK_CODE);
            int bookStatus = intent.getIntExtra(LitresApp.BOOK_STATUS_CODE, 0);
            // 1: preview finished; 2 and 7: full book finished
            switch (bookStatus) {
                case StoredBook.STATUS_PREVIEW_LOADED:
                    downloadingPreview.remove(book);
                    break;
                case StoredBook.STATUS_FULL_LOADED:
                case StoredBook.STATUS_SUBSCRIPTION_BOOK:
                    downloadingBooks.remove(book);
                    // Replaces the cached entry so the user list holds the copy with the new
                    // status.
                    updateUserBookCache(book);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * On purchase, turns any preview or subscription copy of the book into a bought record in the
     * database. It then adds the freshly read record to the user list and notifies cards, but only
     * if the list lacks it.
     */
    private BroadcastReceiver bookBoughtBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StoredBook book = intent.getParcelableExtra("book");
            DbUtils.deletePreview(book.getHubId());
            DbUtils.deleteSubscriptionBook(book.getHubId());
            DbUtils.saveBoughtBook(book);
            // Reloads the book from the database, so the cached copy matches the stored bought
            // record rather than the one carried by the broadcast.
            book = DbUtils.getBook(book.getHubId(), 5);
            if (book != null) {
                if (!userBooks.contains(book)) {
                    addUserBook(book);
                    Intent bookIntent = new Intent("book_update_card");
                    bookIntent.putExtra("book", book);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(bookIntent);
                }
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so both sets are already loaded from the
     * database when the constructor merges in subscription books. LinkedHashSet keeps the database
     * order, and later additions go to the end.
     */
    private Set<StoredBook> userBooks = new LinkedHashSet<StoredBook>(DbUtils.getMyBooks());
    private Set<StoredBook> archiveBooks = new LinkedHashSet<StoredBook>(DbUtils.getHiddenBooks());
    public static final String UPDATE_BOOKS_ACTION = "update_user_books";
    public static final String UPDATE_ARCHIVE_BOOKS_ACTION = "update_archive_books";
    public static final String REMOVE_BOOKS_ACTION = "remove_user_books";
    public static final String REMOVE_ARCHIVE_BOOKS_ACTION = "remove_archive_books";
    public static final String MESSAGE_CODE = "message";
    public static final String LOGIN_STATUS_CODE = "status";
    public static final String BOOKS_CODE = "books";
    /**
     * Folder id passed to getFolderBooks when fetching the archive list.
     */
    public static final long HIDDEN_FOLDER_ID = 0;

    /**
     * Registers all four receivers with the given context; getInstance passes the application
     * context, so registration is not tied to any single screen. A valid stored subscription
     * restarts its timer and merges its books into the user list. A user stored in the database
     * becomes the session user if none is set.
     */
    private AccountHelper(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(bookDownloadRequestReceiver, new IntentFilter(BookDownloadManager.BOOK_DOWNLOAD_REQ_ACTION));
        LocalBroadcastManager.getInstance(context).registerReceiver(previewDownloadRequestReceiver, new IntentFilter(BookDownloadManager.PREVIEW_DOWNLOAD_REQ_ACTION));
        LocalBroadcastManager.getInstance(context).registerReceiver(bookBoughtBroadcastReceiver, new IntentFilter(LitresApp.BOOK_BOUGHT_ACTION));
        LocalBroadcastManager.getInstance(context).registerReceiver(bookDownloadedReceiver, new IntentFilter(LitresApp.BOOK_DOWNLOAD_ACTION));
        UserSubscription userSubscription = PrefUtils.getSubscription(context);
        if (userSubscription != null && userSubscription.isValid()) {
            SubscriptionGuardian.startSubscriptionTimer(context, userSubscription.getTime());
            setupSubscriptionBooks();
        }
        if (!isAuthenticated()) {
            StoredUser storedUser = DbUtils.getUser();
            if (storedUser != null) {
                setSessionUser(storedUser.toSessionUser());
            }
        }
    }

    /**
     * Creates the instance lazily on the first call; later calls ignore the context argument and
     * return the same object.
     */
    public static AccountHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AccountHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private void setupSubscriptionBooks() {
        List<StoredBook> storedBooks = DbUtils.getSubscriptionBooks();
        addUserBook(storedBooks);
    }

    public SessionUser getSessionUser() {
        return user;
    }

    public void setSessionUser(SessionUser user) {
        this.user = user;
    }

    public void forgetUser() {
        user = null;
    }

    public boolean isAuthenticated() {
        return user != null;
    }

    public Set<StoredBook> getDownloadingBooks() {
        return downloadingBooks;
    }

    public Set<StoredBook> getDownloadingPreview() {
        return downloadingPreview;
    }

    /**
     * Drops only books with bought status from the user list, so books with any other status stay
     * cached; the archive and both download sets are emptied completely. Matches are collected
     * first and removed after the loop, because removing while iterating the set would fail.
     */
    public void clearAllCache() {
        Set<StoredBook> deleteBooks = new TreeSet<StoredBook>();
        synchronized (userBooks) {
            for (StoredBook book : userBooks) {
                if (book.getStatus() == StoredBook.STATUS_BOUGHT) {
                    deleteBooks.add(book);
                }
            }
            userBooks.removeAll(deleteBooks);
        }
        archiveBooks.clear();
        getDownloadingBooks().clear();
        getDownloadingPreview().clear();
    }

    /**
     * Starts a login only when both login and password are non-empty, or when a code is given.
     * Because && binds tighter than ||, ("", "", "X") passes and ("u", "", "") does not. Otherwise
     * nothing runs and no LOGIN_ACTION is sent. All three arguments must be non-null.
     */
    public void login(Context context, String login, String password, String code) {
        if (login.length() > 0 && password.length() > 0 ||
                code.length() > 0) {
            new LoginAsyncTask(context, login, password, code).execute();
        }
    }

    public Set<StoredBook> getUserBooks() {
        return userBooks;
    }

    public void removeUserBook(StoredBook book) {
        synchronized (userBooks) {
            userBooks.remove(book);
        }
    }

    public void addUserBook(StoredBook book) {
        synchronized (userBooks) {
            userBooks.add(book);
        }
    }

    public void addUserBook(List<StoredBook> books) {
        synchronized (userBooks) {
            userBooks.addAll(books);
        }
    }

    /**
     * A set's add keeps an existing equal element, so the old entry is removed first to store the
     * new copy. In the LinkedHashSet this also moves the book to the end of the iteration order.
     */
    public void updateUserBookCache(StoredBook book) {
        synchronized (userBooks) {
            userBooks.remove(book);
            userBooks.add(book);
        }
    }

    public void addArchiveBook(StoredBook book) {
        archiveBooks.add(book);
    }

    public void removeArchiveBook(StoredBook book) {
        archiveBooks.remove(book);
    }

    public Set<StoredBook> getArchiveBooks() {
        return archiveBooks;
    }

    /**
     * Tasks are cancelled and the user cleared first. A running page loop checks getSessionUser
     * before each request and stops once it is null. A cancelled task never reaches onPostExecute,
     * so it cannot chain the archive sync or delete rows after the wipe.
     */
    public void logout() {
        cancelUpdateTask();
        forgetUser();
        PrefUtils.clearUserPrefs(LitresApp.getContext());
        DbUtils.deleteNotLoadedBooks();
        clearAllCache();
        DbUtils.deleteAllUsers();
        Utils.deleteCredentials();
    }

    /**
     * Blocking login: if CatalitClient throws, the exception leaves before setSessionUser, so the
     * current session stays as it was.
     */
    public void tryAuthenticate(Context context, String login, String password) throws LitresConnectionException, LoginException {
        SessionUser user = CatalitClient.getInstance().login(context, login, password, "");
        setSessionUser(user);
    }

    /**
     * Replaces the tracked task reference on each call, so cancelUpdateTask and isUserBookSyncing
     * only see the latest sync.
     */
    public void loadUserBooks(Context context) {
        loadUserBookAsync = new GetUserBooksAsyncTask(context);
        loadUserBookAsync.execute();
    }

    /**
     * cancel(false) does not interrupt a running request; it only makes onCancelled run instead of
     * onPostExecute when the task ends.
     */
    public void cancelUpdateTask() {
        if (loadUserBookAsync != null) {
            loadUserBookAsync.cancel(false);
        }
        if (loadArchiveBookAsync != null) {
            loadArchiveBookAsync.cancel(false);
        }
    }

    /**
     * True while either task is pending or running. The archive task is created in the user-books
     * task's onPostExecute, so the pair reports syncing from the first page until the archive
     * finishes.
     */
    public boolean isUserBookSyncing() {
        return (loadUserBookAsync != null && AsyncTask.Status.FINISHED != loadUserBookAsync.getStatus()) ||
                (loadArchiveBookAsync != null && AsyncTask.Status.FINISHED != loadArchiveBookAsync.getStatus());
    }

    /**
     * Pages through the user's books on the server, saving and broadcasting each page. In
     * onPostExecute it removes bought books the server no longer lists, then starts the archive
     * sync.
     */
    private class GetUserBooksAsyncTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        /**
         * curPage counts fetched pages and start is the offset of the next page. Each loop adds
         * step, so requests use offsets 0, 30, 60 and so on.
         */
        private int curPage = 0;
        private int start = 0;
        private int step = 30;
        /**
         * Every bought book seen during this sync, used to decide which cached bought books were
         * removed on the server.
         */
        private Set<StoredBook> serverBooks = new TreeSet<StoredBook>();
        private List<StoredBook> storedBooks;

        private GetUserBooksAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            long timeUpdate = System.currentTimeMillis();
            // Starts at 1 so the loop runs at least once; it is then replaced by the server's page
            // count, and the loop ends when curPage reaches it. With a page count of 3, offsets 0,
            // 30 and 60 are fetched and curPage ends at 3.
            int pageCount = 1;
            try {
                BookResponse bookResponse;
                while (pageCount != curPage) {
                    SessionUser sessionUser = getSessionUser(); // logout may clear the user meanwhile
                    if (sessionUser == null) {
                        cancel(false);
                        return null;
                    }
                    bookResponse = CatalitClient.getInstance().getUserBooks(
                            context, sessionUser.getSid(), start, step
                    );
                    pageCount = bookResponse.getPageCount();
                    List<Book> books = bookResponse.getBooks();
                    storedBooks = new ArrayList<StoredBook>();
                    for (Book book : books) {
                        // Books carrying a validTill value are skipped and never stored as bought
                        // by this task.
                        if (TextUtils.isEmpty(book.getValidTill())) {
                            StoredBook storedBook = new StoredBook(book);
                            // Each book gets a last-access time one millisecond older than the
                            // previous one, so sorting by last access, newest first, keeps the
                            // server's order. The first book gets the start time minus 1, the
                            // second minus 2.
                            storedBook.setLastAccess(--timeUpdate);
                            storedBook.setStatus(StoredBook.STATUS_BOUGHT);
                            storedBooks.add(storedBook);
                        }
                    }
                    // An empty page ends the loop even when curPage has not reached pageCount. The
                    // check is on the server list, so a page whose books all carry validTill still
                    // continues.
                    if (books.isEmpty()) {
                        break;
                    }
                    DbUtils.saveBoughtBooks(storedBooks);
                    addUserBook(storedBooks);
                    Intent intent = new Intent(UPDATE_BOOKS_ACTION);
                    intent.putParcelableArrayListExtra(BOOKS_CODE, new ArrayList<StoredBook>(storedBooks));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    serverBooks.addAll(storedBooks);
                    curPage++;
                    start += step;
                }
            } catch (LitresConnectionException e) {
                LogDog.logError("GetUserBooksAsyncTask", "cancel GetUserBooksAsyncTask exception because occured", e);
                // Cancelling makes AsyncTask skip onPostExecute, so a failed sync removes nothing
                // and does not start the archive sync.
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs only after a full, uncancelled pass, so serverBooks is the complete server list
            // here. Example: cached bought {A, B} and server {B} give deleteBooks {A}, which is
            // removed from the cache and database and broadcast with REMOVE_BOOKS_ACTION.
            DbUtils.cleanBoughtPreviews();
            Set<StoredBook> deleteBooks = new TreeSet<StoredBook>();
            synchronized (userBooks) {
                for (StoredBook book : userBooks) {
                    if (book.getStatus() == StoredBook.STATUS_BOUGHT && !serverBooks.contains(book)) {
                        deleteBooks.add(book);
                    }
                }
                userBooks.removeAll(deleteBooks);
            }
            if (deleteBooks.size() > 0) {
                DbUtils.deleteBookList(new ArrayList<StoredBook>(deleteBooks));
                Intent intent = new Intent(REMOVE_BOOKS_ACTION);
                intent.putParcelableArrayListExtra(BOOKS_CODE, new ArrayList<StoredBook>(deleteBooks));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // The archive sync starts only after the user-books sync succeeds;
            // loadArchiveBookAsync is stored so cancelUpdateTask and isUserBookSyncing see it.
            loadArchiveBookAsync = new GetArchiveBooksAsync(context);
            loadArchiveBookAsync.execute();
        }
    }

    /**
     * Same paging as GetUserBooksAsyncTask, but over the folder HIDDEN_FOLDER_ID, marking every
     * book hidden and keeping them in the archive set.
     */
    private class GetArchiveBooksAsync extends AsyncTask<Void, Void, Void> {
        private Context context;
        private int curPage = 0;
        private int start = 0;
        private int step = 30;
        private Set<StoredBook> serverBooks = new TreeSet<StoredBook>();
        private List<StoredBook> storedBooks;

        private GetArchiveBooksAsync(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int pageCount = 1;
            try {
                BookResponse bookResponse;
                while (pageCount != curPage) {
                    SessionUser sessionUser = getSessionUser(); // logout may clear the user meanwhile
                    if (sessionUser == null) {
                        cancel(false);
                        return null;
                    }
                    bookResponse = CatalitClient.getInstance().getFolderBooks(
                            context, HIDDEN_FOLDER_ID, sessionUser.getSid(), start, step
                    );
                    pageCount = bookResponse.getPageCount();
                    List<Book> books = bookResponse.getBooks();
                    storedBooks = new ArrayList<StoredBook>();
                    for (Book book : books) {
                        StoredBook storedBook = new StoredBook(book);
                        storedBook.setStatus(StoredBook.STATUS_HIDDEN);
                        storedBooks.add(storedBook);
                    }
                    // Every server book becomes a stored book here, so this is empty exactly when
                    // the server page was empty.
                    if (storedBooks.isEmpty()) {
                        break;
                    }
                    DbUtils.saveBoughtBooks(storedBooks);
                    archiveBooks.addAll(storedBooks);
                    Intent intent = new Intent(UPDATE_ARCHIVE_BOOKS_ACTION);
                    intent.putParcelableArrayListExtra(BOOKS_CODE, new ArrayList<StoredBook>(storedBooks));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    serverBooks.addAll(storedBooks);
                    curPage++;
                    start += step;
                }
            } catch (LitresConnectionException e) {
                LogDog.logError("GetArchiveBooksAsync", "cancel GetArchiveBooksAsync exception because occured", e);
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            DbUtils.cleanBoughtPreviews();
            Set<StoredBook> retainBook = new TreeSet<StoredBook>(archiveBooks);
            retainBook.retainAll(serverBooks);
            Set<StoredBook> deletedBooks = new TreeSet<StoredBook>(archiveBooks);
            deletedBooks.removeAll(retainBook);
            if (deletedBooks.size() > 0) {
                DbUtils.deleteBookList(new ArrayList<StoredBook>(deletedBooks));
                Intent intent = new Intent(REMOVE_ARCHIVE_BOOKS_ACTION);
                intent.putParcelableArrayListExtra(BOOKS_CODE, new ArrayList<StoredBook>(deletedBooks));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                archiveBooks.removeAll(deletedBooks);
            }
            archiveBooks.addAll(serverBooks);
        }
    }

    /**
     * Logs in off the main thread and reports the outcome with a LOGIN_ACTION broadcast:
     * onPostExecute sends it on success, onCancelled on either login or connection failure.
     */
    private class LoginAsyncTask extends AsyncTask<Void, Void, SessionUser> {
        @Override
        protected void onPreExecute() {
            // The broadcast intent is built here on the UI thread before doInBackground starts,
            // and both result callbacks fill in its extras.
            intent = new Intent();
            intent.setAction(LOGIN_ACTION);
        }

        private String login;
        private String password;
        private String code;
        private Context context;
        private Intent intent;
        private Exception exception;

        public LoginAsyncTask(Context context, String login, String password, String code) {
            this.context = context;
            this.login = login;
            this.password = password;
            this.code = code;
        }

        @Override
        protected SessionUser doInBackground(Void... params) {
            SessionUser user = null;
            try {
                CatalitClient catalitClient = CatalitClient.getInstance();
                user = catalitClient.login(context, login, password, code);
                setSessionUser(user);
                PartnerHelper.getInstance().activateCuponIfNeed(context);
                return user;
            } catch (LitresConnectionException e) {
                exception = e;
                cancel(false);
            } catch (LoginException e) {
                // A rejected login also wipes the previous session and stored data through logout,
                // while a connection failure leaves them in place.
                logout();
                exception = e;
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            intent.putExtra(LOGIN_STATUS_CODE, false);
            intent.putExtra(MESSAGE_CODE, exception.getMessage());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        protected void onPostExecute(SessionUser user) {
            intent.putExtra(LOGIN_STATUS_CODE, true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            DbUtils.updateUser(new StoredUser(user));
            GCMHelper.getInstance(context).registerForce();
            loadUserBooks(context);
            if (Utils.isSenkatelDevice()) {
                UserSubscription subscription = PrefUtils.getSubscription(context);
                // A positive subscription value from the server goes through
                // updateUserSubscription. Otherwise, a stored subscription that is still valid and
                // belongs to this user starts the timer with 0.
                if (user.getSubscription() > 0) {
                    updateUserSubscription();
                } else if (subscription != null &&
                        subscription.getUserId() == user.getUserId() &&
                        subscription.isValid()) {
                    SubscriptionGuardian.startSubscriptionTimer(context, 0);
                }
            }
            if (!Utils.isGooglePlayPaymentDisabled()) {
                GoogleBuy.inventoryComplete(context);
                // Pending consumed purchases for this user are processed only when at least one
                // exists.
                List<InappPurchase> inappPurchases = DbUtils.getInappPurchaseList(getSessionUser().getUserId(), InappPurchase.Status.CONSUMED);
                if (inappPurchases.size() > 0) {
                    InappProcessAsync inappProcessAsync = InappProcessAsync.getNewInstance(context);
                    inappProcessAsync.execute();
                }
            }
            Utils.storeCredentials(getSessionUser().getLogin(), getSessionUser().getPassword());
        }

        /**
         * Reconciles the stored subscription with the server's value. Without a stored one, a new
         * one is built from the session user, saved, reported to LitresDataSaver and timed. A
         * valid stored one is checked against the server's date, and an invalid one zeroes the
         * session user's subscription.
         */
        private void updateUserSubscription() {
            final UserSubscription subscription = PrefUtils.getSubscription(context);
            final SessionUser user = getSessionUser();
            if (subscription == null) {
                UserSubscription userSub = new UserSubscription(user.getUserId(), user.getSubscription());
                PrefUtils.setSubscription(context, userSub);
                LitresDataSaver.setActivationDate(String.valueOf(user.getSubscription()));
                LitresDataSaver.setAccountID(String.valueOf(user.getUserId()));
                SubscriptionGuardian.startSubscriptionTimer(context, userSub.getTime());
            } else if (subscription.isValid()) {
                GetServerDateAsync.GetServerDateListener listener = new GetServerDateAsync.GetServerDateListener() {

                    // Reference time for expiry: the server date when available, otherwise the
                    // device clock.
                    private long currentTime;

                    @Override
                    public void onGetDate(Date date) {
                        if (date != null) {
                            currentTime = date.getTime();
                            checkSubscription();
                        } else {
                            onFail();
                        }
                    }

                    @Override
                    public void onFail() {
                        currentTime = System.currentTimeMillis();
                        checkSubscription();
                    }

                    // For the same user, saves the server's value when it differs, then zeroes the
                    // time in memory if it is not later than currentTime. This happens after
                    // saving, so the stored value keeps the server time. Example: server value
                    // 1000 and currentTime 1500 give a timer started with 0. The timer starts even
                    // when the user ids differ.
                    private void checkSubscription() {
                        if (subscription.getUserId() == user.getUserId()) {
                            if (user.getSubscription() != subscription.getTime()) {
                                subscription.setTime(user.getSubscription());
                                PrefUtils.setSubscription(context, subscription);
                                LitresDataSaver.setActivationDate(String.valueOf(user.getSubscription()));
                                LitresDataSaver.setAccountID(String.valueOf(user.getUserId()));
                            }
                            if (user.getSubscription() <= currentTime) {
                                subscription.setTime(0);
                            }
                        }
                        SubscriptionGuardian.startSubscriptionTimer(context, subscription.getTime());
                    }
                };
                (new GetServerDateAsync(context, listener)).execute();
            } else {
                getSessionUser().setSubscription(0);
            }
        }
    }

    /**
     * Returns true when shared credentials were found and a login started; false leaves the caller
     * to handle a missing or unreadable file.
     */
    public static boolean loginAsSharedUser(Context context, CreateAutoUserAsync.OnCreateAutoUserFinishedListener createUserListener) {
        String[] credentials = getSharedCredentials();
        if (credentials != null) {
            new LoginAsSharedAsync(context, credentials[0], credentials[1], createUserListener).execute();
            return true;
        }
        return false;
    }

    /**
     * Reads credentials from the encrypted file .ajuste under Utils.getLitresSdCardPath, only when
     * external storage is mounted. The first line is split at the first colon only, so "a:b:c"
     * gives login "a" and password "b:c". Returns null when the file is missing, the line is
     * empty, there is no colon, or reading or decryption fails.
     */
    public static String[] getSharedCredentials() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String litresCardPath = Utils.getLitresSdCardPath();
            String path = litresCardPath + File.separator + ".ajuste";
            File f = new File(path);
            if (f.exists()) {
                String line = "";
                FileInputStream is = null;
                try {
                    is = new FileInputStream(f);
                    InputStream decrypted = AES.decryptInputStream(is);
                    // the first line of the decrypted file holds "login:password"
                    Scanner scanner = new Scanner(decrypted).useDelimiter("\\n");
                    line = scanner.hasNext() ? scanner.next() : "";
                    String[] credentials = line.split(":", 2);
                    if (line.length() > 0 && credentials.length == 2) {
                        return credentials;
                    }
                } catch (IOException e) {
                    if (LogDog.isDebug()) {
                        e.printStackTrace();
                    }
                } catch (CryptoException e) {
                    if (LogDog.isDebug()) {
                        e.printStackTrace();
                    }
                } finally {
                    // Only the raw file stream is closed here, and a failure to close it is
                    // ignored.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prefers the shared file: when it holds credentials that differ from the stored user in login
     * or password, they are returned without a sid. Otherwise the stored login, password and sid
     * are returned. Example: file "a:x" and stored "a"/"y" give a:x with no sid.
     */
    public static UserLogin compareDbUser(StoredUser storedUser) {
        UserLogin userLogin = new UserLogin();
        String[] credentials = getSharedCredentials();
        if (credentials != null && (!credentials[0].equals(storedUser.getLogin()) || !credentials[1].equals(storedUser.getPassword()))) {
            userLogin.setLogin(credentials[0]);
            userLogin.setPassword(credentials[1]);
        } else {
            userLogin.setLogin(storedUser.getLogin());
            userLogin.setPassword(storedUser.getPassword());
            userLogin.setSid(storedUser.getSid());
        }
        return userLogin;
    }

    /**
     * Static nested class, so it reaches the singleton through getInstance rather than through an
     * outer instance.
     */
    private static class LoginAsSharedAsync extends AsyncTask<Void, Void, Void> {
        private String login;
        private String passwd;
        private Context context;
        private String errorMessage = "";
        private CreateAutoUserAsync.OnCreateAutoUserFinishedListener createUserListener;
        private ProgressDialog progressDialog;

        private LoginAsSharedAsync(Context context, String login, String passwd, CreateAutoUserAsync.OnCreateAutoUserFinishedListener createUserListener) {
            this.context = context;
            this.login = login;
            this.passwd = passwd;
            this.createUserListener = createUserListener;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be dismissed by the user; it stays up until one of the result
            // callbacks dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SessionUser user = CatalitClient.getInstance().login(context, login, passwd, "");
                AccountHelper.getInstance(context).setSessionUser(user);
                PartnerHelper.getInstance().activateCuponIfNeed(context);
                // Persisted only after a successful login; either failure skips this and goes to
                // onCancelled.
                DbUtils.updateUser(new StoredUser(user));
            } catch (LitresConnectionException e) {
                errorMessage = e.getMessage();
                cancel(false);
                if (LogDog.isDebug()) {
                    e.printStackTrace();
                }
            } catch (LoginException e) {
                errorMessage = e.getMessage();
                cancel(false);
                if (LogDog.isDebug()) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs only on success: starts the book sync, re-registers for push and notifies the
         * listener last, so the listener is never called after a failed login.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            AccountHelper.getInstance(context).loadUserBooks(context);
            GCMHelper.getInstance(context).registerForce();
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                LogDog.logError(getClass().getSimpleName(), "handle exception when close dialog after activity destroyed", e);
            }
            if (createUserListener != null) {
                createUserListener.onCreateAutoUserFinished();
            }
        }

        @Override
        protected void onCancelled() {
            // Shows the error as a toast only when the exception carried a non-empty message.
            progressDialog.dismiss();
            if (errorMessage.length() > 0) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
