/*
 * Runs the reading screen for one book passed in the launching intent as the "book" extra.
 * onCreate stores default font sizes, wires the page flipper to a CalculateLitresBook and starts
 * BookLoadAsyncTask, which loads the file off the UI thread and then restores the saved position,
 * syncs, styles the view and sets bookCalculated. Page turns from keys, menus and child screens go
 * through pageFlipper, which calls back into positionChanged, and that saves and periodically
 * syncs the position. Broadcast receivers react to purchase, download, subscription and book-list
 * events; three are tied to onResume/onPause and one to onCreate/onDestroy. A repeating Handler
 * task syncs the position every five minutes while the activity is resumed.
 */
package ru.calvovel.android.flybook.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.litres_book.BookContentItem;
import ru.calvovel.android.flybook.litres_book.BookPosition;
import ru.calvovel.android.flybook.litres_book.CalculateLitresBook;
import ru.calvovel.android.flybook.litres_book.DisplayLine;
import ru.calvovel.android.flybook.ui.help.HelpDialog;
import ru.calvovel.android.flybook.ui.help.HelpPage;
import ru.calvovel.android.flybook.ui.read.BookStyle;
import ru.calvovel.android.flybook.ui.read.Bookmark;
import ru.calvovel.android.flybook.ui.read.ContentItem;
import ru.calvovel.android.flybook.ui.read.Highlight;
import ru.calvovel.android.flybook.ui.tools.BookDownloadManager;
import ru.calvovel.android.flybook.ui.tools.BookmarkSync;
import ru.calvovel.android.flybook.ui.tools.BuySupervisor;
import ru.calvovel.android.flybook.ui.tools.CreateAutoUserAsync;
import ru.calvovel.android.flybook.ui.tools.GoogleBuy;
import ru.calvovel.android.flybook.ui.tools.MobileTopUpAsync;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;
import ru.calvovel.android.flybook.ui.widgets.PageViewFlipper;
import ru.calvovel.android.flybook.ui.widgets.ProgressToolTip;

/**
 * Single activity that owns the page flipper, the book calculator, the bookmark syncer and the
 * purchase supervisor; every other method reads the book through bookEntity, which is replaced
 * whenever the database copy is reloaded.
 */
public final class BookViewActivity extends SherlockActivity {
    /**
     * Number of user page turns counted by positionChanged before it triggers a manual position
     * sync; pagesViewed resets to 0 then and on every onResume.
     */
    private final static int PAGES_BEFORE_POSITION_SYNC = 20;
    /**
     * Values of themeMode; the mode is persisted through PrefUtils in onPause and read back in
     * onCreate, and it picks which set of day or night preference keys is used for style and font
     * size.
     */
    public final static int NIGHT_MODE = 1;
    public final static int DAY_MODE = 0;
    /**
     * Cleared only by BookLoadAsyncTask.onCancelled, so onPause skips the database reload and full
     * sync after a failed load.
     */
    private boolean updateOnDestroy = true;
    private static final String TAG = "BookViewActivity";
    /**
     * Paragraph 0, offset 0; onPostExecute compares the restored position against it to detect a
     * book that has never been positioned and opens the cover page instead.
     */
    private static final BookPosition NULL_BOOK_POSITION = new BookPosition(0, 0);

	/**
	 * Request codes passed to startActivityForResult; onActivityResult only looks at them after
	 * every purchase-related handler has declined the result.
	 */
	private static final int REQUEST_BOOKMARK = 1;
	private static final int REQUEST_TABLE_OF_CONTENT = 2;
	private static final int REQUEST_HIGHLIGHT = 3;


	/**
	 * Holds a color resource id, not a color value; buildDayModeStyle resolves it with
	 * getResources().getColor when no day font color is stored.
	 */
	public static final int DEFAULT_DAY_FONT_COLOR = Utils.isEinkDevice() ? R.color.black : R.color.light_black;
	private static final String DEFAULT_LINE_SPACING = "1.5";
    /**
     * Font sizes are stored as strings in dp and converted to pixels by Utils.dpToPixels when a
     * style is built; onCreate writes this default for each mode whose key is still missing.
     */
    private static final String DEFAULT_FONT_SIZE = Utils.isEinkDevice() ? "24" : "20";

	/**
	 * Runs syncPositionRunnable on the main thread; onResume posts it and onPause removes it, so
	 * the periodic sync only happens while the activity is in the foreground.
	 */
	private Handler syncHandler = new Handler();

    private static final int TIME_BEFORE_POSITION_SYNC = 300000; // 5 minutes

    private PageViewFlipper pageFlipper;

	private StoredBook bookEntity;
    private CalculateLitresBook calculateBook;

    private BookmarkSync bookmarkSyncer;
	private BuySupervisor buySupervisor;
	
	private int themeMode;
	private SharedPreferences prefs;
	private ProgressDialog progressDialog;

    private int pagesViewed = 0;
    private boolean bookCalculated;

    private AlertDialog confirmNewPositionDialog;

    /**
     * Self-rescheduling task: each run removes any other pending copy of itself, syncs only once
     * the book is loaded, and posts itself again after TIME_BEFORE_POSITION_SYNC, so at most one
     * copy stays queued.
     */
    private Runnable syncPositionRunnable = new Runnable() {
        @Override
        public void run() {
            syncHandler.removeCallbacks(syncPositionRunnable);
            if (bookCalculated) {
                bookmarkSyncer.syncPosition();
            }
            syncHandler.postDelayed(this, TIME_BEFORE_POSITION_SYNC);
        }
    };
    /**
     * Kept so a new brightness toast can cancel the previous one; without the cancel, quick
     * repeated changes would queue a toast for each step.
     */
    private Toast mBrightnessToast;
    /**
     * Reacts to the buy-link broadcast for the open book only: paid books go to the purchase flow,
     * while free or partner books are downloaded, first logging in as a shared user or creating an
     * automatic user when nobody is authenticated.
     */
    private BroadcastReceiver buyBookReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			// The buyId extra arrives as a string and is parsed to a long so it can be compared
			// with the book's hub id; broadcasts for any other book are ignored.
			if (bookEntity == null || !bookEntity.getHubId().equals(Long.parseLong(intent.getStringExtra("buyId")))) {
				return;
			}
			if (!Utils.isFreeBook(bookEntity) && !Utils.isPartnerBook(bookEntity)) {
				AnalyticsHelper.getInstance(BookViewActivity.this).sendButtonClick("BookView request purchase");
                if (AccountHelper.getInstance(BookViewActivity.this).isAuthenticated()) {
                    // Author names are loaded from the database only for an authenticated user,
                    // before the book is handed to makeBuy.
                    bookEntity.setAuthorList(DbUtils.getBookAuthors(bookEntity.getId()));
                }
				buySupervisor.makeBuy(bookEntity);
			} else {
                if (AccountHelper.getInstance(BookViewActivity.this).isAuthenticated()) {
                    BookDownloadManager.getInstance().downloadBook(bookEntity, BookViewActivity.this);
                    if (Utils.isFreeBook(bookEntity)) {
                        AnalyticsHelper.getInstance(BookViewActivity.this).sendButtonClick("DownloadFreeBook");
                    }
                } else {
                    // The download has to wait until an account exists, so it runs from this
                    // callback; the same listener serves the shared-user login and the
                    // automatic-user task.
                    CreateAutoUserAsync.OnCreateAutoUserFinishedListener autoUserFinishedListener = new CreateAutoUserAsync.OnCreateAutoUserFinishedListener() {

                        @Override
                        public void onCreateAutoUserFinished() {
                            BookDownloadManager.getInstance().downloadBook(bookEntity, BookViewActivity.this);
                            if (Utils.isFreeBook(bookEntity)) {
                                AnalyticsHelper.getInstance(BookViewActivity.this).sendButtonClick("DownloadFreeBook");
                            }
                        }
                    };
                    // Creates an automatic user only when loginAsSharedUser returns false.
                    if (!AccountHelper.loginAsSharedUser(context, autoUserFinishedListener)) {
                        new CreateAutoUserAsync(context, autoUserFinishedListener).execute();
                    }
                }
			}
		}
	};
	
	/**
	 * Closes the reader when the download-finished broadcast names the book currently open,
	 * matched by hub id.
	 */
	private BroadcastReceiver bookDownloadedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
            StoredBook downloadedBook = intent.getParcelableExtra("book");

            if (downloadedBook.getHubId().equals(bookEntity.getHubId())) {
				finish();
			}
		}
	};

	/**
	 * For a book whose status is 7 (the value the loader also passes as its subscription flag) an
	 * expired subscription shows a message, and both pressing OK and cancelling the dialog close
	 * the reader.
	 */
	private BroadcastReceiver subscriptionEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (7 == bookEntity.getStatus()){
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BookViewActivity.this);
				dialogBuilder.setMessage(getString(R.string.subscription_read_finish));
				dialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        finish();
					}
				});
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
                        finish();
					}
				});
                dialogBuilder.show();
			}	
		}
	};

    /**
     * Listens for the refreshed user book list; when that list contains the open book and the book
     * has status 1, the download manager is asked to download it. A missing list is ignored.
     */
    private BroadcastReceiver updateBooksReceiver = new BroadcastReceiver() {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            List<StoredBook> bookList = intent.getParcelableArrayListExtra("books");
            if (bookList == null) {
                return;
            }

            if (bookList.contains(bookEntity)) {
                if (1 == bookEntity.getStatus()) {
                    BookDownloadManager.getInstance().downloadBook(bookEntity, BookViewActivity.this);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the e-ink style applies to the inflated
        // views.
        if (Utils.isEinkDevice()) {
            setTheme(R.style.EinkBookViewTheme);
        }
        super.onCreate(savedInstanceState);
        // RESULT_OK is the default outcome; finishIfNullBookEntity overrides it with
        // RESULT_CANCELED when the book cannot be opened.
        setResult(RESULT_OK);
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		final ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
		setContentView(R.layout.book_view_layout);
        calculateBook = new CalculateLitresBook(this);
        themeMode = PrefUtils.getCurrentReadingMode(this);
		pageFlipper = (PageViewFlipper) findViewById(R.id.page_flipper);
		((SeekBar) findViewById(R.id.book_read_seek_bar)).setOnSeekBarChangeListener(pageFlipper);
		// Starts with the action bar and seek bar hidden, so the first switchSlider call shows
		// them.
		switchOffSlider();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Fills in the default font size only when no value is stored, so the later
        // Float.parseFloat calls in the style builders always find a string.
        if (prefs.getString(getString(R.string.setting_day_font_size), null) == null) {
            prefs.edit().putString(getString(R.string.setting_day_font_size), DEFAULT_FONT_SIZE).commit();
        }
        if (prefs.getString(getString(R.string.setting_night_font_size), null) == null) {
            prefs.edit().putString(getString(R.string.setting_night_font_size), DEFAULT_FONT_SIZE).commit();
        }

        bookEntity = getIntent().getParcelableExtra("book");

        // Stops here when the intent has no book, before any code below dereferences bookEntity.
        if (finishIfNullBookEntity()) return;

        if (Utils.isFreeBook(bookEntity) || Utils.isPartnerBook(bookEntity)) {
            calculateBook.setBuyButtonText(getString(R.string.book_free_download));
        }

		setTitle(bookEntity.getTitle());

		pageFlipper.setBook(calculateBook);

		// Only fully loaded or user-supplied books are remembered as the last book read;
		// onCancelled removes this id again if loading fails.
		if (bookEntity.getStatus() == StoredBook.STATUS_FULL_LOADED || bookEntity.getStatus() == StoredBook.STATUS_USER_BOOK) {
            PrefUtils.saveLastBookReadId(this, bookEntity.getId());
		}

		// The syncer must exist before the load task starts, because onPostExecute calls syncAll
		// on it.
		bookmarkSyncer = new BookmarkSync(this, calculateBook);
        new BookLoadAsyncTask().execute();
		
		buySupervisor = new BuySupervisor(this);

        // Registered in onCreate and unregistered in onDestroy, so book-list updates are still
        // handled while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateBooksReceiver, new IntentFilter("update_user_books"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register broadcast receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(buyBookReceiver, new IntentFilter("litres.book.custom.intent.action.BUYLINK"));
        // These three receivers are registered here and unregistered in onPause, so purchase,
        // download and subscription events are handled only while the reader is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(bookDownloadedReceiver, new IntentFilter("book_download"));
        LocalBroadcastManager.getInstance(this).registerReceiver(subscriptionEndReceiver, new IntentFilter("subscription_expired"));
        // On the first resume the book is still loading, so help and the position sync are left to
        // onPostExecute; later resumes do them here.
        if (bookCalculated) {
            showHelp();
            bookmarkSyncer.syncPosition();
        }
        // Starts the five-minute sync cycle; the first run comes TIME_BEFORE_POSITION_SYNC after
        // resuming, not immediately.
        syncHandler.postDelayed(syncPositionRunnable, TIME_BEFORE_POSITION_SYNC);
        // initialize view options
        initView();

        calculateBook.getPageQuotation().onResume();
        // Restarts the page count so a position sync needs 20 new page turns after each resume.
        pagesViewed = 0;
        setupBirghtness();
    }

    @Override
	protected void onPause() {
		super.onPause();
        // Stops the periodic sync before anything else, so it cannot run while the activity is in
        // the background.
        syncHandler.removeCallbacks(syncPositionRunnable);
        dismissNewConfrimPositionDialog();
        PrefUtils.saveCurrentReadingMode(this, themeMode);
        // Reloads the book from the database before syncing so the syncer works with the stored
        // state; if the book is gone, bookEntity becomes null and the sync is skipped.
        if (updateOnDestroy && bookEntity != null) {
            bookEntity = DbUtils.getBook(bookEntity.getId());
            if (bookEntity != null) {
                bookmarkSyncer.syncAll(false);
            }
        }
        calculateBook.getPageQuotation().onPause();
        //unregister broadcast receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(buyBookReceiver);
        // Must mirror the registrations in onResume; unregistering here balances each onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookDownloadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscriptionEndReceiver);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session tracking is paired start/stop with the visible lifetime of the
        // activity.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onDestroy() {
        // unregister broadcast receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBooksReceiver);
        super.onDestroy();
    }

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes the event; every branch that does not turn a page falls back to
		// the framework so normal key handling still works.
		boolean eventHandled = true;
		switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // When volume navigation is on, both the down and the up event of the key are
                // consumed, so the system volume does not change, but only ACTION_DOWN turns the
                // page.
                if (PrefUtils.useVolumeButtonForNavigation(this)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Portrait: volume up goes back a page; in landscape the direction is
                        // swapped, and the same swap applies to volume down below.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            pageFlipper.showPrevPage();
                        } else {
                            pageFlipper.showNextPage();
                        }
                    }
                    break;
                }
                // With volume navigation off, the key keeps its normal volume behaviour.
                eventHandled = super.dispatchKeyEvent(event);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (PrefUtils.useVolumeButtonForNavigation(this)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            pageFlipper.showNextPage();
                        } else {
                            pageFlipper.showPrevPage();
                        }
                    }
                    break;
                }
                eventHandled = super.dispatchKeyEvent(event);
                break;
        // The page up and page down keys turn pages only on e-ink devices. The reverse tap zone
        // setting swaps their direction.
        case KeyEvent.KEYCODE_PAGE_UP:
            if (Utils.isEinkDevice()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (prefs.getBoolean(getString(R.string.setting_tap_zone_reverse), false)) {
                        pageFlipper.showNextPage();
                    } else {
                        pageFlipper.showPrevPage();
                    }
                }
                break;
            }
            // On devices that are not e-ink, page keys keep their default handling.
            eventHandled = super.dispatchKeyEvent(event);
            break;
        case KeyEvent.KEYCODE_PAGE_DOWN:
            if (Utils.isEinkDevice()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (prefs.getBoolean(getString(R.string.setting_tap_zone_reverse), false)) {
                        pageFlipper.showPrevPage();
                    } else {
                        pageFlipper.showNextPage();
                    }
                }
                break;
            }
            eventHandled = super.dispatchKeyEvent(event);
            break;
            default:
			    eventHandled = super.dispatchKeyEvent(event);
		}
		return eventHandled;
	}

    public void drawUserNotes() {
        // Asks the page currently shown to redraw user notes on itself.
        pageFlipper.getCurrentPageView().drawUserNotes();
    }

    /**
     * Moves the reader to a position that came from elsewhere, such as a sync. With
     * needUserConfirm it only asks; the position is stored in the database and the account cache
     * and applied to the flipper only when the user agrees, otherwise the same three steps run at
     * once.
     */
    public void updateBookPosition(final BookPosition position, final long positionTime,
                                   final boolean needUserConfirm) {
        if (needUserConfirm) {
            // Closes a dialog still open from an earlier call, so only one confirmation is ever
            // shown.
            dismissNewConfrimPositionDialog();
            confirmNewPositionDialog = new AlertDialog.Builder(this).setMessage(R.string.book_goto_new_position)
                    .setPositiveButton(R.string.book_goto_new_position_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The timestamp passed in is stored rather than the current time, so
                            // the saved position keeps the time it was recorded.
                            bookEntity.setCurrentPosition(position.getParagraph(), position.getOffset(),
                                    positionTime);
                            DbUtils.updateBook(bookEntity);
                            AccountHelper.getInstance(BookViewActivity.this).updateUserBookCache(bookEntity);
                            BookViewActivity.this.getPageFlipper().setCurrentPosition(position);
                        }
                    })
                    .setNegativeButton(R.string.book_goto_new_position_no, new DialogInterface.OnClickListener() {
                        // Declining keeps the current position and saves nothing.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            try {
                confirmNewPositionDialog.show();
            } catch (Exception e) {
                // failure to show the dialog is ignored
            }
        } else {
            bookEntity.setCurrentPosition(position.getParagraph(), position.getOffset(),
                    positionTime);
            DbUtils.updateBook(bookEntity);
            AccountHelper.getInstance(BookViewActivity.this).updateUserBookCache(bookEntity);
            BookViewActivity.this.getPageFlipper().setCurrentPosition(position);
        }
    }

    /**
     * Called before a new confirmation and from onPause, so the dialog does not stay open after
     * the activity leaves the foreground.
     */
    private void dismissNewConfrimPositionDialog() {
        if (confirmNewPositionDialog != null && confirmNewPositionDialog.isShowing()) {
            try {
                confirmNewPositionDialog.dismiss();
            } catch (Exception e) {
                // failure to dismiss the dialog is ignored
            }
        }
    }

    /**
     * Shared by onCreate and onPostExecute: with no book it sets RESULT_CANCELED, shows a toast,
     * finishes, and returns true so the caller stops.
     */
    private boolean finishIfNullBookEntity() {
        if (bookEntity == null) {
            setResult(RESULT_CANCELED);
            Toast.makeText(this, R.string.can_not_open_book, Toast.LENGTH_SHORT).show();
            finish();
            return true;
        }
        return false;
    }

	/**
	 * The running section label is shown only on big tablets; on other devices the header view is
	 * left untouched.
	 */
	private void setBookHeader(String header) {		
		if (Utils.isBigTablet(this)) {
			findViewById(R.id.book_header).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.book_header)).setText(header);
		}		
	}

	/**
	 * Hides the seek bar thumb and makes the bar ignore touches; the touch listener returns true,
	 * so it consumes every event before the SeekBar sees it.
	 */
	private void disableSeekBar() {
		final SeekBar sb = (SeekBar) findViewById(R.id.book_read_seek_bar);
		Drawable thumb ;
		if (Utils.isEinkDevice()) {
			thumb = getResources().getDrawable(R.drawable.eink_progress_bar_thumb);
		} else {
			thumb = getResources().getDrawable(R.drawable.progress_bar_thumb);
		}
		// Alpha 0 makes the thumb invisible while leaving the bar in the layout.
		thumb.setAlpha(0);
		sb.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});		
		sb.invalidate();
        // The progress tooltip is hidden together with the thumb.
        findViewById(R.id.book_read_progress_tooltip).setVisibility(View.GONE);
	}

	/**
	 * Reverses disableSeekBar: the thumb becomes fully opaque and the listener returns false so
	 * touches reach the SeekBar again.
	 */
	private void enableSeekBar() {
		final SeekBar sb = (SeekBar) findViewById(R.id.book_read_seek_bar);
        Drawable thumb;
        if (Utils.isEinkDevice()) {
			thumb = getResources().getDrawable(R.drawable.eink_progress_bar_thumb);						
		} else {
			thumb = getResources().getDrawable(R.drawable.progress_bar_thumb);			
		}		
		thumb.setAlpha(255);
		sb.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});		
		sb.invalidate();

        ProgressToolTip toolTip = (ProgressToolTip) findViewById(R.id.book_read_progress_tooltip);
		toolTip.setVisibility(View.VISIBLE);
		// The tooltip is refreshed with the bar's current progress and the label of the section at
		// the current position, so it matches the page when it appears.
		toolTip.setText(sb.getProgress(), calculateBook.getSectionLabel(pageFlipper.getCurrentPosition()));
		toolTip.invalidate();
	}
	
	/**
	 * Clamps the value to 1..100 and applies it to this window only; for example 150 becomes 100
	 * (1.0f) and 0 becomes 1 (0.01f). The clamped value is also stored for setupBirghtness on the
	 * next resume.
	 */
	public void changeBrightness(int brightness) {
		if (brightness < 1) {
			brightness = 1;
		} else if (brightness > 100) {
			brightness = 100;
		}
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.screenBrightness = brightness / 100.0f;
		getWindow().setAttributes(layoutParams);
		String brightnessText = brightness + "%";
		// Pads short texts with spaces: "5%" becomes "  5%  ", "50%" becomes " 50% ", and "100%"
		// stays as it is.
		if (brightnessText.length() == 2) {
				brightnessText = "  " + brightnessText + "  "; 
		}
		else if (brightnessText.length() == 3) {
			brightnessText = " " + brightnessText + " ";
		}
		if (mBrightnessToast != null) {
			mBrightnessToast.cancel();
		}
        mBrightnessToast = Toast.makeText(this, brightnessText, Toast.LENGTH_LONG);
        mBrightnessToast.show();
        PrefUtils.setBrightness(this, brightness);
	}
	
	public int getBrightness() {
		// Converts the window's 0..1 brightness back to a percentage, for example 0.35f gives 35;
		// the default override of -1.0f gives -100 and any value below 0.01 gives 0 or less.
		int level = (int)(100 * getWindow().getAttributes().screenBrightness);
		if (level <= 0) { // brightness not overridden, use the middle level
			level = 50;
		}
		return level;
	}

    /**
     * Applies the stored brightness on every resume when the user controls brightness, otherwise
     * returns the window to the system setting.
     */
    private void setupBirghtness() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        float brightnessValue;
        if (PrefUtils.isUserControlBrightness(this)) {
            int brightness = PrefUtils.getBrightness(this);
            // -100 maps to the system default brightness (-1.0)
            if (brightness < 1 && brightness != -100) {
                // Any other value below 1 is raised to 1, for example -20 becomes 1 and gives
                // 0.01f, so the screen is never set fully dark.
                brightness = 1;
            }
            brightnessValue = brightness / 100.0f;
        } else {
            brightnessValue = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        layoutParams.screenBrightness = brightnessValue;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_book_view, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem bookmarkListItem = menu.findItem(R.id.menu_book_bookmarks);
        // The bookmark and quotation lists are only offered when the database holds at least one
        // entry for this book.
        bookmarkListItem.setEnabled(bookEntity != null && DbUtils.getBookmarksCount(bookEntity) > 0);
        MenuItem highlightListItem = menu.findItem(R.id.menu_book_quotations);
        highlightListItem.setEnabled(bookEntity != null && DbUtils.getHighlightCount(bookEntity.getId()) > 0);
        MenuItem syncListItem = menu.findItem(R.id.menu_book_sync);
        // Manual sync is offered only to an authenticated user and only when getSyncCount returns
        // 0.
        syncListItem.setEnabled(AccountHelper.getInstance(this).isAuthenticated()
                && bookmarkSyncer.getSyncCount() == 0);
        MenuItem dayNightSwitcher = menu.findItem(R.id.menu_book_day_night);

        // The day/night item shows the mode it switches to, so in day mode it reads "night" with
        // the night icon.
        if (isDay()) {
            setMenuDay(dayNightSwitcher);
        } else if (isNight()) {
            setMenuNight(dayNightSwitcher);
        }
        return true;
    }
	
	public PageViewFlipper getPageFlipper() {
		return pageFlipper;
	}
	public CalculateLitresBook getCalculateBook() {
        return calculateBook;
    }
	/**
	 * Toggles the action bar and the seek bar together, so the slider is usable exactly while the
	 * bar is visible.
	 */
	public void switchSlider() {
		ActionBar ab = getSupportActionBar();
		if (ab.isShowing()) {
			ab.hide();
			disableSeekBar();
		} else {
			ab.show();
			enableSeekBar();
		}
	}
	/**
	 * Hides both only if the action bar is showing; calling it when they are already hidden does
	 * nothing.
	 */
	public void switchOffSlider() {
		ActionBar ab = getSupportActionBar();
		if (ab.isShowing()) {
			ab.hide();
			disableSeekBar();
		}
	}

    /**
     * Called with each new position; it always updates the header, seek bar, percent label and
     * tooltip, but counting, saving and the periodic sync happen only when userChanged is true.
     */
    public void positionChanged(BookPosition bookPosition, boolean userChanged) {
        setBookHeader(calculateBook.getSectionLabel(bookPosition));

        // Percent read from paragraph index only; offset is ignored. Example: paragraph 250 of
        // 1000 gives 25, and paragraph 0 gives 0.
        int progress = (int) Math.round((double) bookPosition.getParagraph()
                / calculateBook.getParagraphCountBeforeNotes() * 100);
         ((SeekBar) findViewById(R.id.book_read_seek_bar)).setProgress(progress);
        ((TextView) findViewById(R.id.progress_percent)).setText(String.format("%d%%", progress));

        // The tooltip gets the same rounded percentage as the seek bar so both show one value.
        ProgressToolTip toolTip = (ProgressToolTip) findViewById(R.id.book_read_progress_tooltip);
        toolTip.setText(progress, calculateBook.getSectionLabel(bookPosition));
        toolTip.invalidate();
        if (userChanged) {
            // Every user page turn is saved at once, while the network sync runs only every
            // PAGES_BEFORE_POSITION_SYNC turns; the 20th turn syncs and resets the count.
            pagesViewed++;
            // save position
            saveBookPosition();
            // sync position
            if (pagesViewed >= PAGES_BEFORE_POSITION_SYNC) {
                pagesViewed = 0;
                bookmarkSyncer.syncPositionManual();
            }
        }
    }

	public StoredBook getBookEntity() {
        return bookEntity;
    }
	
	public View getRootView() {
		return findViewById(R.id.root_view);
	}

	private void setMenuDay(MenuItem dayNightSwitcher) {
		dayNightSwitcher.setTitle(R.string.night);
		dayNightSwitcher.setIcon(R.drawable.menu_mode_night);
	}

	private boolean isNight() {
        return themeMode == NIGHT_MODE;
    }
	
	private boolean isDay() {
        return themeMode == DAY_MODE;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Integer newFontSize;
		// The current mode's line spacing is read before the switch because the zoom cases need it
		// to re-lay out pages; the editor is created for all items but only the zoom cases commit
		// it.
		Float lineSpacing = Float.parseFloat(isDay() ? prefs.getString(
                getString(R.string.setting_day_line_spacing), DEFAULT_LINE_SPACING) : prefs.getString(
                getString(R.string.setting_night_line_spacing), DEFAULT_LINE_SPACING));
		SharedPreferences.Editor editor = prefs.edit();
		switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_book_day_night:
                // Flips themeMode and the menu item, then initView rebuilds the style from the
                // other mode's preferences.
                if (isDay()) {
                    setMenuNight(item);
                    themeMode = NIGHT_MODE;
                } else if (isNight()) {
                    setMenuDay(item);
                    themeMode = DAY_MODE;
                }
                initView();
                break;
            case R.id.menu_book_add_bookmark:
                // The bookmark records the flipper's current paragraph and offset, the section
                // label and the first visible line of text for the list screen.
                Bookmark bookmark = new Bookmark(pageFlipper.getCurrentPosition().getParagraph(),
                        pageFlipper.getCurrentPosition().getOffset(),
                        pageFlipper.getCurrentPageView().getCurrentSectionLabel(),
                        pageFlipper.getCurrentPageView().getTextOfFirstVisibleLine(),
                        bookEntity.getHubId(), bookEntity.getId());
                // A bookmark already stored is neither saved again nor synced; the toast appears
                // only when a new one is added.
                if (!DbUtils.havingBookmark(bookmark)) {
                    // saveBookmark returns the book entity, which replaces the field so later code
                    // uses the updated book.
                    bookEntity = DbUtils.saveBookmark(bookmark);
                    bookmarkSyncer.syncAllManual(false);
                    Toast.makeText(this, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_book_zoom_in:
                // zoomIn returns the new size, which is stored under the current mode's key so
                // buildDayModeStyle or buildNightModeStyle reads it on the next initView.
                newFontSize = pageFlipper.zoomIn(lineSpacing);
                editor.putString(isDay() ? getString(R.string.setting_day_font_size) : getString
                        (R.string.setting_night_font_size), Integer.toString(newFontSize));
                Utils.prefApply(editor);
                break;
            case R.id.menu_book_zoom_out:
                newFontSize = pageFlipper.zoomOut(lineSpacing);
                editor.putString(isDay() ? getString(R.string.setting_day_font_size) : getString
                        (R.string.setting_night_font_size), Integer.toString(newFontSize));
                Utils.prefApply(editor);
                break;
            case R.id.menu_book_settings:
                Intent intent = new Intent(this, BookViewPreferenceActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_book_bookmarks:
                startBookmarksActivity();
                break;
            case R.id.menu_book_quotations:
                intent = new Intent(this, HighlightActivity.class);
                intent.putExtra("book_id", bookEntity.getId());
                // The highlight list gets the paragraph count before the notes, the same
                // denominator positionChanged uses for percentages.
                intent.putExtra("paragraph_count", calculateBook.getParagraphCountBeforeNotes());
                startActivityForResult(intent, REQUEST_HIGHLIGHT);
                break;
            case R.id.menu_book_table_of_content:
                intent = new Intent(this, BookTableOfContentActivity.class);
                // The table of contents is converted to parcelable items with resolved positions,
                // together with the index of the section being read so that screen can mark it.
                intent.putParcelableArrayListExtra("content_table",
                        getContentItemList());
                intent.putExtra("book", bookEntity);
                intent.putExtra("toc_current_item", calculateBook.getCurrentSectionIndex());
                startActivityForResult(intent, REQUEST_TABLE_OF_CONTENT);
                break;
            case R.id.menu_book_sync:
                // Passes true, unlike the bookmark case above, which passes false to
                // syncAllManual.
                bookmarkSyncer.syncAllManual(true);
                break;
			default:
		}
		// Every item is reported as handled, including ids without a case.
		return true;
	}
	
	private void setMenuNight(MenuItem item) {
		item.setTitle(R.string.day);
		item.setIcon(R.drawable.menu_mode_day);
	}

	private void startBookmarksActivity() {
        Intent intent = new Intent(this, BookmarkActivity.class);
		intent.putExtra("book_id", bookEntity.getId());
        startActivityForResult(intent, REQUEST_BOOKMARK);
	}

	/**
	 * Rebuilds all reading options from preferences; it runs on every resume, after a day/night
	 * switch and after loading, so changes made in the settings screen take effect when the reader
	 * returns.
	 */
	private void initView() {
        BookStyle bookStyle;
        int bgColor;
		if (isDay()) {
            bookStyle = buildDayModeStyle(prefs);
            bgColor = prefs.getInt(getString(R.string.setting_day_background_color), getResources()
                    .getColor(R.color.light_cream));
        } else {
            bookStyle = buildNightModeStyle(prefs);
            bgColor = prefs.getInt(getString(R.string.setting_night_background_color), getResources()
                    .getColor(R.color.dark_grey));
        }

        // The background color comes from the mode's preference, falling back to light cream by
        // day and dark grey by night, the same defaults the style builders use.
        findViewById(R.id.reader_color_background).setBackgroundColor(bgColor);
        pageFlipper.setBookViewStyle(bookStyle);
        ((TextView) findViewById(R.id.progress_percent)).setTextColor(bookStyle.getFontColor());
        ((TextView) findViewById(R.id.book_header)).setTextColor(bookStyle.getFontColor());
        // Page animation, tap zone layout, reversed tap zones and brightness control are handed to
        // the flipper together with their defaults.
        pageFlipper.setPageThrough(prefs.getBoolean(getString(R.string.setting_page_view_animation), true),
                prefs.getString(getString(R.string.setting_tap_zone_type), BookViewPreferenceActivity.TAP_ZONE_HORIZONTAL),
                prefs.getBoolean(getString(R.string.setting_tap_zone_reverse), false),
                PrefUtils.isUserControlBrightness(this));
        // The image background is only ever shown in day mode; night mode always hides it.
        if (themeMode == DAY_MODE && PrefUtils.isImageBackground(this)) {
            setBgVisibility(View.VISIBLE);
        } else {
            setBgVisibility(View.GONE);
        }
        // The status bar is hidden by default; only an enabled status bar setting clears the
        // fullscreen flag.
        if (prefs.getBoolean(getString(R.string.setting_status_bar), false)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
	}

    /**
     * Shows or hides the image background and switches the flipper's padding between the two
     * dimension sets that belong to each case.
     */
    private void setBgVisibility(int bgVisibility) {
        findViewById(R.id.reader_background).setVisibility(bgVisibility);
        int padRight, padLeft, padTop, padBottom;
        if (bgVisibility == View.VISIBLE) {
            padRight = getResources().getDimensionPixelSize(R.dimen.pageFlipperRightPaddingBackgroundOn);
            padLeft = getResources().getDimensionPixelSize(R.dimen.pageFlipperLeftPaddingBackgroundOn);
            padTop = getResources().getDimensionPixelSize(R.dimen.pageFlipperTopPaddingBgOn);
            padBottom = getResources().getDimensionPixelSize(R.dimen.pageFlipperBottomPaddingBgOn);
        } else {
            padRight = getResources().getDimensionPixelSize(R.dimen.pageFlipperRightPaddingBackgroundOff);
            padLeft = getResources().getDimensionPixelSize(R.dimen.pageFlipperLeftPaddingBackgroundOff);
            padTop = getResources().getDimensionPixelSize(R.dimen.pageFlipperTopPaddingBgOff);
            padBottom = getResources().getDimensionPixelSize(R.dimen.pageFlipperBottomPaddingBgOff);
        }
        pageFlipper.setPadding(padLeft, padTop, padRight, padBottom);
    }

    /**
     * Builds the night style from the night preference keys; the font size string is parsed as a
     * float and converted from dp to pixels, and the typeface is stored as a numeric code string
     * that defaults to "0".
     */
    private BookStyle buildNightModeStyle(SharedPreferences prefs) {
        BookStyle bookViewStyle = new BookStyle();
		bookViewStyle.setFontSize(Utils.dpToPixels(Float.parseFloat(prefs.getString(getString(R.string.setting_night_font_size), DEFAULT_FONT_SIZE))));
		bookViewStyle.setLineSpacing(Float.parseFloat(prefs.getString(getString(R.string.setting_night_line_spacing), DEFAULT_LINE_SPACING)));
		bookViewStyle.setFontColor(prefs.getInt(getString(R.string.setting_night_font_color), getResources().getColor(R.color.white)));
        bookViewStyle.setBackground(prefs.getInt(getString(R.string.setting_night_background_color), getResources().getColor(R.color.dark_grey)));
        bookViewStyle.setTypeface(BookStyle.typefaceFromCode(Integer.parseInt(prefs.getString(getString(R.string.setting_night_typeface),
                "0"))));
        // Highlight and quotation colors are fixed by mode and not user configurable.
        bookViewStyle.setHighlightColor(getResources().getColor(R.color.night_word_highlight));
        bookViewStyle.setQuotationColor(getResources().getColor(R.color.night_word_colored));
        return bookViewStyle;
	}

    /**
     * Same steps as buildNightModeStyle but with the day keys and defaults, including the e-ink
     * dependent default font color.
     */
    private BookStyle buildDayModeStyle(SharedPreferences prefs) {
        BookStyle bookViewStyle = new BookStyle();
		bookViewStyle.setFontSize(Utils.dpToPixels(Float.parseFloat(prefs.getString(getString(R.string.setting_day_font_size), DEFAULT_FONT_SIZE))));
		bookViewStyle.setLineSpacing(Float.parseFloat(prefs.getString(getString(R.string.setting_day_line_spacing), DEFAULT_LINE_SPACING)));
        bookViewStyle.setFontColor(prefs.getInt(getString(R.string.setting_day_font_color), getResources().getColor(
                DEFAULT_DAY_FONT_COLOR)));
        bookViewStyle.setBackground(prefs.getInt(getString(R.string.setting_day_background_color), getResources().getColor(R.color.light_cream)));
        bookViewStyle.setTypeface(BookStyle.typefaceFromCode(Integer.parseInt(prefs.getString(getString(R.string.setting_day_typeface),
                "0"))));
        bookViewStyle.setHighlightColor(getResources().getColor(R.color.day_word_highlight));
        bookViewStyle.setQuotationColor(getResources().getColor(R.color.day_word_colored));
        return bookViewStyle;
	}

    /**
     * Writes the flipper's position with the current time to the database and the account cache;
     * it does nothing when the flipper has no position yet or the book is null.
     */
    public void saveBookPosition() {
		BookPosition curPos = pageFlipper.getCurrentPosition();
		if (curPos != null && bookEntity != null){
            bookEntity.setCurrentPosition(curPos.getParagraph(),  curPos.getOffset(), System.currentTimeMillis());
			DbUtils.updateBook(bookEntity);
            AccountHelper.getInstance(this).updateUserBookCache(bookEntity);
        }
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		// Pages have to be recalculated for the new size, and the size is only known after the
		// next layout pass.
		super.onConfigurationChanged(newConfig);
		// repaint the pages once the new layout is done
		findViewById(R.id.book_view_main_frame).getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener removes itself first, so the repaint runs once per
						// configuration change and not on every later layout.
						findViewById(R.id.book_view_main_frame).getViewTreeObserver().removeGlobalOnLayoutListener(
                                this);
						pageFlipper.repaint();
					}
				});
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventHandled = true;
		
		// Only the first event of a key press turns a page; a held key produces repeat counts
		// above zero and is passed to the framework instead.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_SPACE ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getRepeatCount() == 0) {
			pageFlipper.showNextPage();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getRepeatCount() == 0) {
			pageFlipper.showPrevPage();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// do nothing
		} else {
            // Keys not listed here keep their default behaviour; the search key above is consumed
            // with no action.
            eventHandled = super.onKeyDown(keyCode, event);
        }

		return eventHandled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each purchase handler returns true when the result belongs to it, and the chain stops at
		// the first one that claims it.
		boolean result = IabHelper.getInstance(this).handleActivityResult(requestCode, resultCode, data);
		if (!result) {
			result = GoogleBuy.handleActivityResult(this, requestCode);
		}
		if (!result) {
			result = MobileTopUpAsync.handleActivityResult(this, requestCode, data);
		}
		if (!result) {
			result = PurchaseSmsActivity.handleActivityResult(this, requestCode, data);
		}
		if (!result) {
			result = PurchaseCreditCardActivity.handleActivityResult(this, requestCode, data);
		}
		if (!result) {
			switch (requestCode) {
				case REQUEST_BOOKMARK:
					// The book is reloaded from the database even when the bookmark screen was
					// cancelled.
					bookEntity = DbUtils.getBook(bookEntity.getId());
					if (resultCode == RESULT_OK) {
						Bookmark bookmark = data.getParcelableExtra("bookmark");
						// A chosen bookmark moves the flipper to its paragraph and offset and the
						// position is saved immediately, without waiting for a page turn.
						pageFlipper.setCurrentPosition(new BookPosition(bookmark.getParagraph(), bookmark.getOffset()));
                        saveBookPosition();
					}
					break;
				case REQUEST_TABLE_OF_CONTENT:
					if (resultCode == RESULT_OK) {
						ContentItem contentItem = data.getParcelableExtra("table_of_content");
						pageFlipper.setCurrentPosition(new BookPosition(contentItem.getParagraph(),
                                contentItem.getOffset()));
                        saveBookPosition();
					}
					break;
				case REQUEST_HIGHLIGHT:
					if (resultCode == RESULT_OK) {
						Highlight highlight = data.getParcelableExtra("highlight");
                        // A highlight is not opened at its raw start; highlightReallocate picks a
                        // page start that places it in view.
                        pageFlipper.setCurrentPosition(highlightReallocate(highlight));
                        saveBookPosition();
					}
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
	}

    // determine current position by highlight start and end position
    private BookPosition highlightReallocate(Highlight highlight) {
        // Returns the position to open for a highlight. Titles and highlights whose end fails the
        // ls check against the next page position open at the start position; otherwise the page
        // start is moved back so the highlight lines sit near the middle of a page.
        BookPosition placedHighlight = null;
        try {
            // A highlight that starts in a title paragraph opens directly at its start; an
            // IOException while reading the paragraph falls through to the general case.
            if (calculateBook.getParagraph(highlight.getStartParagraph()).isTitle()) {
                placedHighlight = highlight.getStartPosition();
                return placedHighlight;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Moves the flipper to the highlight start so that getNextPagePosition and
        // getCurrentPosition below refer to the page beginning there.
        pageFlipper.setCurrentPosition(highlight.getStartPosition());
        if (highlight.getEndPosition().ls(pageFlipper.getNextPagePosition())) {

            BookPosition tmpBookPosition = pageFlipper.getCurrentPosition();
            try {
                List<DisplayLine> page = calculateBook.getPage(pageFlipper.getCurrentPosition());
                int endLine = 0;
                // Counts how many getNextLinePosition steps are taken while the position passes
                // the ls check against the highlight end; the count is endLine.
                while (tmpBookPosition.ls(highlight.getEndPosition())) {
                    tmpBookPosition = calculateBook.getNextLinePosition(tmpBookPosition);
                    endLine++;
                }

                // Half the page lines not taken by the highlight; for example a 20-line page with
                // endLine 4 gives lineOffset 8.
                int lineOffset = (page.size() - endLine) / 2;

                List<BookPosition> pageLines = new ArrayList<>();
                // Walks the lines of the page before the current one, recording each line's start
                // position, because the chosen start may lie before the highlight.
                tmpBookPosition = calculateBook.getPreviousPagePosition(pageFlipper.getCurrentPosition());
                List<DisplayLine> prevPage = calculateBook.getPage(tmpBookPosition);
                for (int i = 0; i < prevPage.size(); i++) {
                    pageLines.add(tmpBookPosition);
                    // The walk stops at the first recorded position for which gt against the
                    // highlight start holds; the position lineOffset entries before the previous
                    // one is chosen, or the first entry when there are not enough lines. With i =
                    // 12 and lineOffset 8, entry 3 is chosen.
                    if (!tmpBookPosition.gt(highlight.getStartPosition())) {
                        tmpBookPosition = calculateBook.getNextLinePosition(tmpBookPosition);
                    } else {
                        if (i > lineOffset) {
                            placedHighlight = pageLines.get(i - 1 - lineOffset);
                        } else {
                            placedHighlight = pageLines.get(0);
                        }
                        break;
                    }
                }
                // When the walk never stops, the entry lineOffset places before the last line is
                // used; for example 20 lines and lineOffset 8 gives entry 11. With fewer lines
                // than lineOffset the first entry is used.
                if (placedHighlight == null && prevPage.size() > lineOffset) {
                    placedHighlight = pageLines.get(prevPage.size() - 1 - lineOffset);

                } else {
                    if (placedHighlight == null) {
                        placedHighlight = pageLines.get(0);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            placedHighlight = highlight.getStartPosition();
        }
        return placedHighlight;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ContentItem> getContentItemList() {
        // An empty list is returned when the book has no table of contents.
        ArrayList<ContentItem> contentItemList = new ArrayList<>();
        if (calculateBook.getTOC() != null) {
            List<BookContentItem> TOC = calculateBook.getTOC().getItems();
            ListIterator<BookContentItem> tocIter = TOC.listIterator();

            while (tocIter.hasNext()){
                // The iterator index is read before next() so it matches the item just fetched;
                // getPositionOfContentItem looks the position up by that index.
                int idx = tocIter.nextIndex();
                BookContentItem contentItem = tocIter.next();
                contentItemList.add(new ContentItem(contentItem.getLabel(), calculateBook
                        .getPositionOfContentItem(idx), contentItem.getIndent()));
            }
            return contentItemList;
        } else {
            return contentItemList;
        }
    }

    /**
     * Loads and lays out the book off the UI thread behind a non-cancellable progress dialog. A
     * failure cancels the task, so onCancelled runs instead of onPostExecute, shows a message and
     * closes the reader.
     */
    private class BookLoadAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the exception message for onCancelled; it stays null after an OutOfMemoryError.
         */
        private String errMessage = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BookViewActivity.this);
            // The dialog cannot be dismissed by the user, so the reader cannot be used before the
            // book is loaded.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Status 7 is passed to the loader as the subscription flag.
                boolean isSubscription = 7 == bookEntity.getStatus();
                calculateBook.load(bookEntity.getPath(), isSubscription);
            } catch (Exception e) {
                e.printStackTrace();
                errMessage = e.getMessage();
                // cancel(false) makes AsyncTask call onCancelled after this method returns, and
                // the returned true is not delivered to onPostExecute.
                cancel(false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                cancel(false);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // reload the book from the database
            bookEntity = DbUtils.getBook(bookEntity.getId());
            // The reader closes if the book has disappeared from the database during loading.
            if (finishIfNullBookEntity()) return;

            // Restores the stored paragraph and offset; this must happen before the sync so any
            // position change from the server applies on top of it.
            pageFlipper.setCurrentPosition(new BookPosition(bookEntity.getParagraph(), bookEntity.getOffset()));

            bookmarkSyncer.syncAll(true);

            initView();
            showHelp();
            // From here on the periodic sync and onResume start syncing the position and showing
            // help.
            bookCalculated = true;
            // A stored position equal to (0, 0) is treated as a book that has never been
            // positioned; an IOException while finding the cover leaves the reader at (0, 0).
            if (pageFlipper.getCurrentPosition().equals(NULL_BOOK_POSITION)) {
                // if first book opening then open cover page
                try {
                    pageFlipper.setCurrentPosition(calculateBook.getCoverpagePosition());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
            // Stops onPause from reloading and syncing a book that never loaded.
            updateOnDestroy = false;
            int msgResource;
            // Only a message starting with "No space left on device" gets the storage error text;
            // every other failure, including out of memory, shows the generic load error.
            if (errMessage != null && errMessage.startsWith("No space left on device")) {
                msgResource = R.string.no_space_left;
            } else {
                msgResource = R.string.cant_load_book;
            }
            Toast.makeText(BookViewActivity.this, msgResource, Toast.LENGTH_SHORT).show();
            // A book that failed to load is removed as the last book read, but only if it is the
            // one recorded.
            if (PrefUtils.getLastBookReadId(BookViewActivity.this).equals(bookEntity.getId())) {
                PrefUtils.removeLastReadBookId(BookViewActivity.this);
            }
            finish();
        }
    }

    /**
     * Shows the help pages the first time the reader is opened or whenever the show-help setting
     * is on, then clears the first-time flag for this activity.
     */
    private void showHelp() {
        if (PrefUtils.isShowHelp(this, BookViewActivity.class) ||
                prefs.getBoolean(getString(R.string.setting_show_help), false)) {
            // The tap zones are the outer thirds of the flipper: for a width of 600, halfWidth is
            // 300 and centerHalfWidth is 100, so zone 1 spans x 5..200 and zone 2 spans x
            // 400..595, each inset 5 pixels from the flipper's top and bottom.
            final float halfWidth = pageFlipper.getWidth() / 2;
            final float centerHalfWidth = pageFlipper.getWidth() / 6;
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            HelpPage commonHelp = new HelpPage(R.string.common, R.string.reading_mode_help_1, this);
            HelpPage tapHelp = new HelpPage(R.string.tap_zones, R.string.reading_mode_help_tap, this);
            tapHelp.addHintedArea("1", 5,
                    pageFlipper.getTop() + 5,
                    (int) (halfWidth - centerHalfWidth),
                    pageFlipper.getBottom() - 5);
            tapHelp.addHintedArea("2", (int) (halfWidth + centerHalfWidth),
                    pageFlipper.getTop() + 5,
                    pageFlipper.getRight() - 5,
                    pageFlipper.getBottom() - 5);
            HelpPage sliderHelp = new HelpPage(R.string.page_slider, R.string.reading_mode_slider_help, this);
            HelpPage menuHelp = new HelpPage(R.string.menu, R.string.use_menu_help, this);
            ((ViewGroup) findViewById(R.id.root_view)).addView(commonHelp);
            HelpDialog helpDialog = new HelpDialog(this);
            helpDialog.addHelp(commonHelp);
            helpDialog.addHelp(tapHelp);
            helpDialog.addHelp(sliderHelp);
            helpDialog.addHelp(menuHelp);
            helpDialog.show();
            // The flag is cleared only for the first-time case; the preference setting keeps help
            // appearing on later calls.
            PrefUtils.showHelpForActivity(this, BookViewActivity.class, false);
        }
    }
}
