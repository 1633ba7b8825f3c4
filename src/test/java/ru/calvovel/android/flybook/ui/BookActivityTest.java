/*
 * Checks the book card screen. BookActivity is opened with a StoredBook parcel, the way a list row
 * opens it, and the test asserts its fields, rating stars, action button, links and preview flow.
 * book() fetches a catalogue entry through CatalitClient and gives it a chosen status, and card()
 * builds and settles the activity around it, so every test combines the two. The status drives the
 * action button and the download badge, and logging in changes how a catalogue copy of an owned
 * book is shown. Clicks are checked through the intents Robolectric records, and only the preview
 * test goes on to build the reader.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class BookActivityTest extends HostedTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Loads the book with this hub id from the catalogue and sets its status. The status selects
     * the button and badge states the tests expect; for example, 2 gives Read with no badge and 9
     * gives Read with the badge.
     */
    static StoredBook book(Context context, long hub, int status) throws Exception {
        StoredBook book = new StoredBook(CatalitClient.getInstance().getBook(context, hub));
        book.setStatus(status);
        return book;
    }

    /** Opens the card as a list row does. */
    static BookActivity card(Context context, StoredBook book) {
        AccountHelper.getInstance(context); // made at the app's start, before any card
        // The book goes in as a Parcelable under the key book, and its title goes in as a separate
        // extra, as a list row sends them.
        Intent intent = new Intent(context, BookActivity.class).putExtra("book", book).putExtra("title", book.getTitle());
        BookActivity activity = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Reads the text of the view with this id as a String; the cast fails if the view is not a
     * TextView.
     */
    private static String text(BookActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Job 5: the card shows the book and leads to its author, series and reviews. */
    @Test
    public void cardShowsBookAndLinks() throws Exception {
        BookActivity activity = card(context, book(context, 100001, 0));

        assertEquals("The Lighthouse Keeper's Secret", text(activity, R.id.book_title_full_txt));
        assertTrue(text(activity, R.id.book_annotation_full_txt).contains("keeper vanishes"));
        assertTrue(text(activity, R.id.book_pages_total).length() > 0);
        assertEquals("Anna Vetrova", text(activity, R.id.book_authors));
        assertTrue(text(activity, R.id.find_by_sequence_but).endsWith("The Lighthouse Cases"));
        assertTrue(text(activity, R.id.book_publisher).contains("Harbour Press"));
        // The first five children of the rating layout are star images. A star counts as lit when
        // Robolectric's drawable shadow records that it was created from rating_star_on.
        ViewGroup stars = (ViewGroup) activity.findViewById(R.id.book_rating_layout);
        int on = 0;
        for (int i = 0; i < 5; i++) {
            if (shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.rating_star_on) {
                on++;
            }
        }
        assertEquals(3, on); // rating 5 of 10
        // The expected label is built with the app's own price formatter for 149, so the test does
        // not depend on how the currency text is written.
        assertEquals(Utils.makeButtonPrice(activity, 149).toString(), text(activity, R.id.book_action_full_but));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_book_but).getVisibility());

        ((ViewGroup) activity.findViewById(R.id.author_group)).getChildAt(0).performClick();
        // Tapping the first view in the author group records a start of AuthorActivity that
        // carries the book's author id.
        Intent author = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthorActivity.class.getName(), author.getComponent().getClassName());
        assertEquals("a1", author.getStringExtra("author_id"));

        Button reviews = (Button) activity.findViewById(R.id.show_review_button);
        assertTrue(reviews.getText().toString().contains("(2)"));
        reviews.performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getParcelableArrayListExtra("reviews").size());

        // a PDF's card counts its pages
        assertEquals("3 " + context.getString(R.string.pages), text(card(context, book(context, 100009, 0)), R.id.book_pages_total));
    }

    /** The main button follows the book's state. */
    @Test
    public void actionButtonByState() throws Exception {
        String read = context.getString(R.string.read);
        // Books 100006 and 100005, both at status 0, must show the free label instead of a price.
        assertEquals(context.getString(R.string.book_free), text(card(context, book(context, 100006, 0)), R.id.book_action_full_but));
        assertEquals(context.getString(R.string.book_free), text(card(context, book(context, 100005, 0)), R.id.book_action_full_but));

        // Status 2 and status 9 both give the Read button, and only status 9 shows the download
        // badge.
        BookActivity downloaded = card(context, book(context, 100004, 2));
        assertEquals(read, text(downloaded, R.id.book_action_full_but));
        assertEquals(View.GONE, downloaded.findViewById(R.id.book_download_badge).getVisibility());
        BookActivity archived = card(context, book(context, 100004, 9));
        assertEquals(read, text(archived, R.id.book_action_full_but));
        assertEquals(View.VISIBLE, archived.findViewById(R.id.book_download_badge).getVisibility());

        // a subscription expiry leaves an ordinary book's Buy button alone (issue 9 item 3)
        BookActivity plain = card(context, book(context, 100004, 0));
        // The broadcast is sent while the card is already shown, so the assertion checks the
        // button after the card has had the event.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("subscription_expired"));
        assertEquals(Utils.makeButtonPrice(context, 249).toString(), text(plain, R.id.book_action_full_but));

        // a catalogue copy of a bought book turns into its stored, not yet downloaded copy
        AccountHelper.getInstance(context).login(context, "reader", "secret1", "");
        settle();
        BookActivity bought = card(context, book(context, 100001, 0));
        assertEquals(read, text(bought, R.id.book_action_full_but));
        assertEquals(View.VISIBLE, bought.findViewById(R.id.book_download_badge).getVisibility());
    }

    /** The preview button downloads the trial and opens it, cover and all; later taps open the stored trial. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewDownloadsThenOpens() throws Exception {
        BookActivity activity = card(context, book(context, 100004, 0));
        Button preview = (Button) activity.findViewById(R.id.preview_book_but);
        // The first click finds no stored trial, so it downloads one. After settle() the trial is
        // stored, the button is enabled again with its preview label, and the reader has been
        // started.
        preview.performClick();
        settle();
        assertTrue(DbUtils.havePreview(100004L));
        assertEquals(context.getString(R.string.preview), preview.getText().toString());
        assertTrue(preview.isEnabled());
        assertEquals(BookViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The second click finds the stored trial and records another reader start. Building
        // BookViewActivity from that intent shows that the trial opens with the book's title.
        preview.performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), reader.getComponent().getClassName());
        BookViewActivity view = Robolectric.buildActivity(BookViewActivity.class, reader).setup().get();
        settle();
        assertEquals("Ember Crown", view.getTitle().toString());
    }
}
