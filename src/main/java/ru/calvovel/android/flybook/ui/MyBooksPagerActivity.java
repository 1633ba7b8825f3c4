/*
 * Shows the user's books in a three-tab pager (newest first, by title, by author) whose list
 * fragments read their data from this activity through getBooksCopy. The activity keeps a working
 * list, myBooks, rebuilt from AccountHelper on each resume and then edited in place by local
 * broadcasts for added, removed, bought and expired-subscription books. After every change it
 * sends "my_books_updated" for listening lists to reload. A book's context menu either deletes it
 * locally, with cleanup chosen by its status, or archives it through a background server call. On
 * e-ink devices page keys are rebroadcast rather than handled here.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.ui.adapters.BookListPagerAdapter;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.interfaces.ScrolledTabContent;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.FileUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

/**
 * Acts as the BooksProvider for its tab fragments, which only ever receive copies of myBooks.
 */
public class MyBooksPagerActivity extends BaseActivity implements MyBooksListFragment.BooksProvider {
  private Context context;
  /**
   * Null until the first onResume, which replaces it with a new ArrayList copied from
   * AccountHelper's user books; the receivers and menu handlers then edit this copy.
   */
  private List<StoredBook> myBooks;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate builds the window, otherwise the e-ink style
    // would not apply.
    if(Utils.isEinkDevice())
      setTheme(R.style.EinkLitresTheme);

    super.onCreate(savedInstanceState);
    context = this;

    setContentView(R.layout.my_books_pager);

    final ViewPager pager = (ViewPager)findViewById(R.id.my_books_pager);
    final BookListPagerAdapter bookListPagerAdapter = new BookListPagerAdapter(this.getSupportFragmentManager(), pager);

    // The three tabs differ only in sort type; a fresh Bundle for each tab keeps their arguments
    // separate.
    Bundle bundle = new Bundle();
    bundle.putParcelable("my_books_sort", MyBooksListFragment.SortType.BY_DATE);
    bundle.putInt(MyBooksListFragment.MY_BOOKS_LIST_TITLE, R.string.my_books);
    bookListPagerAdapter.addTab(MyBooksListFragment.class, bundle, getString(R.string.most_recent));
    bundle = new Bundle();
    bundle.putParcelable("my_books_sort", MyBooksListFragment.SortType.BY_TITLE);
    bundle.putInt(MyBooksListFragment.MY_BOOKS_LIST_TITLE, R.string.my_books);
    bookListPagerAdapter.addTab(MyBooksListFragment.class, bundle, getString(R.string.by_title));
    bundle = new Bundle();
    bundle.putParcelable("my_books_sort", MyBooksListFragment.SortType.BY_AUTHOR);
    bundle.putInt(MyBooksListFragment.MY_BOOKS_LIST_TITLE, R.string.my_books);
    bookListPagerAdapter.addTab(MyBooksListFragment.class, bundle, getString(R.string.by_author));

    TabPageIndicator titleIndicator = (TabPageIndicator)findViewById(R.id.pager_tabs);
    titleIndicator.setViewPager(pager);
    // Tapping the tab already shown scrolls that list to the top; the page object for that
    // position must implement ScrolledTabContent or the cast throws.
    titleIndicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {
      @Override
      public void onTabReselected(int position) {
        ((ScrolledTabContent) bookListPagerAdapter.instantiateItem(pager, position)).scrollViewUp();
      }
    });

    // Purchase and expiry receivers are registered once per instance, and both bought and
    // free-book events share one receiver; all four receivers are released only in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(bookBoughtReceiver, new IntentFilter("bought_book"));
    LocalBroadcastManager.getInstance(this).registerReceiver(bookBoughtReceiver, new IntentFilter("get_free_book"));
    LocalBroadcastManager.getInstance(this).registerReceiver(subscriptionExpiredReceiver, new IntentFilter("subscription_expired"));

    // Starts a server sync only when signed in and no sync is already running.
    updateUserBooks();
  }

  @Override
  protected void onStart() {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Each resume first prunes, in the background, database entries whose files are gone, then
    // rebuilds myBooks from AccountHelper's current list.
    new CleanUserBooksAsync().execute();
    setTitle(R.string.my_books);
    myBooks = new ArrayList<StoredBook>(AccountHelper.getInstance(context).getUserBooks());
    // These receivers stay registered while paused, so list edits broadcast in the background are
    // still applied.
    LocalBroadcastManager.getInstance(context).registerReceiver(updateBooksReceiver, new IntentFilter("update_user_books"));
    LocalBroadcastManager.getInstance(context).registerReceiver(removeBooksReceiver, new IntentFilter("remove_user_books"));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBooksReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(removeBooksReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(bookBoughtReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(subscriptionExpiredReceiver);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // On e-ink devices page keys are consumed (true is returned) and only the press is
    // rebroadcast; for example a PAGE_UP release on e-ink returns true and sends nothing.
    // Elsewhere PAGE_UP falls through into the PAGE_DOWN case, whose check also fails, and on to
    // default handling.
    boolean result = true;
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_PAGE_UP:
        if(Utils.isEinkDevice()) {
          if (event.getAction() == KeyEvent.ACTION_DOWN)
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.calvovel.android.flybook.KEYCODE_PAGE_UP_ACTION"));
          break;
        }
      case KeyEvent.KEYCODE_PAGE_DOWN:
        if(Utils.isEinkDevice()) {
          if (event.getAction() == KeyEvent.ACTION_DOWN)
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ru.calvovel.android.flybook.KEYCODE_PAGE_DOWN_ACTION"));
          break;
        }
      default:
        result = super.dispatchKeyEvent(event);
    }

    return  result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Enables and shows the add-books and archive entries, which must already exist in the menu
    // filled by the superclass call.
    menu.findItem(R.id.menu_add_user_books).setEnabled(true).setVisible(true);
    menu.findItem(R.id.menu_archive).setEnabled(true).setVisible(true);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      // The refresh entry re-runs the guarded sync.
      case R.id.menu_main_my_books:
        updateUserBooks();
        break;
      case R.id.menu_add_user_books:
        startActivity(new Intent(this, MyBooksFileSystemActivity.class));
        break;
      case R.id.menu_archive:
        startActivity(new Intent(this, ArchivePagerActivity.class));
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  /**
   * Skipping while a sync is running keeps a second load from starting on top of the first.
   */
  private void updateUserBooks() {
    if(AccountHelper.getInstance(this).isAuthenticated() && !AccountHelper.getInstance(this).isUserBookSyncing())
      AccountHelper.getInstance(this).loadUserBooks(this);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    getMenuInflater().inflate(R.menu.context_menu_my_books, menu);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

    // Each row view must carry its StoredBook as its book_tag tag.
    StoredBook book = (StoredBook)info.targetView.getTag(R.id.book_tag);
    android.view.MenuItem delItem = menu.findItem(R.id.my_books_delete_menu);
    android.view.MenuItem archiveItem = menu.findItem(R.id.my_books_archive_menu);
    // Status 5 or 2 counts as bought: if the user is also signed in, the archive item is shown,
    // greyed out during a sync; otherwise the delete item is offered. For example, status 2 while
    // signed out shows delete.
    boolean isBoughtBook = 5 == book.getStatus() || 2 == book.getStatus();
    boolean isAuthenticated = AccountHelper.getInstance(this).isAuthenticated();
    if (isBoughtBook && isAuthenticated) {
      archiveItem.setVisible(true);
      archiveItem.setEnabled(!AccountHelper.getInstance(this).isUserBookSyncing());
    } else {
      delItem.setEnabled(true);
      delItem.setVisible(true);
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean result = true;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    StoredBook book = (StoredBook) info.targetView.getTag(R.id.book_tag);
    switch (item.getItemId()) {
      // Cleanup depends on status: 6 removes the record and temporary files, 7 the record and book
      // files, 2 and 1 use deleteBook, 8 removes only the record, and any other status touches no
      // storage. In every case the book still leaves AccountHelper and myBooks, and listeners are
      // told.
      case R.id.my_books_delete_menu:
        if (6 == book.getStatus()) {
          DbUtils.removeBookFromDb(book.getId());
          FileUtils.deleteBookTmps(book);
        } else
        if (7 == book.getStatus()) {
          DbUtils.removeBookFromDb(book.getId());
          FileUtils.deleteBookFiles(book);
        } else
        if (2 == book.getStatus()) {
          DbUtils.deleteBook(book.getId());
        } else
        if (1 == book.getStatus()) {
          DbUtils.deleteBook(book.getId());
        } else
        if (8 == book.getStatus()) {
          DbUtils.removeBookFromDb(book.getId());
        }
        AccountHelper.getInstance(this).removeUserBook(book);
        myBooks.remove(book);
        Intent intent = new Intent("my_books_updated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        break;
      case R.id.my_books_archive_menu:
        // Archiving needs the server, so it runs off the main thread, and local cleanup waits for
        // the reply.
        new MoveBookToFolderAsync(book).execute();
        break;
      default:
        result = super.onContextItemSelected(item);
    }
    return result;
  }

  @Override
  public List<StoredBook> getBooksCopy() {
    // Fragments asking before the first onResume get an empty list; returning a copy keeps callers
    // from altering myBooks.
    if (myBooks == null)
      return new ArrayList<StoredBook>();

    return new ArrayList<StoredBook>(myBooks);
  }

  private BroadcastReceiver updateBooksReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Adds only books not already present by StoredBook.equals, so duplicates or a repeated
      // broadcast change nothing, and the update broadcast goes out only if something was added.
      List<StoredBook> books = intent.getParcelableArrayListExtra("books");
      if(books != null) {
        boolean updateMyBooks = false;
        for(StoredBook book : books){
          if (!myBooks.contains(book)) {
            myBooks.add(book);
            updateMyBooks = true;
          }
        }

        if(updateMyBooks) {
          final Intent bookIntent = new Intent("my_books_updated");
          LocalBroadcastManager.getInstance(context).sendBroadcast(bookIntent);
        }
      }
    }
  };

  private BroadcastReceiver removeBooksReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      List<StoredBook> books = intent.getParcelableArrayListExtra("books");
      // removeAll returns true only if the list changed, so nothing is broadcast when none of the
      // given books was listed.
      boolean updateMyBooks = myBooks.removeAll(books);
      if(updateMyBooks) {
        final Intent bookIntent = new Intent("my_books_updated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(bookIntent);
        }
      }
  };

  private BroadcastReceiver bookBoughtReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A listed book is replaced by the incoming instance so its new state shows, and it moves to
      // the end of the list; books not listed are ignored.
      StoredBook book = intent.getParcelableExtra("book");
      if (myBooks.contains(book)) {
        myBooks.remove(book);
        myBooks.add(book);
        final Intent bookIntent = new Intent("my_books_updated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(bookIntent);
      }
    }
  };

  private BroadcastReceiver subscriptionExpiredReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updateMyBooks = false;
      // Every listed book with status 7 is switched to status 8 in memory only; this receiver
      // writes nothing to the database.
      for (StoredBook book : myBooks) {
        if (7 == book.getStatus()) {
          book.setStatus(8);
          updateMyBooks = true;
        }
      }
      if (updateMyBooks) {
        final Intent bookIntent = new Intent("my_books_updated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(bookIntent);
      }
    }
  };

  /**
   * Asks the server to move one book to folder 0 and, only after that succeeds, hides the book
   * locally. A false reply or connection error cancels the task, so onCancelled shows a toast
   * instead of onPostExecute running.
   */
  private class MoveBookToFolderAsync extends AsyncTask<Void, Void, Void> {

    private StoredBook book;
    private String errorMessage;

    private MoveBookToFolderAsync(StoredBook book) {
      this.book = book;
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        if(!CatalitClient.getInstance().moveBookToFolder(context, this.book.getHubId(), 0L, AccountHelper.getInstance(context).getSessionUser().getSid())) {
          errorMessage = context.getString(R.string.move_to_archive_error);
          // cancel(false) lets doInBackground return normally but routes completion to onCancelled
          // instead of onPostExecute.
          cancel(false);
        }
      } catch (LitresConnectionException e) {
        errorMessage = e.getMessage();
        cancel(false);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // Runs on the main thread. Only fully loaded books have files to delete, and PDF books also
      // have media files, listed in the database, removed one by one.
      if (StoredBook.STATUS_FULL_LOADED == book.getStatus()) {
        FileUtils.deleteBookFiles(book);
        if (book.getType() == StoredBook.TYPE_PDF) {
          List<StoredBookMedia> bookMediaList = DbUtils.getBookMediaList(book.getId());
          for (StoredBookMedia bookMedia : bookMediaList) {
            FileUtils.deleteFile(bookMedia.getPath());
          }
        }
      }
      // The book stays in the database marked hidden, loses its bookmarks and highlights, and
      // moves from AccountHelper's user books to its archive list.
      book.setStatus(StoredBook.STATUS_HIDDEN);
      myBooks.remove(book);
      DbUtils.updateBookStatus(book, StoredBook.STATUS_HIDDEN);
      DbUtils.deleteBookmarksAndHighlights(book.getId());
      AccountHelper.getInstance(context).removeUserBook(book);
      AccountHelper.getInstance(context).addArchiveBook(book);
      final Intent intent = new Intent("my_books_updated");
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      AnalyticsHelper.getInstance(context).sendButtonClick("Перенести в архив");
    }

    @Override
    protected void onCancelled() {
      if (errorMessage.length() > 0)
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
    }
  }

  private class CleanUserBooksAsync extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
      // Runs on a worker thread; any user book whose path no longer exists on disk is deleted from
      // the database.
      List<StoredBook> bookList = DbUtils.getUserBooks();
      for (StoredBook b : bookList) {
        if(!FileUtils.isFileExist(b.getPath())) {
          DbUtils.deleteBook(b.getId());
        }
      }
      return null;
    }
  }
}
