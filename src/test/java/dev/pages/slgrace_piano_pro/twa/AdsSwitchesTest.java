package dev.pages.slgrace_piano_pro.twa;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static dev.pages.slgrace_piano_pro.twa.TestSupport.idle;
import static org.junit.Assert.*;

/** The advert switches against a config server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AdsSwitchesTest {
    private volatile int status;
    private volatile String body;

    @Test public void theFlagsFollowTheServedConfigAndFailuresKeepThem() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/ads/config", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String before = System.getProperty("ads.config.url");
        System.setProperty("ads.config.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/ads/config");
        try {
            Application app = RuntimeEnvironment.getApplication();
            SharedPreferences saved = app.getSharedPreferences("house_ads_switches", Context.MODE_PRIVATE);
            saved.edit().putBoolean("admob", false).commit();
            // The loop starts once per process; this test needs the first init.
            Field started = AdsSwitches.class.getDeclaredField("started");
            started.setAccessible(true);
            started.setBoolean(null, false);

            serve(200, "{\"networks\":{\"unity\":false}}");
            AdsSwitches.init(app);
            awaitFetch();
            assertFlags(false, false, true);
            assertFalse(saved.getBoolean("unity", true));

            serve(500, "{\"networks\":{\"admob\":true,\"unity\":true}}");
            refresh();
            assertFlags(false, false, true);

            serve(200, "{\"switches\":{\"admob\":true}}");
            refresh();
            assertFlags(false, false, true);

            serve(200, "{\"networks\":{\"admob\":true,\"startio\":false}}");
            refresh();
            assertFlags(true, false, false);
            assertTrue(saved.getBoolean("admob", false));
            assertFalse(saved.getBoolean("startio", true));
        } finally {
            server.stop(0);
            if (before == null) System.clearProperty("ads.config.url"); else System.setProperty("ads.config.url", before);
        }
    }

    private void serve(int status, String body) { this.status = status; this.body = body; }

    /** Runs the six-hourly refresh on the main looper and waits for its fetch. */
    private static void refresh() throws InterruptedException {
        idle(6 * 60 * 60 * 1000L);
        awaitFetch();
    }

    private static void awaitFetch() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("house-ads-switches")) t.join(10000);
    }

    private static void assertFlags(boolean admob, boolean unity, boolean startio) {
        assertEquals("admob", admob, AdsSwitches.admobOn());
        assertEquals("unity", unity, AdsSwitches.unityOn());
        assertEquals("startio", startio, AdsSwitches.startioOn());
    }
}
