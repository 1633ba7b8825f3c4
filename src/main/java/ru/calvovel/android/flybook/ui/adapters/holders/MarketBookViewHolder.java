/*
 * Sets up a store row for one book by showing exactly one action button. The branches are checked
 * in order: owned or archived, free, partner, subscription, and otherwise a priced buy button.
 * specificPageContent first hides all four buttons and the sequence views, then shows one button
 * and attaches its click action. Clicks hand off to the download manager, the reader, an archive
 * restore, a partner download or BuySupervisor. The sequence number appears only when the caller
 * asks for it.
 */
package ru.calvovel.android.flybook.ui.adapters.holders;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.partner.PartnerHelper;
import ru.calvovel.android.flybook.ui.MyBooksListFragment;
import ru.calvovel.android.flybook.ui.tools.BookDownloadManager;
import ru.calvovel.android.flybook.ui.tools.BuySupervisor;
import ru.calvovel.android.flybook.ui.tools.CreateAutoUserAsync;
import ru.calvovel.android.flybook.ui.tools.RestoreBookAsync;
import ru.calvovel.android.flybook.ui.utils.AnalyticsHelper;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class MarketBookViewHolder extends BookViewHolder {

    private static final String TAG = "MarketBookViewHolder";
    private Button freeButton;
    private BuySupervisor buySupervisor;
    private Button subscriptionButton;
    private boolean preferPartnerBook;

    public MarketBookViewHolder(View v, final Activity context, boolean preferPartnerBook) {
        super(v, context);
        freeButton = (Button) v.findViewById(R.id.book_free_button);
        subscriptionButton = (Button) v.findViewById(R.id.book_subscription_button);
        buySupervisor = new BuySupervisor(context);
        this.preferPartnerBook = preferPartnerBook;
    }

    @Override
    public void specificPageContent(final StoredBook book, boolean showSequenceNum) {
        // Everything is hidden first because rows are reused, so only the button chosen below
        // stays visible for this book.
        readButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        freeButton.setVisibility(View.GONE);
        subscriptionButton.setVisibility(View.GONE);

        sequenceLabel.setVisibility(View.GONE);
        sequenceNumber.setVisibility(View.GONE);

        // Archive membership gives the same read button as a bought book, and it is captured for
        // the click handler below.
        final boolean isArchiveBook = AccountHelper.getInstance(context).getArchiveBooks().contains(book);
        if (Utils.isBoughtBook(context, book) || isArchiveBook) {
            readButton.setVisibility(View.VISIBLE);
            final StoredBook realBook = getDbBook(book.getHubId());

            // The click action is set only when a local copy is found under one of the statuses
            // getDbBook tries; otherwise the reused row's old action is cleared.
            readButton.setOnClickListener(null);
            if (realBook != null) {
                readButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        realBook.setBookMediaList(DbUtils.getBookMediaList(realBook.getId()));
                        // A status-5 copy is downloaded only when the account is signed in, and
                        // statuses 2 and 7 open the reader. A copy found only under status 9, or
                        // status 5 while signed out, reaches the restore step only when the book
                        // is in the archive; otherwise the click does nothing.
                        if (5 == realBook.getStatus() && AccountHelper.getInstance(context).isAuthenticated()) {
                            BookDownloadManager.getInstance().downloadBook(realBook, context);
                        } else if (2 == realBook.getStatus() || 7 == realBook.getStatus()) {
                            MyBooksListFragment.startBookViewActivity(context, realBook);
                        } else if (isArchiveBook) {
                            new RestoreBookAsync(context, realBook, true).execute();
                        }
                    }
                });
            }
        } else if (Utils.isFreeBook(book, preferPartnerBook)) {
            freeButton.setVisibility(View.VISIBLE);
            freeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AccountHelper.getInstance(context).isAuthenticated()) {
                        BookDownloadManager.getInstance().downloadBook(book, context);
                        AnalyticsHelper.getInstance(context).sendButtonClick("DownloadFreeBook");
                    } else {
                        CreateAutoUserAsync.OnCreateAutoUserFinishedListener listener = new CreateAutoUserAsync.OnCreateAutoUserFinishedListener() {
                            @Override
                            public void onCreateAutoUserFinished() {
                                BookDownloadManager.getInstance().downloadBook(book, context);
                                AnalyticsHelper.getInstance(context).sendButtonClick("DownloadFreeBook");
                            }
                        };
                        // A shared-user login is tried first, and a new auto user is created only
                        // when that returns false. Both paths use the same listener, so the
                        // download and analytics event fire only after an account exists.
                        if (!AccountHelper.loginAsSharedUser(context, listener))
                            new CreateAutoUserAsync(context, listener).execute();
                    }
                }
            });
        } else if (Utils.isPartnerBook(book)) {
            freeButton.setVisibility(View.VISIBLE);
            freeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PartnerHelper.downloadBook(context, book);
                }
            });
        } else if (Utils.isSubscriptionBook(context, book)) {
            subscriptionButton.setVisibility(View.VISIBLE);
            subscriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookDownloadManager.getInstance().downloadBook(book, context);
                }
            });
        } else {
            buyButton.setVisibility(View.VISIBLE);
            // The price is formatted by Utils into the button label, which replaces any label left
            // from the book shown before.
            buyButton.setText(Utils.makeButtonPrice(context, book.getPrice()));
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buySupervisor.makeBuy(book);
                }
            });
        }

        // The sequence views stay hidden, as set above, unless the caller asks for them. The
        // number appears with a leading '#', for example 3 becomes "#3".
        if (showSequenceNum) {
            sequenceNumber.setVisibility(View.VISIBLE);
            sequenceNumber.setText('#' + String.valueOf(book.getSequenceNumber()));
            sequenceLabel.setVisibility(View.VISIBLE);
        }
    }

    // Looks the book up in the local database, trying the stored statuses in turn
    private StoredBook getDbBook(long hubId) {
        // The order of statuses matters: 2, then 5, 9 and 7. The first match wins, so a book
        // stored under two statuses resolves to the earlier one in this list.
        StoredBook result = DbUtils.getBook(hubId, 2);
        if (null == result) {
            result = DbUtils.getBook(hubId, 5);
        }
        if (null == result) {
            result = DbUtils.getBook(hubId, 9);
        }
        if (null == result) {
            result = DbUtils.getBook(hubId, 7);
        }
        return result;
    }
}
