package com.zenvora.market2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.zenvora.market2.model.User;
import com.zenvora.market2.model.UserBean;
import com.zenvora.market2.server.MarketServer;
import com.zenvora.market2.server.Store;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.SharedPreferencesHelper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Base of the tests that run the app's screens against the market server stand-in (JDK TLS, for its https hosts). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ServerTest {
    protected static MarketServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = MarketServer.start();
        }
    }

    /** Each test starts from the seed data and logged out (User keeps its state in statics). */
    @Before
    public void freshState() throws Exception {
        // Refills the existing tables instead of replacing the store, so code holding server.store
        // keeps seeing the live data.
        server.store.tables.clear();
        server.store.tables.putAll(Store.seed().tables);
        // Cleared so overHttps and the request counts see only this test's requests.
        server.requests.clear();
        if (User.isLogin()) {
            User.logout(RuntimeEnvironment.getApplication());
        }
    }

    /** Lets answers still on their way arrive within this test, not at the start of the next one. */
    @After
    public void settleRequests() throws Exception {
        // Waits at most 3 s, then goes on rather than failing.
        long end = System.currentTimeMillis() + 3000;
        while (busy(HttpUtils.class) || busy(BitmapUtils.class)) {
            if (System.currentTimeMillis() > end) {
                break; // a download a test keeps open
            }
            Thread.sleep(10);
        }
        // Delivers answers that arrived during the wait to their main-thread callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until no request of the app is on its way. */
    public static void awaitRequests() {
        await(() -> !busy(HttpUtils.class));
    }

    /**
     * Reads the private static EXECUTOR of an xUtils class. It counts as busy while a task runs or
     * waits in its queue; a missing field fails with IllegalStateException.
     */
    private static boolean busy(Class<?> loader) {
        try {
            Field field = loader.getDeclaredField("EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
            return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in as LoginActivity does with the stand-in's answer to newlogin op=login; keeps its token as the newer screens read it. */
    public static UserBean login(String account, String pwd) throws Exception {
        // account and pwd go into the form unencoded, so a value holding & or = would split into
        // other fields.
        String json = post("http://api.market.example/index.php?tp=andv4/newlogin", "op=login&type=1&account=" + account + "&pwd=" + pwd);
        UserBean bean = New.parse(json, UserBean.class);
        User.login(RuntimeEnvironment.getApplication(), bean, json, true);
        // The newer screens read the token from the login answer's msg.
        SharedPreferencesHelper.putString("token", bean.getMsg(), true);
        return bean;
    }

    /** The endpoint was asked over https and never over plain http. */
    public static void overHttps(String endpoint) {
        synchronized (server.requests) {
            // Both must hold: at least one https request to the endpoint, and none over plain
            // http.
            assertTrue(endpoint, server.requests.stream().anyMatch(u -> u.startsWith("https://") && u.contains(endpoint)));
            assertFalse(endpoint, server.requests.stream().anyMatch(u -> u.startsWith("http://") && u.contains(endpoint)));
        }
    }

    /** A form POST straight to the stand-in (through the proxy settings), for setting up a test. */
    public static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With setDoOutput and a written body, HttpURLConnection sends a POST instead of its
        // default GET.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for an error status, which fails the setup at once.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (answers arrive from background threads). */
    public static void await(BooleanSupplier condition) {
        // Fails with "timed out" after 15 s. The condition is checked before each looper pass, so
        // one that already holds returns without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep leaves background threads time to post their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
