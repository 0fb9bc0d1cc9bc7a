package jp.jalsanor.support;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Timer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/**
 * Base of the jobs' tests: the server replacement runs in this JVM, and each test begins with a
 * fresh server and app state, as after a new install (the sandbox keeps class statics between tests).
 */
public abstract class AppTest {
    private static final String[][] STATICS = {
            {"jp.jalsanor.model.User", "sInstance", "sReadabilitySynchronizationTimer"},
            {"jp.jalsanor.model.ReadHistoryEntry", "sSendingTimer"},
            {"jp.jalsanor.api.BookshelfAPI", "sSynchronizationTimer"},
            {"jp.jalsanor.model.not_persistent.BookSearchCriteria", "sInstance"},
            {"jp.jalsanor.model.Book", "sFetchPagesMemo", "sCurrentCallback"},
            {"jp.jalsanor.app.child_dashboard.DashboardActivity", "sDashboardActivity", "sPreferredTutorialPageAfterLogout"},
            {"jp.jalsanor.api.ReAuthenticationHandler", "sFailedOnce"},
            {"jp.jalsanor.api.RESTClient", "sDefaultClient", "sDownloadClient", "sCookieStore"},
            {"com.facebook.Session", "sActiveSession"},
    };

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @After
    public void freshState() throws Exception {
        AppHost.closeAll();
        for (String[] c : STATICS) {
            for (int i = 1; i < c.length; i++) {
                Field f = Class.forName(c[0]).getDeclaredField(c[i]);
                f.setAccessible(true);
                Object v = f.get(null);
                if (v instanceof Timer) {
                    ((Timer) v).cancel();
                }
                if (v instanceof Collection) {
                    ((Collection<?>) v).clear();
                } else if (f.getType() == int.class) {
                    f.setInt(null, 0);
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(null, false);
                } else {
                    f.set(null, null);
                }
            }
        }
        // The credential file lives on external storage, which the sandbox keeps between tests.
        jp.jalsanor.model.not_persistent.Credential.removeCredentialFile();
        StubServer.stop();
        StubServer.start(18080);
    }
}
