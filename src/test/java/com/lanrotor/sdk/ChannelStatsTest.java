/*
 * Checks the channel reports end to end. A loopback HTTP server records every request, AsyncTask
 * work runs inline, and each test idles the main looper so the posted results reach the WwsChannel
 * preferences before it asserts. The cases cover the two signed reports and their one-time
 * storage, skipping a report whose stored channel already matches, a server error storing nothing,
 * the service's startup report, and reports sent unsigned when the signing class cannot load its
 * library.
 */
package com.lanrotor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.lanrotor.android.util.MD5Util;
import com.lanrotor.sdk.service.WwsService;
import com.lanrotor.sdk.util.IOUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stats server is played by a loopback server on port 80; src/test/hosts points stats.example at it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelStatsTest {

    /**
     * The handler runs on the server's own thread, so the requests list and the status field use
     * thread-safe forms the test thread can see.
     */
    private final List<Uri> requests = new CopyOnWriteArrayList<Uri>();
    private volatile int status = 200;
    private HttpServer server;
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        WwsTestSupport.resetSingletons();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/phonegame/tj/", exchange -> {
            // The request URI holds only the path and query, so the host is added back to form an
            // absolute Uri for query parsing and for the URL comparison in the first test.
            requests.add(Uri.parse("http://stats.example" + exchange.getRequestURI()));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // Background work now runs on the calling thread, but onPostExecute is still posted to the
        // main looper, which is why every test idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("WwsChannel", 0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void assertSigned(Uri request, String channel, String type) throws Exception {
        String t = request.getQueryParameter("t");
        String sn = request.getQueryParameter("sn");
        assertEquals(type, request.getQueryParameter("type"));
        assertEquals(channel, request.getQueryParameter("fid"));
        assertEquals("1.0", request.getQueryParameter("v"));
        // The sign is the MD5 of sn, channel, t and type joined in that order; for sn S, channel
        // c7, t T and type 2 that is the MD5 of Sc7T2.
        assertEquals(WwsTestSupport.md5(sn + channel + t + type), request.getQueryParameter("sign"));
    }

    @Test
    public void setChannelReportsActivationAndInstallOnce() throws Exception {
        WwsChannel channel = WwsChannel.getWwsChannel(app);
        channel.setChannel(app, "c7");
        shadowOf(Looper.getMainLooper()).idle();

        // Type 2 is reported first, then type 1, and getUrl gives back the URL of the last request
        // sent.
        assertEquals(2, requests.size());
        assertSigned(requests.get(0), "c7", "2");
        assertSigned(requests.get(1), "c7", "1");
        assertEquals("http://stats.example" + requests.get(1).getEncodedPath() + "?" + requests.get(1).getEncodedQuery(),
                channel.getUrl());
        // Type 2 is stored under wwschannel and type 1 under wwschannel_1.
        assertEquals("c7", preferences.getString("wwschannel", null));
        assertEquals("c7", preferences.getString("wwschannel_1", null));

        channel.setChannel(app, "c7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a reported channel is not sent again", 2, requests.size());
    }

    @Test
    public void onlyTheRequestWhoseStoredChannelDiffersIsSent() throws Exception {
        // Only wwschannel_1 differs from the config channel 10001, so only the type 1 report is
        // due. Passing null makes setChannel fall back to that config channel.
        preferences.edit().putString("wwschannel", "10001").putString("wwschannel_1", "old").commit();

        WwsChannel.getWwsChannel(app).setChannel(app, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, requests.size());
        assertSigned(requests.get(0), "10001", "1");
        assertEquals("10001", preferences.getString("wwschannel_1", null));
    }

    @Test
    public void serverErrorStoresNothing() throws Exception {
        // With status 500 both requests are still made, but nothing is stored.
        status = 500;

        WwsChannel.getWwsChannel(app).setChannel(app, "c7");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, requests.size());
        assertNull(preferences.getString("wwschannel", null));
        assertNull(preferences.getString("wwschannel_1", null));
    }

    @Test
    public void serviceReportsTheInstallOfTheConfigChannel() throws Exception {
        Robolectric.setupService(WwsService.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, requests.size());
        assertSigned(requests.get(0), "10001", "1");
        assertEquals("10001", preferences.getString("wwschannel_1", null));

        // A second service start finds wwschannel_1 already stored and sends nothing.
        Robolectric.setupService(WwsService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requests.size());
    }

    @Test
    public void reportsAreSentUnsignedWhenTheSigningLibraryDoesNotLoad() throws Exception {
        // The library is held by this class loader, so a second loader's MD5Util fails to load it.
        Class.forName(MD5Util.class.getName());
        final ClassLoader parent = getClass().getClassLoader();
        ClassLoader noLibrary = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(MD5Util.class.getName()) && !name.equals(WwsChannel.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Reusing a class this loader has already defined keeps a second request for the
                // same name from redefining it, which defineClass would reject.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    // The bytes come from the parent's class files, so this loader defines its own
                    // copies of MD5Util and WwsChannel, distinct from the parent's.
                    byte[] bytes = IOUtils.toBytes(parent.getResourceAsStream(name.replace('.', '/') + ".class"));
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                return loaded;
            }
        };
        Class<?> channelClass = noLibrary.loadClass(WwsChannel.class.getName());
        // This copy is not the WwsChannel type the test compiles against, so it can only be
        // reached by reflection.
        Object channel = channelClass.getMethod("getWwsChannel", Context.class).invoke(null, app);

        channelClass.getMethod("setChannel", Context.class, String.class).invoke(channel, app, "c7");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, requests.size());
        // The sign parameter is still sent, but empty, and the report still succeeds and is
        // stored.
        assertEquals("", requests.get(0).getQueryParameter("sign"));
        assertEquals("c7", preferences.getString("wwschannel_1", null));
    }
}
