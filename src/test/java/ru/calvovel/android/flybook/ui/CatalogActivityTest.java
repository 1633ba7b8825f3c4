/*
 * Starts the catalog screen through Screens and checks which account ends up signed in and what
 * the store shows. On the first start the site is set to 1, the device's automatic user is signed
 * in, and a four-tab pager appears whose popular tab lists ten books. The other tests first put a
 * user on the server, and either in the app's database or in the credentials shared on the card.
 * They then start the catalog and compare the session login with the stored user's login.
 */
package ru.calvovel.android.flybook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import ru.calvovel.android.catalit.client.CatalitClient;
import ru.calvovel.android.flybook.AccountHelper;
import ru.calvovel.android.flybook.HostedTest;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredUser;
import ru.calvovel.android.flybook.ui.utils.DbUtils;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class CatalogActivityTest extends HostedTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives the login of the user AccountHelper holds for this session; the tests compare it with
     * the database user so both are checked to agree.
     */
    private String sessionLogin() {
        return AccountHelper.getInstance(context).getSessionUser().getLogin();
    }

    /** Job 1: the first start sets the site up, signs an auto user in and shows the four catalog tabs. */
    @Test
    public void firstStartSignsInAutoUserAndShowsTabs() {
        CatalogActivity activity = Screens.startCatalog();

        assertEquals(1, PrefUtils.getSite(context));
        String autoLogin = Utils.getAutoLogin(context).getLogin();
        // The session user and the stored user must both be the automatic login, so the sign-in
        // was also written to the database.
        assertEquals(autoLogin, sessionLogin());
        assertEquals(autoLogin, DbUtils.getUser().getLogin());

        CatalogFragment catalog = Screens.catalog(activity);
        ViewPager pager = (ViewPager) catalog.getView().findViewById(R.id.genre_book_list_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.popular_books), pager.getAdapter().getPageTitle(0));
        assertEquals(activity.getString(R.string.new_books), pager.getAdapter().getPageTitle(1));
        assertEquals(activity.getString(R.string.interesting_books), pager.getAdapter().getPageTitle(2));
        assertEquals(activity.getString(R.string.genres), pager.getAdapter().getPageTitle(3));
        // most popular first; free books are left out of the popular list
        List<String> popular = Screens.titles(Screens.list(Screens.tab(catalog.getChildFragmentManager(),
                R.id.genre_book_list_pager, 0)));
        assertEquals("The Lighthouse Keeper's Secret", popular.get(0));
        // Ten entries are expected once the free books are left out.
        assertEquals(10, popular.size());
        assertFalse(popular.contains("Moonlit Tales"));
    }

    /** The account saved on the card (.ajuste) signs in when the app has no user of its own. */
    @Test
    public void sharedAccountSignsIn() {
        // External storage is marked mounted first, since the shared account is kept on the card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // nanoTime makes the login unique, so it cannot clash with users other tests add to the
        // server.
        String login = "store-shared-" + System.nanoTime();
        // The server knows this account, but the app's database holds no user, so only the shared
        // credentials can lead the start to it.
        server().addUser(login, "pw-shared", "", 0);
        Utils.storeCredentials(login, "pw-shared");

        Screens.startCatalog();

        assertEquals(login, sessionLogin());
        assertEquals(login, DbUtils.getUser().getLogin());
    }

    /** A stored user signs in again, unless the card holds another account: that one wins. */
    @Test
    public void storedUserYieldsToOtherSharedAccount() throws Exception {
        String stored = "store-db-" + System.nanoTime();
        server().addUser(stored, "pw-db", "", 0);
        // The user is logged in directly through CatalitClient and written to the database, so the
        // catalog start finds a stored user instead of signing one in itself.
        DbUtils.updateUser(new StoredUser(CatalitClient.getInstance().login(context, stored, "pw-db", "")));

        Screens.startCatalog();
        assertEquals(stored, sessionLogin());

        // On the second start the card holds a different account, and the session must switch to
        // it even though a stored user already exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String shared = "store-card-" + System.nanoTime();
        server().addUser(shared, "pw-card", "", 0);
        Utils.storeCredentials(shared, "pw-card");

        Screens.startCatalog();
        assertEquals(shared, sessionLogin());
    }
}
