/*
 * Shows one book's card: cover, title, annotation, page count, authors, series, publisher, star
 * rating, a review count, and a main action button plus a preview button. The label and click
 * behaviour of those buttons depend on the book's stored status code and on the account's download
 * queues. The book arrives as a parcel in the launching intent and is held in one field. Local
 * broadcasts and onResume may replace that book or rewrite its status, after which initButtons
 * recomputes both buttons through getActionButtonCode and getPreviewButtonCode. Purchase results
 * come back through onActivityResult, which offers each result to a chain of payment handlers, and
 * reviews are fetched once in the background to fill the review button.
 */
package ru.calvovel.android.flybook.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.client.entitys.StoredAuthor;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.client.entitys.StoredBookMedia;
import ru.calvovel.android.flybook.client.entitys.UserSubscription;
import ru.calvovel.android.flybook.partner.PartnerHelper;
import ru.calvovel.android.flybook.ui.adapters.BookListType;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.lang.LangCase;
import ru.calvovel.android.flybook.ui.tools.BookDownloadManager;
import ru.calvovel.android.flybook.ui.tools.BuySupervisor;
import ru.calvovel.android.flybook.ui.tools.CreateAutoUserAsync;
import ru.calvovel.android.flybook.ui.tools.GoogleBuy;
import ru.calvovel.android.flybook.ui.tools.MobileTopUpAsync;
import ru.calvovel.android.flybook.ui.tools.RestoreBookAsync;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class BookActivity extends BaseActivity {

    private static final String TAG = "BookActivity";
    /**
     * Boolean intent extra read in onCreate and passed to Utils.isFreeBook when choosing the main
     * button; it stays false when the activity is started without extras.
     */
    public static final String EXTRA_KEY_PREFER_PARTNER_BOOK =
            BookActivity.class.getName() + ".extra.prefer_partner_book";
    /**
     * The book on the card. The repaint receiver and onResume may swap in another instance, and
     * the other receivers rewrite its status in place, so every button decision reads this field
     * fresh rather than caching it.
     */
    private StoredBook book;
    private Button bookActionButton;
    private Button previewButton;
    private ImageView coverImageView;
    private Context context;

    private Button showReviewBut;
    /**
     * Copy of the media list taken in onCreate; receivers put it back on the book when they swap
     * in a new parcel or reset the status, so the card keeps the media it started with.
     */
    private List<StoredBookMedia> oldMedia;
    private BuySupervisor buySupervisor;
    private boolean preferPartnerBook;
    private View coverImageProgress;

    /**
     * Registered in onCreate for four actions and removed only in onDestroy, so it repaints even
     * while the card is in the background; a broadcast that carries a book replaces the current
     * one before the repaint.
     */
    private BroadcastReceiver repaintButtonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("book")) {
                book = intent.getParcelableExtra("book");
                book.setBookMediaList(oldMedia);
            }
            initButtons();
        }
    };

    /**
     * Shared by the main button and the cover image in the READ case; a user book is opened as it
     * is, any other book is opened from its stored copy.
     */
    private View.OnClickListener readOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StoredBook readBook;
            if (book.getStatus() == StoredBook.STATUS_USER_BOOK) {
                readBook = book;
            } else {
                // Looks first for the stored copy with the full-loaded status and only then for
                // the subscription copy, so a full copy wins when both exist.
                readBook = DbUtils.getBook(book.getHubId(), StoredBook.STATUS_FULL_LOADED);
                if (readBook == null) {
                    readBook = DbUtils.getBook(book.getHubId(), StoredBook.STATUS_SUBSCRIPTION_BOOK);
                }
            }
            MyBooksListFragment.startBookViewActivity(context, readBook);

        }
    };

    /**
     * Lives from onCreate to onDestroy; a broadcast without the extra reads as 0L and is compared
     * against the book's hub id, so it only matches a book whose id equals that value.
     */
    private BroadcastReceiver bookDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Long bookHubIdCode = intent.getLongExtra("book_hub_id_code", 0L);
            if (book.getHubId().equals(bookHubIdCode)) {
                // Status 5 makes getActionButtonCode return SAVE, so the button again offers to
                // fetch the book after the local copy is removed.
                book.setStatus(5);
                book.setBookMediaList(oldMedia);
                initButtons();
            }
        }
    };

    /**
     * Registered only between onResume and onPause; contains relies on StoredBook equality, and a
     * book already at status 5 is left alone so no needless repaint happens.
     */
    private BroadcastReceiver updateBooksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<StoredBook> bookList = intent.getParcelableArrayListExtra("books");
            if (bookList != null && bookList.contains(book)) {
                if (5 != book.getStatus()) {
                    book.setStatus(5);
                    initButtons();
                }
            }
        }
    };

    /**
     * Resets only a book at status 5 or 2 to status 0; with 0 the button falls through to the
     * free, partner, subscription and buy checks in getActionButtonCode.
     */
    private BroadcastReceiver removeBooksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<StoredBook> bookList = intent.getParcelableArrayListExtra("books");
            boolean contains = 5 == book.getStatus()
                    || 2 == book.getStatus();
            if (bookList.contains(book) && contains) {
                book.setStatus(0);
                initButtons();
            }
        }
    };

    /**
     * Active only while the activity is resumed; status 8 turns into SUBSCRIPTION_EXPIRED in
     * getActionButtonCode unless the free, partner or subscription check matches first.
     */
    private BroadcastReceiver subscriptionExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a subscription copy (status 7) expires.
            if (7 == book.getStatus()) {
                book.setStatus(8);
                initButtons();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that anonymous listeners and the restore task can reach the activity as a
        // Context.
        context = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            preferPartnerBook = extras.getBoolean(EXTRA_KEY_PREFER_PARTNER_BOOK, false);
        }
        // E-ink devices get their own layout; both layouts must provide every view id looked up
        // below.
        if (Utils.isEinkDevice()) {
            setContentView(R.layout.eink_book_card);
        } else {
            setContentView(R.layout.book_card);
        }
        // The same receiver object is registered for four separate filters, and the single
        // unregister call in onDestroy removes all four.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(repaintButtonBroadcastReceiver,
                        new IntentFilter("book_download"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(repaintButtonBroadcastReceiver,
                        new IntentFilter("book_update_card"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(repaintButtonBroadcastReceiver,
                        new IntentFilter("book_download_fail"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(repaintButtonBroadcastReceiver,
                        new IntentFilter("ru.calvovel.android.flybook.NO_MONEY"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(bookDeleteReceiver,
                        new IntentFilter("ru.calvovel.android.flybook.DELETE_BOOK"));
        showReviewBut = (Button) findViewById(R.id.show_review_button);
        showReviewBut.setText(getString(R.string.reviews));
        // The launching intent must carry the book parcel; everything below reads it without a
        // null check.
        book = getIntent().getParcelableExtra("book");
        // A separate LinkedList, so later changes to the book's own list do not alter this
        // snapshot.
        oldMedia = new LinkedList<StoredBookMedia>(book.getBookMedia());
        bookActionButton = (Button) findViewById(R.id.book_action_full_but);
        previewButton = (Button) findViewById(R.id.preview_book_but);
        coverImageView = (ImageView) findViewById(R.id.book_cover_full_img);
        coverImageProgress = findViewById(R.id.book_cover_progress);
        // The big cover is preferred and the regular cover is the fallback; when both are empty no
        // image is requested and the progress view keeps its layout state.
        String coverUrl = book.getBigCoverUrl();
        if(TextUtils.isEmpty(coverUrl)) {
            coverUrl = book.getCoverUrl();
        }
        if (!TextUtils.isEmpty(coverUrl)) {
            if(!coverUrl.startsWith("http")) {
                coverUrl = "file://" + coverUrl;
            }
            // The progress view is shown on start and hidden on each of the three endings, so a
            // failed or cancelled load does not leave it spinning.
            ImageLoader.getInstance().displayImage(coverUrl, coverImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    coverImageProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    coverImageProgress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    coverImageProgress.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    coverImageProgress.setVisibility(View.GONE);
                }
            });
        }

        ((TextView) findViewById(R.id.book_title_full_txt)).setText(book.getTitle());

        // A null annotation leaves the text view as the layout defines it; otherwise leading and
        // trailing whitespace is trimmed.
        String annotation = book.getAnnotation();
        if (annotation != null) {
            ((TextView) findViewById(R.id.book_annotation_full_txt)).setText(annotation.trim());
        }

        ((TextView) findViewById(R.id.book_pages_total))
                .setText(LangCase.createLocaleCase().
                        getBookPageNumberString(this,
                                book.getTextSize(),
                                book.getImageNumber(),
                                book.getType() == StoredBook.TYPE_PDF));

        // Authors and series are filled once here; later broadcasts only touch the buttons.
        initAuthors();
        initSequences();

        // An empty publisher string hides the publisher view instead of showing the bare label.
        if (book.getPublisherInfo().length() > 0) {
            ((TextView) findViewById(R.id.book_publisher)).
                    setText(getString(R.string.book_card_publisher) + " " + book.getPublisherInfo());
        } else {
            findViewById(R.id.book_publisher).setVisibility(View.GONE);
        }

        // The star row is built once; the rating is not refreshed when the book field is later
        // replaced.
        fillRatingLayout();
        // User books skip the review request, so their review button keeps the plain label set
        // above.
        if (book.getStatus() != StoredBook.STATUS_USER_BOOK) {
            new LoadReviewAsyncTask().execute(book.getHubId());
        }
        // The supervisor is only used by the BUY click listener, and buttons are first set up in
        // onResume, which runs after onCreate.
        buySupervisor = new BuySupervisor(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // An optional title extra overrides the activity title on every resume.
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }
        // A book at status 1 or 0 that Utils reports as bought is swapped for its stored copy at
        // status 5; when no such copy exists the current book is kept.
        if ((1 == book.getStatus() || book.getStatus() == 0)
                && Utils.isBoughtBook(this, book)) {
            StoredBook boughtBook = DbUtils.getBook(book.getHubId(), 5);

            if (boughtBook != null) {
                book = boughtBook;
            }
        }
        // Runs on every resume, so the buttons catch up with changes made while the three
        // pause-scoped receivers were unregistered.
        initButtons();
        // Each of these registrations is paired with an unregister in onPause, which keeps them
        // from stacking up across resumes.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(updateBooksReceiver,
                        new IntentFilter("update_user_books"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(removeBooksReceiver,
                        new IntentFilter("remove_user_books"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(subscriptionExpiredReceiver,
                        new IntentFilter("subscription_expired"));

    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(updateBooksReceiver);
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(removeBooksReceiver);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(subscriptionExpiredReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics tracker sees this screen's visible
        // span.
        EasyTracker.getInstance().activityStart(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the two receivers registered in onCreate; the pause-scoped ones are already gone
        // by the time this runs.
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(repaintButtonBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(bookDeleteReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the card; every item reports as handled because the method always
        // returns true.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }


    @SuppressWarnings("ConstantConditions")
    private void initAuthors() {
        // Builds one button per author and a comma-joined name string, for example "A, B" for two
        // authors; which of the two is shown depends on the tablet check at the end.
        List<StoredAuthor> authorList = book.getAuthorList();
        String bookAuthors = "";
        Button goToAuthButton;
        ViewGroup authorGroupLayout = (ViewGroup) findViewById(R.id.author_group);
        LayoutInflater buttonAuthorInflater;
        // Insertion index, so the buttons appear in list order ahead of any child the layout
        // already holds.
        int authorNumForInsertLayout = 0;
        for (final StoredAuthor author : authorList) {
            if (bookAuthors.length() == 0) {
                bookAuthors = author.getFullName();
            } else {
                bookAuthors += ", " + author.getFullName();
            }
            buttonAuthorInflater = LayoutInflater.from(BookActivity.this);
            View tempView = buttonAuthorInflater.inflate(R.layout.button_author, authorGroupLayout, false);
            goToAuthButton = ((Button) tempView.findViewById(R.id.book_card_author_button));
            authorGroupLayout.addView(goToAuthButton, authorNumForInsertLayout);
            goToAuthButton.setText(author.getFullName());
            // External authors get a button that cannot be clicked.
            if (author.isExternal()) {
                goToAuthButton.setEnabled(false);
            }
            goToAuthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or empty author id makes the click do nothing instead of opening an
                    // empty author page.
                    if (author.getAuthorId() == null || author.getAuthorId().equals("")) {
                        return;
                    }
                    Intent intent = new Intent(BookActivity.this, AuthorActivity.class);
                    intent.putExtra("author_id", author.getAuthorId());
                    intent.putExtra("title", author.getFullName());
                    BookActivity.this.startActivity(intent);
                }
            });
            authorNumForInsertLayout++;
        }

        // Big tablets hide the whole author block when there are no authors; other devices hide
        // only the joined-name text view or fill it.
        if (Utils.isBigTablet(this)) {
            if (authorList.isEmpty()) {
                findViewById(R.id.book_author_layout).setVisibility(View.GONE);
            }
        } else {
            TextView bookAuthorsTextView = (TextView) findViewById(R.id.book_authors);
            if (authorList.isEmpty()) {
                bookAuthorsTextView.setVisibility(View.GONE);
            } else {
                bookAuthorsTextView.setText(bookAuthors);
            }
        }
    }

    private void initSequences() {
        Button sequenceBut = (Button) findViewById(R.id.find_by_sequence_but);
        // A null or empty series hides the series controls; otherwise the button opens a list of
        // books in that series.
        if (book.getSequence() != null && book.getSequence().length() > 0) {

            String seqText = book.getSequence();
            // Outside big tablets the button text gets the series label in front, for example
            // label plus " " plus the series name.
            if (!Utils.isBigTablet(BookActivity.this)) {
                seqText = getString(R.string.sequence) + " " + seqText;
            }
            sequenceBut.setText(seqText);
            sequenceBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BookActivity.this, BookListActivity.class);
                    // The cast selects the Parcelable overload of putExtra for the enum value.
                    intent.putExtra("ru.calvovel.android.flybook.book_page_code",
                            (Parcelable) BookListType.SEARCH_SEQUENCE_BOOKS);
                    intent.putExtra("sequence", book.getSequence());
                    // The first author's id goes along when the book has any author, which narrows
                    // the series search to that author.
                    if (book.getAuthorList().size() > 0) {
                        intent.putExtra("author_id",
                                book.getAuthorList().get(0).getAuthorId());
                    }
                    intent.putExtra("title", book.getSequence());
                    BookActivity.this.startActivity(intent);
                }
            });
        } else {
            if (Utils.isBigTablet(this)) {
                findViewById(R.id.series_layout).setVisibility(View.GONE);
            } else {
                sequenceBut.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One enum serves both buttons: PREVIEW and DOWNLOAD_PREVIEW come only from
     * getPreviewButtonCode, all others from getActionButtonCode.
     */
    private enum ButtonAction {
        BUY, READ, SAVE, RESTORE, DOWNLOAD, PREVIEW, DOWNLOAD_PREVIEW,
        FREE_BOOK, PARTNER_BOOK, SUBSCRIPTION_BOOK, SUBSCRIPTION_EXPIRED
    }

    /**
     * Repaints the buttons for the current book state; it can run many times over the card's life,
     * so each case sets the label, enabled state and listener itself.
     */
    private void initButtons() {
        ButtonAction actionButtonCode = getActionButtonCode();
        // Re-enabled first because a previous repaint or click may have left the button disabled
        // while loading.
        bookActionButton.setEnabled(true);
        switch (actionButtonCode) {
            case BUY:
                bookActionButton.setText(Utils.makeButtonPrice(this, book.getPrice()));
                bookActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buySupervisor.makeBuy(book);
                    }
                });
                // The preview button is only set up when the book has a trial; otherwise its
                // visibility is left as it was.
                if (book.isHasTrial()) {
                    initPreviewButton(getPreviewButtonCode());
                }
                // The download badge is hidden here and in READ and shown in SAVE and RESTORE.
                findViewById(R.id.book_download_badge).setVisibility(View.GONE);
                break;
            case READ:
                previewButton.setVisibility(View.GONE);
                bookActionButton.setText(R.string.read);
                bookActionButton.setOnClickListener(readOnClickListener);
                coverImageView.setOnClickListener(readOnClickListener);
                findViewById(R.id.book_download_badge).setVisibility(View.GONE);
                // A status 7 book also shows the subscription end date under the button.
                if (7 == book.getStatus()) {
                    setSubscriptionMessage();
                }
                break;
            case SAVE:
                previewButton.setVisibility(View.GONE);
                bookActionButton.setText(R.string.read);
                bookActionButton.setEnabled(true);
                bookActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An unauthenticated click does nothing; an authenticated click switches
                        // to a disabled loading label until a download broadcast triggers the next
                        // repaint.
                        if (AccountHelper.getInstance(BookActivity.this).isAuthenticated()) {
                            bookActionButton.setText(R.string.loading_short);
                            bookActionButton.setEnabled(false);
                            BookDownloadManager.getInstance().downloadBook(book, BookActivity.this);
                        }
                    }
                });
                findViewById(R.id.book_download_badge).setVisibility(View.VISIBLE);
                break;
            case RESTORE:
                previewButton.setVisibility(View.GONE);
                bookActionButton.setText(R.string.read);
                bookActionButton.setEnabled(true);
                bookActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AccountHelper.getInstance(BookActivity.this).isAuthenticated()) {
                            bookActionButton.setText(R.string.loading_short);
                            bookActionButton.setEnabled(false);
                            // Restores the book through a background task instead of the download
                            // manager; the button stays disabled until the next repaint.
                            new RestoreBookAsync(context, book, true).execute();
                        }
                    }
                });
                findViewById(R.id.book_download_badge).setVisibility(View.VISIBLE);
                break;
            // The book is already in the download queue, so the main button just shows a disabled
            // loading label and no click listener is set here.
            case DOWNLOAD:
                bookActionButton.setText(R.string.loading_short);
                bookActionButton.setEnabled(false);
                if (book.isHasTrial()) {
                    initPreviewButton(getPreviewButtonCode());
                }
                break;
            case FREE_BOOK:
                bookActionButton.setText(getString(R.string.book_free));
                bookActionButton.setOnClickListener(freeBookOnClickListener);
                if (book.isHasTrial()) {
                    initPreviewButton(getPreviewButtonCode());
                }
                break;
            // Partner books are fetched through PartnerHelper rather than the download manager and
            // need no sign-in check here.
            case PARTNER_BOOK:
                bookActionButton.setText(getString(R.string.book_free));
                bookActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        PartnerHelper.downloadBook(BookActivity.this, book);
                    }
                });
                if (book.isHasTrial()) {
                    initPreviewButton(getPreviewButtonCode());
                }
                break;
            // Both the button and the cover start the download directly, with no authentication
            // check, and the subscription end date is shown.
            case SUBSCRIPTION_BOOK:
                previewButton.setVisibility(View.GONE);
                bookActionButton.setText(R.string.read);
                View.OnClickListener subscriptionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        BookDownloadManager.getInstance().downloadBook(book, context);
                    }
                };
                bookActionButton.setOnClickListener(subscriptionListener);
                coverImageView.setOnClickListener(subscriptionListener);
                setSubscriptionMessage();
                break;
            // Both buttons are hidden and only the expiry message is shown, tinted with the
            // expired-title colour.
            case SUBSCRIPTION_EXPIRED:
                previewButton.setVisibility(View.GONE);
                bookActionButton.setVisibility(View.GONE);
                TextView subscriptionView = (TextView) findViewById(R.id.book_subscription);
                subscriptionView.setVisibility(View.VISIBLE);
                subscriptionView.setTextColor(getResources().getColor(R.color.minicard_expired_title_color));
                subscriptionView.setText(R.string.book_subscription_expired);
            default:
                break;
        }
    }

    /**
     * Shows the subscription end, formatted as day, month and two-digit year joined by dots,
     * inside the message resource; Html.fromHtml renders any markup in that resource. Without a
     * stored subscription nothing is shown.
     */
    private void setSubscriptionMessage() {
        UserSubscription subscription = PrefUtils.getSubscription(BookActivity.this);
        if (subscription != null) {
            TextView subscriptionView = (TextView) findViewById(R.id.book_subscription);
            subscriptionView.setVisibility(View.VISIBLE);
            final long subscriptionTime = subscription.getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
            final String message = String.format(getString(R.string.book_subscription_message), dateFormat.format(new Date(subscriptionTime)));
            subscriptionView.setText(Html.fromHtml(message));
        }
    }

    // Chooses the main button action from the download queue and the stored book status code
    private ButtonAction getActionButtonCode() {
        // The download queue is checked before any status, so a queued book shows loading even if
        // its status alone would map to SAVE or RESTORE; after that the first matching branch
        // wins.
        if (AccountHelper.getInstance(this).getDownloadingBooks().contains(book)) {
            return ButtonAction.DOWNLOAD;
        } else if (book.getStatus() == 6
                || book.getStatus() == 2
                || 7 == book.getStatus()) {
            return ButtonAction.READ;
        } else if (book.getStatus() == 5) {
            return ButtonAction.SAVE;
        } else if (9 == book.getStatus()) {
            return ButtonAction.RESTORE;
        } else if (Utils.isFreeBook(book, preferPartnerBook)) {
            return ButtonAction.FREE_BOOK;
        } else if (Utils.isPartnerBook(book)) {
            return ButtonAction.PARTNER_BOOK;
        } else if (Utils.isSubscriptionBook(this, book)) {
            return ButtonAction.SUBSCRIPTION_BOOK;
        } else if(8 == book.getStatus()) {
            return ButtonAction.SUBSCRIPTION_EXPIRED;
        } else {
            return ButtonAction.BUY;
        }
    }

    /**
     * Makes the preview button visible and sets it either to an active preview action or to a
     * disabled loading label.
     */
    private void initPreviewButton(ButtonAction previewButtonCode) {
        previewButton.setVisibility(View.VISIBLE);
        switch (previewButtonCode) {
            case PREVIEW:
                previewButton.setEnabled(true);
                previewButton.setText(R.string.preview);
                previewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsHelper.getInstance(BookActivity.this).sendButtonClick("ReadPreview");
                        // A preview already stored locally opens its copy with status 1; otherwise
                        // a trial download starts and the button stays disabled until the next
                        // repaint.
                        if (DbUtils.havePreview(book.getHubId())) {
                            MyBooksListFragment.startBookViewActivity(context,
                                    DbUtils.getBook(book.getHubId(), 1));
                        } else {
                            BookDownloadManager.getInstance().downloadTrialBook(book, BookActivity.this);
                            previewButton.setText(R.string.loading_short);
                            previewButton.setEnabled(false);
                        }
                    }
                });
                break;
            case DOWNLOAD_PREVIEW:
                previewButton.setText(R.string.loading_short);
                previewButton.setEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * Downloads a free book, first getting an account if needed: the same listener runs the
     * download once an account exists. The listener is offered to the shared-user login, and when
     * that reports false, to an automatic account creation task.
     */
    private View.OnClickListener freeBookOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AccountHelper.getInstance(BookActivity.this).isAuthenticated()) {
                BookDownloadManager.getInstance().downloadBook(book, BookActivity.this);
                AnalyticsHelper.getInstance(BookActivity.this).sendButtonClick("DownloadFreeBook");
            } else {
                CreateAutoUserAsync.OnCreateAutoUserFinishedListener listener =
                        new CreateAutoUserAsync.OnCreateAutoUserFinishedListener() {
                            @Override
                            public void onCreateAutoUserFinished() {
                                BookDownloadManager.getInstance().downloadBook(book, BookActivity.this);
                                AnalyticsHelper.getInstance(BookActivity.this).sendButtonClick("DownloadFreeBook");
                            }
                        };
                boolean isLoggedIn = AccountHelper.loginAsSharedUser(context, listener);
                if (!isLoggedIn) {
                    new CreateAutoUserAsync(BookActivity.this, listener).execute();
                }
            }
        }
    };

    /**
     * The preview counts as loading while the book sits in the account's preview download queue.
     */
    private ButtonAction getPreviewButtonCode() {
        if (AccountHelper.getInstance(this).getDownloadingPreview().contains(book)) {
            return ButtonAction.DOWNLOAD_PREVIEW;
        } else {
            return ButtonAction.PREVIEW;
        }
    }

    /**
     * Fills five star slots, lighting the first round(rating / 2) of them; for example, a rating
     * of 7 gives 3.5, which rounds to 4 lit stars and 1 unlit.
     */
    private void fillRatingLayout() {
        long rating = Math.round(book.getRating() / 2d);
        LinearLayout bookRatingLayout = (LinearLayout) findViewById(R.id.book_rating_layout);

        // Each pass adds one star at index i, so the lit stars come first and any existing
        // children end up after the five stars.
        for (int i = 0; i < 5; i++) {
            ImageView imageView = new ImageView(this);
            if (rating > i) {
                if (Utils.isEinkDevice()) {
                    imageView.setImageResource(R.drawable.eink_rating_star_on);
                } else {
                    imageView.setImageResource(R.drawable.rating_star_on);
                }
                bookRatingLayout.addView(imageView, i);
            } else {
                if (Utils.isEinkDevice()) {
                    imageView.setImageResource(R.drawable.eink_rating_star_off);
                } else {
                    imageView.setImageResource(R.drawable.rating_star_off);
                }
                bookRatingLayout.addView(imageView, i);
            }
        }
    }

    /**
     * Offers the result to each payment handler in turn; the first one that returns true consumes
     * it, and only an unclaimed result reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogDog.logDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        boolean result;
        result = IabHelper.getInstance(this).handleActivityResult(requestCode, resultCode, data);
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
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads the book's reviews off the main thread; the list and the count drive the review
     * button's label and click.
     */
    private class LoadReviewAsyncTask extends AsyncTask<Long, Void, List<Review>> {
        String errorMessage;

        @Override
        protected List<Review> doInBackground(Long... hubIds) {
            List<Review> reviewListForBook = null;
            try {
                // Only the first hub id passed to execute is used.
                reviewListForBook = CatalitClient.getInstance().getReviewListForBook(BookActivity.this, hubIds[0]);
            } catch (LitresConnectionException e) {
                e.printStackTrace();
                errorMessage = getString(R.string.cant_load_reviews) + ": " + e.getMessage();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // error toast shows and the null list is never read.
                this.cancel(false);
            }
            return reviewListForBook;
        }

        @Override
        protected void onPostExecute(final List<Review> reviews) {
            // The count is appended to the label, for example " (3) " after the reviews text for
            // three reviews.
            int reviewCount = reviews.size();
            showReviewBut.setText(getString(R.string.reviews) + " (" + reviewCount + ") ");
            // The button is enabled for a signed-in user even with no reviews, while guests need
            // at least one review; otherwise it keeps its layout state.
            if (AccountHelper.getInstance(BookActivity.this).isAuthenticated() || reviewCount > 0) {
                showReviewBut.setEnabled(true);
                showReviewBut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(BookActivity.this, ReviewListActivity.class);
                        intent.putExtra("book_hub_id_code", book.getHubId());
                        intent.putExtra("title", book.getTitle());
                        // The list is copied into an ArrayList because the intent extra method
                        // accepts only that type.
                        intent.putParcelableArrayListExtra("reviews", new ArrayList<Review>(reviews));
                        BookActivity.this.startActivity(intent);
                        AnalyticsHelper.getInstance(BookActivity.this).sendButtonClick("ReviewList");
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            // Shows the message stored in doInBackground, which holds the review-load error text
            // and the connection error detail.
            Toast.makeText(BookActivity.this, errorMessage, Toast.LENGTH_LONG).show();
        }

    }
}
