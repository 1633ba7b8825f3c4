/*
 * Drives the author screen under Robolectric. It starts AuthorActivity with an author id and
 * title, lets it settle, then checks the four pager tabs in order. The first two tabs are read
 * straight after setup. The series and About tabs are checked only after the pager is moved to
 * them and a frame is run, because their fragments are found by tab index through the support
 * fragment manager. The test ends by tapping the reviews button and reading the intent Robolectric
 * recorded, so the review list itself is never launched.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;

public class AuthorActivityTest extends HostedTest {

    /**
     * The application context from Robolectric is used only to build the launch intent.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Job 6: the author's popular and new books, series, and About with bio and reviews. */
    @Test
    public void authorTabsShowBooksSeriesAndAbout() {
        Intent intent = new Intent(context, AuthorActivity.class).putExtra("author_id", "a1").putExtra("title", "Anna Vetrova");
        // setup() takes the activity through create, start and resume, so the pager and its
        // adapter exist before settle() is called and the tabs are read.
        AuthorActivity activity = Robolectric.buildActivity(AuthorActivity.class, intent).setup().get();
        settle();
        assertEquals("Anna Vetrova", activity.getTitle());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.author_book_list_pager);
        assertEquals(Arrays.asList(activity.getString(R.string.popular_books), activity.getString(R.string.new_books),
                        activity.getString(R.string.sequences), activity.getString(R.string.about_author)),
                Arrays.asList(pager.getAdapter().getPageTitle(0), pager.getAdapter().getPageTitle(1),
                        pager.getAdapter().getPageTitle(2), pager.getAdapter().getPageTitle(3)));
        int pagerId = R.id.author_book_list_pager;
        // The popular and new tabs hold the same four books in different orders, so comparing
        // whole ordered lists checks each tab's sort as well as its contents.
        assertEquals(Arrays.asList("The Lighthouse Keeper's Secret", "Fog over the Harbour", "Island Without Maps", "The Last Ferry"),
                Screens.titles(Screens.list(Screens.tab(activity.getSupportFragmentManager(), pagerId, 0))));
        assertEquals(Arrays.asList("Island Without Maps", "The Last Ferry", "Fog over the Harbour", "The Lighthouse Keeper's Secret"),
                Screens.titles(Screens.list(Screens.tab(activity.getSupportFragmentManager(), pagerId, 1))));

        // The pager is moved and a frame is run before tab 2's fragment is looked up, so that the
        // fragment has a view to search for the series list.
        pager.setCurrentItem(2);
        Screens.frame();
        AbsListView series = (AbsListView) Screens.tab(activity.getSupportFragmentManager(), pagerId, 2)
                .getView().findViewById(R.id.sequence_list);
        assertEquals(2, series.getAdapter().getCount()); // books out of a series, and the series

        pager.setCurrentItem(3);
        Screens.frame();
        AuthorFragment about = (AuthorFragment) Screens.tab(activity.getSupportFragmentManager(), pagerId, 3);
        assertEquals("Anna Vetrova", ((TextView) about.getView().findViewById(R.id.author_card_title)).getText().toString());
        assertTrue(((TextView) about.getView().findViewById(R.id.author_card_bio)).getText().toString()
                .startsWith("Anna Vetrova writes quiet coastal mysteries")); // the bio's markup read, not shown
        Button reviews = (Button) about.getView().findViewById(R.id.show_review_button);
        // The count in brackets on the button must match the single review carried in the intent's
        // list, which is checked below.
        assertTrue(reviews.getText().toString().contains("(1)"));
        reviews.performClick();
        // getNextStartedActivity returns the intent the click recorded, and the author id and
        // review list travel as extras on it.
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("a1", list.getStringExtra("author_id"));
        assertEquals(1, list.getParcelableArrayListExtra("reviews").size());
    }
}
