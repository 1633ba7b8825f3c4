/*
 * Runs tests under Robolectric with one shared store server started from stubs/server/data and a
 * generated key store. The constructor calls server(), so the server is started before any test of
 * the class runs. The server's host is then published as the flybook.host system property.
 * createClassLoaderConfig keeps the storeserver package and this runner out of Robolectric's
 * instrumenting class loader, so the static field holds one instance that both the runner and the
 * sandboxed tests see.
 */
package ru.calvovel.android.flybook;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;

import storeserver.StoreServer;

/**
 * The host's part under Robolectric: starts the store server replacement from stubs/ once per run and
 * points the app's host setting at it before the application is created. The server and this class
 * stay outside the sandbox, so tests reach the same server through {@link #server()}.
 */
public class HostedTestRunner extends RobolectricTestRunner {

    private static StoreServer server;

    public HostedTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    /**
     * Synchronized so concurrent runners never start a second server; the first call creates and
     * starts it, and later calls only return it.
     */
    public static synchronized StoreServer server() {
        if (server == null) {
            try {
                server = new StoreServer(new File("stubs/server/data"),
                        new File("target/generated-test-resources/server.p12"));
                server.start(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Set only on the first successful start, so later calls never change the property.
            System.setProperty("flybook.host", server.getHost());
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Without these exclusions each sandbox would load its own copy of this class and of
        // StoreServer, with a separate, null server field.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("storeserver")
                .doNotAcquireClass(HostedTestRunner.class.getName())
                .build();
    }
}
