/*
 * Shared steps for the parents' area tests, using one strict AppHost per test instance. adult()
 * gets past the secret-menu multiplication check by reading its two operands from
 * AuthenticationUtil through reflection. The remaining helpers check the screen dump or the front
 * activity, switch the shadow network on or off, drop the REST session cookies, or post form data
 * straight to the local server API.
 */
package jp.jalsanor.jobs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import jp.jalsanor.misc.AuthenticationUtil;
import jp.jalsanor.model.not_persistent.Credential;
import jp.jalsanor.support.AppHost;
import jp.jalsanor.support.AppTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the tests of the parents' area (account, subscription, gift codes). */
abstract class ParentsTestBase extends AppTest {
    static final String FB_UID = "100000000000001";

    final AppHost h = new AppHost().strict();

    void adult() throws Exception {
        h.launch();
        h.back();
        h.menu("action_secret_menu");
        // The operands are read at run time, so the typed answer is the product of whatever the
        // two static fields hold; for example, 3 and 4 type "12".
        h.type("×", String.valueOf(operand("sLhsForCalc") * operand("sRhsForCalc")));
        h.dialog("OK");
    }

    /**
     * Works on private fields too, and passing a null receiver is fine because the field is
     * static. A wrong name throws NoSuchFieldException.
     */
    static int operand(String name) throws Exception {
        Field f = AuthenticationUtil.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    static String uuid() {
        return Credential.getCredentialString();
    }

    String sees(String text) {
        String shown = h.show();
        // The whole dump is used as the failure message, so a failed check shows what was on
        // screen. The dump is returned so callers can make more checks on it.
        assertTrue(shown, shown.contains(text));
        return shown;
    }

    void front(Class<?> cls) {
        // Compares the exact class, so a subclass of cls fails.
        assertEquals(cls, h.front().getClass());
    }

    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // true installs a connected Wi-Fi NetworkInfo. false sets no active network, which the
        // shadow reports as offline.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static void loseSession() throws Exception {
        // Clearing RESTClient's static cookie store drops the session cookies, so the next request
        // is sent without them.
        Field f = Class.forName("jp.jalsanor.api.RESTClient").getDeclaredField("sCookieStore");
        f.setAccessible(true);
        ((com.loopj.android.http.PersistentCookieStore) f.get(null)).clear();
    }

    static String post(String endpoint, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        // Status 400 and above is read from the error stream, because
        // HttpURLConnection.getInputStream throws for those codes.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // With the \A delimiter, next() returns the whole body as one token.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
