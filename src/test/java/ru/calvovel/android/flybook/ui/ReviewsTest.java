/*
 * Drives the review screens through Robolectric against the hosted test server. Each step builds
 * one activity and takes the next screen's intent from the previous activity's started-activity
 * queue. The tests then check views, toasts and the reviews the server holds. Helpers log a user
 * in on both the server and AccountHelper, fill and send the add-review dialog, and find a
 * review's text by its author's login. The write tests call login() before opening the list, so
 * the review goes out under a session.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.entities.Review;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;

/** Job 7: reading the reviews of a book, adding reviews to a book and to an author. */
public class ReviewsTest extends HostedTest {

    /**
     * The application context, used to resolve string resources so the expected texts follow the
     * resources rather than copies of them.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * setup() creates, starts and resumes the activity. settle() runs afterwards so work queued
     * during start-up has finished before the caller reads its views.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    /**
     * Takes the next intent the activity started, as Robolectric recorded it. The intent is
     * removed from the queue, so each navigation step reads it exactly once; the result is null
     * when nothing was started.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Registers the user on the server with password "pw", an empty third argument and a zero
     * balance. It then logs in through AccountHelper with the same credentials and settles, so the
     * session exists before the test opens a screen.
     */
    private void login(String name) {
        server().addUser(name, "pw", "", 0);
        AccountHelper.getInstance(ctx).login(ctx, name, "pw", "");
        settle();
    }

    /**
     * Opens the add-review dialog with the list's write button and takes it as the latest dialog
     * shown. It fills a fixed caption and the given text, presses send and settles. The form is
     * returned so callers can check whether it stayed open (rejected) or closed (sent).
     */
    private static Dialog writeReview(ReviewListActivity list, String text) {
        list.findViewById(R.id.write_review_butt).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.add_review_caption_edit)).setText("Caption");
        ((EditText) form.findViewById(R.id.add_review_text_edit)).setText(text);
        // Send is pressed only after both fields are filled, so the activity reads the final
        // caption and text.
        form.findViewById(R.id.add_review_but).performClick();
        settle();
        return form;
    }

    /**
     * Linear search that returns the text of the first review whose user login equals the given
     * one, or null if none does. login is the receiver of equals, so a review with a null login is
     * skipped without an exception.
     */
    private static String byLogin(List<Review> reviews, String login) {
        for (Review r : reviews) {
            if (login.equals(r.getUserLogin())) {
                return r.getText();
            }
        }
        return null;
    }

    @Test
    public void readsBookReviewsFromTheCard() {
        // The load screen gets only the hub id and starts the book card itself; next() picks up
        // that card intent.
        BookLoadActivity load = start(BookLoadActivity.class, new Intent().putExtra("book_hub_id_code", 100001L));
        BookActivity card = start(BookActivity.class, next(load));
        card.findViewById(R.id.show_review_button).performClick();
        ReviewListActivity list = start(ReviewListActivity.class, next(card));
        // No one is logged in during this test, and the write area is expected to be hidden.
        assertEquals(View.GONE, list.findViewById(R.id.write_review_layout).getVisibility());
        ListView rows = (ListView) list.findViewById(R.id.review_list);
        // The server holds two reviews for book 100001.
        assertEquals(2, rows.getAdapter().getCount());

        // Clicks the first row by position with no row view and id 0; this test expects the first
        // review to be the one captioned "Lovely".
        rows.performItemClick(null, 0, 0);
        ReviewFullActivity full = start(ReviewFullActivity.class, next(list));
        assertEquals("Lovely", ((TextView) full.findViewById(R.id.review_caption_text)).getText().toString());
        assertEquals(View.VISIBLE, full.findViewById(R.id.review_caption_text).getVisibility());
        assertEquals("A quiet mystery with a sad and honest ending.", ((TextView) full.findViewById(R.id.review_text)).getText().toString());
        // The signature is the review_from string, the author's login and the date in
        // day.month.year form, followed by a colon.
        assertEquals(ctx.getString(R.string.review_from) + " reader 05.03.2014:",
                ((TextView) full.findViewById(R.id.review_sign_text)).getText().toString());
    }

    /** A review as the add form makes it, with no date, passes through a parcel. */
    @Test
    public void reviewWithoutDateGoesThroughAParcel() {
        // setDataPosition(0) rewinds after writing; without it createFromParcel would start
        // reading past the written data.
        Parcel parcel = Parcel.obtain();
        new Review("Caption", "Kept me up all night.").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Review back = Review.CREATOR.createFromParcel(parcel);
        assertEquals("Kept me up all night.", back.getText());
        // A review with no date must come back with a null date.
        assertNull(back.getAddedDate());
    }

    @Test
    public void addsBookReviewWhenLoggedIn() throws Exception {
        login("critic-book");
        // An empty reviews list is passed in the intent, so the screen starts with its "no reviews
        // yet" view.
        ReviewListActivity list = start(ReviewListActivity.class, new Intent().putExtra("book_hub_id_code", 100004L)
                .putExtra("title", "Ember Crown").putParcelableArrayListExtra("reviews", new ArrayList<Review>()));
        assertEquals(View.VISIBLE, list.findViewById(R.id.reviews_no_yet).getVisibility());

        // Empty text is refused: a toast asks for text and the dialog is still showing.
        Dialog form = writeReview(list, "");
        assertEquals(ctx.getString(R.string.enter_comment_text), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());

        // The second attempt takes whatever dialog is latest after pressing write again, fills
        // real text and is expected to close with the "sent" toast.
        form = writeReview(list, "Kept me up all night.");
        assertEquals(ctx.getString(R.string.comment_sent), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isShowing());
        // Reads the book's reviews back from the server through CatalitClient to confirm the text
        // was stored under the logged-in login.
        assertEquals("Kept me up all night.", byLogin(CatalitClient.getInstance().getReviewListForBook(ctx, 100004L), "critic-book"));
    }

    /** An expired session is renewed with the stored credentials and the review still goes out. */
    @Test
    public void addsAuthorReviewAfterSessionExpired() throws Exception {
        login("critic-author");
        // Overwriting the sid in the session makes the next server call use an invalid session;
        // the test then expects a different sid afterwards.
        AccountHelper.getInstance(ctx).getSessionUser().setSid("expired");
        // The list is opened for author "a2" through the author_id extra instead of a book hub id.
        ReviewListActivity list = start(ReviewListActivity.class, new Intent().putExtra("author_id", "a2")
                .putExtra("title", "Mark Ellison").putParcelableArrayListExtra("reviews", new ArrayList<Review>()));

        writeReview(list, "Short and sharp.");
        assertEquals(ctx.getString(R.string.comment_sent), ShadowToast.getTextOfLatestToast());
        // A changed sid shows the session was renewed during the send.
        assertNotEquals("expired", AccountHelper.getInstance(ctx).getSessionUser().getSid());
        // The review is checked in the author's list, not in a book's list.
        assertEquals("Short and sharp.", byLogin(CatalitClient.getInstance().getReviewListForAuthor(ctx, "a2"), "critic-author"));
    }
}
