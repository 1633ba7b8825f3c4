/*
 * Before each test the account singleton is created. After each test pending work is drained,
 * static instance fields are set to null and the helpers are reset, so no singleton carries state
 * into the next test. Subclasses call settle() after driving the UI.
 */
package ru.calvovel.android.flybook;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import ru.calvovel.android.flybook.billing.IabHelper;
import ru.calvovel.android.flybook.gcm.GCMHelper;
import ru.calvovel.android.flybook.partner.PartnerHelper;
import ru.calvovel.android.flybook.ui.tools.BookDownloadManager;

import storeserver.StoreServer;

/** Base of the tests that run the app against the store server replacement. */
@RunWith(HostedTestRunner.class)
public abstract class HostedTest {

    protected static StoreServer server() {
        return HostedTestRunner.server();
    }

    /** The app's singletons outlive a test in the sandbox: the next test starts as a fresh process would. */
    @After
    public void resetProcess() throws Exception {
        // Pending tasks are drained first, so none of them runs after its singleton has been
        // cleared.
        settle();
        clear(AccountHelper.class, "INSTANCE");
        clear(BookDownloadManager.class, "instance");
        clear(GCMHelper.class, "sInstance");
        clear(LocalBroadcastManager.class, "mInstance");
        PartnerHelper.release();
        IabHelper.resetTest();
    }

    private static boolean serialActive() {
        try {
            // Reads the serial executor's private mActive field by reflection; if the field is
            // missing, this throws instead of reporting idle.
            Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            active.setAccessible(true);
            return active.get(AsyncTask.SERIAL_EXECUTOR) != null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // A null target sets a static field; any reflection error fails the test.
        field.set(null, null);
    }

    /** The account singleton is made on the test thread first, as the app's start makes it on the main thread. */
    @Before
    public void makeAccount() {
        AccountHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs main-looper messages and waits for background tasks until both stay quiet. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // Five quiet passes in a row, about 50 ms, end the wait, and any busy pass resets the
        // count. The 3000-pass cap ends the wait even if work never stops.
        for (int i = 0; i < 3000 && quiet < 5; i++) {
            // Idling first lets posted results such as onPostExecute run; these may start new
            // tasks, which the check below then sees.
            shadowOf(Looper.getMainLooper()).idle();
            // a task handed to the pool but not started yet is the serial executor's active one
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialActive();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
