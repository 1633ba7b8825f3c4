/*
 * Application subclass that records itself as a static context, configures the shared image loader
 * at startup and keeps a process-wide genre list. The genre list is filled by a background task in
 * two steps. First it reads a cached XML file from private storage and publishes that result. Then
 * it fetches a fresh tree from the network and overwrites the cache. Screens read the list through
 * getGenres and learn of updates or failures through local broadcasts. The static helpers
 * dereference instance, so they need the application object to exist first.
 */
package ru.calvovel.android.flybook;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.catalit.client.EntityBuilder;
import ru.calvovel.android.catalit.client.GenresResult;
import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.catalit.client.entities.Genre;
import ru.calvovel.android.catalit.client.exceptions.LitresConnectionException;
import ru.calvovel.android.flybook.client.entitys.RobotHost;
import ru.calvovel.android.flybook.partner.Partner;
import ru.calvovel.android.flybook.partner.PartnerHelper;
import ru.calvovel.android.flybook.ui.tools.LoadPartnersAsyncTask;
import ru.calvovel.android.flybook.ui.utils.AppRater;
import ru.calvovel.android.flybook.ui.utils.FileUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public final class LitresApp extends Application {

    /**
     * Shared string keys; names ending in ACTION are intent actions, and GENRES_UPDATE_ACTION and
     * GENRES_LOAD_ERROR_ACTION are sent through LocalBroadcastManager below.
     */
    public static final String MARKET_CURRENCY_RUB = "rub";
    public static final String MARKET_CURRENCY_USD = "usd";
    public static final String MARKET_CURRENCY_EUR = "eur";
    public static final String BOOK_COVER_ACTION = "ru.calvovel.android.flybook.book_cover_action";
    public static final String FILESYSTEM_CODE = "file_system";
    public static final String LOGOUT_ACTION = "ru.calvovel.android.flybook.logout";
    public static final String BOOK_PAGE_CODE = "ru.calvovel.android.flybook.book_page_code";
    public static final String BOOK_DELETE_ACTION = "ru.calvovel.android.flybook.DELETE_BOOK";
    public static final String BOOK_CARD_ACTION = "ru.calvovel.android.flybook.book_card";
    public static final String BOOK_COVER_CODE = "book_cover";
    public static final String GOT_FREE_BOOK_ACTION = "get_free_book";
    public static final String BOOK_BOUGHT_ACTION = "bought_book";
    public static final String MY_BOOKS_UPDATED_ACTION = "my_books_updated";
    public static final String AUTHOR_LOADED_ACTION = "author_loaded";
    public static final String AUTHOR_CODE = "author";
    public static final String AUTHOR_ID_CODE = "author_id";
    public static final String AUTHOR_REVIEWS_LOADED_ACTION = "author_reviews_loaded";
    public static final String AUTHOR_REVIEWS_CODE = "author_reviews";
    public static final String IS_SHOW_GENRE_BOOKS_CODE = "is_show_genre_books";
    public static final String BOOK_DOWNLOAD_ACTION = "book_download";
    public static final String BOOK_UPDATE_CARD_ACTION = "book_update_card";
    public static final String BOOK_DOWNLOAD_FAIL_ACTION = "book_download_fail";
    public static final String BOOK_CARD_LOAD_FAIL_CODE = "book_card_load_fail";
    public static final String BOOKS_NOT_FOUND_ACTION = "ru.calvovel.android.flybook.NO_FOUND";
    public static final String BOOK_BUY_NO_MONEY_ACTION = "ru.calvovel.android.flybook.NO_MONEY";
    public static final String SEQUENCE_LOADED_ACTION = "sequence_loaded";
    public static final String SEQUENCE_LOAD_ERROR_ACTION = "sequence_load_error";
    public static final String SUBSCRIPTION_EXPIRED_ACTION = "subscription_expired";
    public static final String BOOK_CODE = "book";
    public static final String BOOK_ID_CODE = "book_id";
    public static final String COLLECTION_CODE = "collection";
    public static final String BOOK_GENRE_CODE = "genre";
    public static final String BOOK_SEQUENCE_CODE = "sequence";
    public static final String BOOK_REVIEW_CODE = "reviews";
    public static final String GENRE_CHILD_CODE = "childs";
    public static final String MY_BOOKS_SORT_CODE = "my_books_sort";
    public static final String TABLE_OF_CONTENT_RESULT = "table_of_content";
    public static final String PAGE_CODE = "page_code";
    public static final String PAGE_TITLE = "title";
    public static final String PAGE_POSITION_CODE = "page_position";
    public static final String PARAGRAPH_COUNT_CODE = "paragraph_count";
    public static final String BOOK_MEDIA_CODE = "book_media";
    public static final String BOOK_MEDIA_ID_CODE = "book_media_id";
    public static final String SHOW_DELETE_HIGHLIGHT_ACTION = "ru.calvovel.android.flybook.SHOW_DELETE_HIGHLIGHT";
    public static final String HIGHLIGHT_CODE = "highlight";
    public static final String ORDER_ID_CODE = "order_id";
    public static final String KEYCODE_PAGE_UP_ACTION = "ru.calvovel.android.flybook.KEYCODE_PAGE_UP_ACTION";
    public static final String KEYCODE_PAGE_DOWN_ACTION = "ru.calvovel.android.flybook.KEYCODE_PAGE_DOWN_ACTION";
    public static final String BOOK_STATUS_CODE = "book_status";
    public static final String BOOK_HUB_ID_CODE = "book_hub_id_code";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String CARD_LAST_NUM_CODE = "card_last_num";
    public static final String AUTOLOGIN_CODE = "autologin";
    public static final String TABLE_OF_CONTENT_CODE = "content_table";
    public static final String TOC_CURRENT_ITEM = "toc_current_item";
    public static final String BOOKMARK_CODE = "bookmark";
    public static final String GENRES_UPDATE_ACTION = "ru.calvovel.android.flybook.GENRES_UPDATE";
    public static final String GENRES_LOAD_ERROR_ACTION = "ru.calvovel.android.flybook.GENRES_LOAD_ERROR";
    public static final boolean LOGGING_ENABLED = false;
    private static final String TAG = "LitresApp";
    private static final String GENRE_CACHE_FILE = "genre_cache.xml";

    /**
     * Live list returned by getGenres; it is swapped for a new list rather than cleared, so a
     * caller holding an old reference keeps the old contents.
     */
    private static List<Genre> genreList = new ArrayList<Genre>();
    private static LitresApp instance;
    /**
     * Latest genre load; guarded by the synchronized loadGenres and checked by isGenresLoading.
     */
    private static AsyncTask<Void, Void, Void> loadGenresAsyncTask;

    /**
     * The framework builds the application object before any component, so setting instance here
     * makes getContext usable for the whole process.
     */
    public LitresApp() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Default display options: a placeholder cover for empty URIs and failures, disc caching
        // only, and power-of-two subsampling to save memory.
        Crashlytics.start(this);
        // Configure image loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().
                        resetViewBeforeLoading(false).
                        showImageForEmptyUri(R.drawable.default_cover).
                        showImageOnFail(R.drawable.default_cover).
                        cacheInMemory(false).
                        cacheOnDisc(true).
                        imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build())
                .build();
        // The image loader must be initialised before any screen asks it to display an image,
        // which is why this runs in onCreate.
        ImageLoader.getInstance().init(config);

        LogDog.setDebugLog(LOGGING_ENABLED);

        RobotHost.updateHost();
        FileUtils.createNoMediaFile();

        if (Utils.isMegafonBuild()) {
            PrefUtils.setInstalledByMegafon(this, true);
        }

        new LoadPartnersAsyncTask(this).execute();

        // Starts filling the genre list at launch so it is usually ready before a screen calls
        // getGenres.
        loadGenres();

        AppRater.increment(this);
    }

    /**
     * Cancelling with false does not interrupt the running thread; the old task only stops
     * publishing once it next checks isCancelled, so at most one task updates genreList.
     */
    public synchronized static void loadGenres() {
        if (isGenresLoading())
            loadGenresAsyncTask.cancel(false);

        loadGenresAsyncTask = new LoadGenresAsyncTask();
        loadGenresAsyncTask.execute();
    }

    /**
     * True while a task exists and is PENDING or RUNNING; a cancelled task counts as loading until
     * its doInBackground returns.
     */
    public static boolean isGenresLoading() {
        return loadGenresAsyncTask != null &&
                AsyncTask.Status.FINISHED != loadGenresAsyncTask.getStatus();
    }

    /**
     * May return an empty list while loading; the lazy load starts only when nothing is loaded and
     * no task is active, so callers should wait for GENRES_UPDATE_ACTION.
     */
    public static List<Genre> getGenres() {
        if (genreList.isEmpty() && !isGenresLoading()) {
            loadGenres();
        }

        return genreList;
    }

    /**
     * Clears memory and the on-disk cache, so the next load must go to the network; a task already
     * running is not cancelled and may still publish its list.
     */
    public static void resetGenres() {
        genreList = new ArrayList<Genre>();

        final File fileDir = instance.getFilesDir();
        final File file = new File(fileDir, GENRE_CACHE_FILE);

        file.delete();
    }

    private static class LoadGenresAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Example: on a first launch no cache file exists, so readGenreCache returns empty, sent
         * stays false and the network result is published. On a later launch the cached tree is
         * published at once, and the network result only rewrites the file for the next launch.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                final String language = Utils.getSiteLanguage(LitresApp.getContext());
                ArrayList<Genre> genreList = readGenreCache();

                boolean sent = false;

                if (!genreList.isEmpty()) {
                    addApplicationGenres(genreList);

                    if (isCancelled())
                        return null;

                    // The list is extended before it is assigned, so readers never see it without
                    // the added entries.
                    LitresApp.genreList = genreList;
                    LocalBroadcastManager.getInstance(LitresApp.instance).sendBroadcast(new Intent(GENRES_UPDATE_ACTION));
                    sent = true;
                }

                // Runs even after a cache hit so the stored XML is refreshed.
                GenresResult genresResult = CatalitClient.getInstance().getGenresTree(instance, language);
                genreList = genresResult.genres;
                saveGenreCache(genresResult.xml);

                if (!sent && !genreList.isEmpty()) {
                    addApplicationGenres(genreList);

                    if (!isCancelled()) {
                        LitresApp.genreList = genreList;
                        LocalBroadcastManager.getInstance(LitresApp.instance).sendBroadcast(new Intent(GENRES_UPDATE_ACTION));
                    }
                }
            } catch (LitresConnectionException e) {
                // Also sent when the cached list was already published, so a failed refresh still
                // reports an error.
                if (!isCancelled())
                    LocalBroadcastManager.getInstance(LitresApp.instance).sendBroadcast(new Intent(GENRES_LOAD_ERROR_ACTION));
            }

            return null;
        }

        /**
         * Mutates the list in place: the free genre is appended and the partner collection is put
         * first, e.g. [A, B] becomes [Collection, A, B, Free].
         */
        private static void addApplicationGenres(ArrayList<Genre> genres) {
            final Genre freeGenre = new Genre(instance.getString(R.string.free_genre));
            genres.add(freeGenre);

            final Partner partner = PartnerHelper.getInstance().getPartner();
            if (partner.hasCollection()) {
                genres.add(0, partner.getCollection());
            }
        }
    }

    /**
     * Reads the whole cache file into one buffer sized from its length and builds the tree from
     * the parsed DOM.
     */
    private static ArrayList<Genre> readGenreCache() throws LitresConnectionException {
        BufferedInputStream bis = null;
        try {
            final File fileDir = instance.getFilesDir();
            final File file = new File(fileDir, GENRE_CACHE_FILE);

            bis = new BufferedInputStream(new FileInputStream(file));

            byte[] buffer = new byte[(int) file.length()];

            if (bis.read(buffer) != -1) {
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bais);

                return new EntityBuilder().buildGenresTree(dom);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            // Only a parser setup failure is rethrown, and doInBackground turns it into the
            // load-error broadcast.
            throw new LitresConnectionException(instance.getString(R.string.client_xml_exc), e);
        } catch (DOMException e) {
            e.printStackTrace();
        } finally {
            // Closing happens on every path, including the early return of the parsed list.
            try {
                if (bis != null)
                    bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new ArrayList<Genre>();
    }

    /**
     * An empty or null response is skipped, so the previous cache survives a bad fetch; otherwise
     * MODE_PRIVATE replaces the file.
     */
    private static void saveGenreCache(String xml) {
        if (!TextUtils.isEmpty(xml)) {
            BufferedOutputStream bos = null;
            try {
                bos = new BufferedOutputStream(instance.openFileOutput(GENRE_CACHE_FILE, Context.MODE_PRIVATE));
                // Bytes use the platform default charset; write errors are only logged, leaving
                // the in-memory list unaffected.
                bos.write(xml.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bos != null)
                        bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
