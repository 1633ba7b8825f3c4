/*
 * Walks the genre tree through the store UI. The Genres tab sits at position 3 on the main page
 * and lists the top genres. Clicking a parent turns the catalog into that genre's page, with three
 * tabs and its children on the last one. Clicking a leaf starts GenreBookListActivity, and the
 * test builds that started intent itself to read its popular tab. Other tests check that a
 * sub-genre page survives a genre reload and a recreate, that the partner collection and the free
 * genre list their own books, that the partner banner opens the collection, and that a cached
 * genre file is shown before the server's tree.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.LitresApp;
import ru.calvovel.android.flybook.R;

public class GenresTest extends HostedTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the Genres tab of a catalog page and returns its list. */
    private static AbsListView genresTab(CatalogFragment catalog, int position) {
        return (AbsListView) Screens.showTab(catalog, position).getView().findViewById(R.id.list_view_genres);
    }

    /**
     * Reads titles straight from the adapter, in its order; every item is cast to Genre.
     */
    private static List<String> genreTitles(AbsListView list) {
        Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Genre) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** Popular list of a genre screen started with the intent the app built. */
    private static List<String> genreScreenBooks(Intent intent) {
        // Robolectric only records the started intent, so the screen is built from it here and its
        // popular tab, at position 0, is read.
        GenreBookListActivity screen = Robolectric.buildActivity(GenreBookListActivity.class, intent).setup().get();
        settle();
        return Screens.titles(Screens.list(Screens.tab(Screens.catalog(screen).getChildFragmentManager(),
                R.id.genre_book_list_pager, 0)));
    }

    /** Job 2: Genres tab -> parent genre (books of its children, sub-genres) -> leaf genre screen; Back returns. */
    @Test
    public void drillDownFromGenresTab() {
        CatalogActivity activity = Screens.startCatalog();
        AbsListView genres = genresTab(Screens.catalog(activity), 3);
        // Five entries: the partner collection first, three top genres, and the free genre last,
        // whose title comes from resources.
        assertEquals(Arrays.asList("Partner shelf", "Fiction", "Non-fiction", "Children", activity.getString(R.string.free_genre)),
                genreTitles(genres));

        // Index 1 is Fiction. A parent genre opens inside the same activity, so this activity's
        // title and pager change rather than a new screen starting.
        Screens.click(genres, 1);
        Screens.frame();
        assertEquals("Fiction", activity.getSupportActionBar().getTitle());
        CatalogFragment fiction = Screens.catalog(activity);
        // A genre page has three tabs, one fewer than the main page's four, which puts Genres at
        // position 2.
        assertEquals(3, ((ViewPager) fiction.getView().findViewById(R.id.genre_book_list_pager)).getAdapter().getCount());
        // the tab indicator keeps the Genres tab (now the last one) selected
        AbsListView children = genresTab(fiction, 2);
        assertEquals(Arrays.asList("Detective", "Fantasy", "Adventure"), genreTitles(children));
        // The parent's popular tab lists the books of all its children together.
        assertEquals(Arrays.asList("The Lighthouse Keeper's Secret", "Ember Crown", "Fog over the Harbour",
                        "Island Without Maps", "The Last Ferry", "Roads of Ash"),
                Screens.titles(Screens.list(Screens.showTab(fiction, 0))));
        // Detective is a leaf, so the click starts a new screen instead of changing this one.
        Screens.click(children, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenreBookListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Detective", next.getStringExtra("title"));
        assertEquals(Arrays.asList("The Lighthouse Keeper's Secret", "Fog over the Harbour", "The Last Ferry"),
                genreScreenBooks(next));

        // Back leaves the Fiction page and brings back the main page, with the store title and
        // four tabs.
        activity.onBackPressed();
        Screens.frame();
        assertEquals(activity.getString(R.string.store), activity.getSupportActionBar().getTitle());
        assertEquals(4, ((ViewPager) Screens.catalog(activity).getView().findViewById(R.id.genre_book_list_pager))
                .getAdapter().getCount());
    }

    /** A sub-genre page keeps its genres when the tree is loaded again, and its place when the screen is recreated. */
    @Test
    public void subGenrePageKeepsGenresAndPlace() {
        // A controller is kept instead of Screens.startCatalog so the same activity can be
        // recreated later.
        ActivityController<CatalogActivity> controller = Robolectric.buildActivity(CatalogActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        Screens.click(genresTab(Screens.catalog(controller.get()), 3), 1);
        Screens.frame();
        // Reloading the genres while the Fiction page is open must not empty its list of children.
        LitresApp.loadGenres();
        settle();
        List<String> children = Arrays.asList("Detective", "Fantasy", "Adventure");
        assertEquals(children, genreTitles(genresTab(Screens.catalog(controller.get()), 2)));

        // After recreate, the title and children are checked on the new instance, and Back must
        // return to the main page instead of finishing.
        CatalogActivity activity = controller.recreate().get();
        Screens.frame();
        assertEquals("Fiction", activity.getSupportActionBar().getTitle());
        assertEquals(children, genreTitles(genresTab(Screens.catalog(activity), 2)));
        activity.onBackPressed();
        Screens.frame();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.store), activity.getSupportActionBar().getTitle());
    }

    /** The partner collection (first) and the synthetic free genre (last) list their own books. */
    @Test
    public void partnerCollectionAndFreeGenreListTheirBooks() {
        CatalogActivity activity = Screens.startCatalog();
        AbsListView genres = genresTab(Screens.catalog(activity), 3);

        // Index 0 is the partner collection; the last index is the free genre.
        Screens.click(genres, 0);
        assertEquals(Arrays.asList("Северные сказки", "Roads of Ash", "Small Numbers"),
                genreScreenBooks(shadowOf(activity).getNextStartedActivity()));

        Screens.click(genres, genres.getAdapter().getCount() - 1);
        assertEquals(Arrays.asList("The Clockwork Fox", "Moonlit Tales", "Stars for Beginners"),
                genreScreenBooks(shadowOf(activity).getNextStartedActivity()));
    }

    /** The partner banner shows on the main page tabs, opens the collection, and hides on the Genres tab. */
    @Test
    public void partnerBannerOpensCollection() {
        CatalogActivity activity = Screens.startCatalog();
        CatalogFragment catalog = Screens.catalog(activity);
        View banner = catalog.getView().findViewById(R.id.partner_banner);
        // The banner appears after a delay, so the main looper is advanced 50 ms at a time, for at
        // most 100 steps or 5 seconds, until it is visible.
        for (int i = 0; i < 100 && banner.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The banner opens the same collection, with the same three books, as the first row of the
        // Genres tab.
        banner.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("Partner shelf", next.getStringExtra("title"));
        assertEquals(Arrays.asList("Северные сказки", "Roads of Ash", "Small Numbers"), genreScreenBooks(next));

        // Showing the Genres tab is all that is needed to hide the banner; the returned list is
        // not used.
        genresTab(catalog, 3);
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** A cached tree is shown at once; the server's tree only replaces the cache file for the next load. */
    @Test
    public void cachedGenreTreeShownFirst() throws Exception {
        // The start settles before the cache file is written, and loadGenres is then called
        // directly.
        settle();
        File cache = new File(context.getFilesDir(), "genre_cache.xml");
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write("<catalit-genres><genre id=\"7\" title=\"Cached\" token=\"cached\"/></catalit-genres>"
                    .getBytes(StandardCharsets.UTF_8));
        }
        LitresApp.loadGenres();
        settle();

        // The cache holds one genre, yet the list has three entries with it at index 1, matching
        // the partner collection first and the free genre last as seen in the tab.
        List<Genre> shown = LitresApp.getGenres();
        assertEquals("Cached", shown.get(1).getTitle());
        assertEquals(3, shown.size());
        // The cache file now holds the server's tree, which mentions Fiction, while getGenres
        // still returned the cached one.
        assertTrue(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("Fiction"));
    }
}
