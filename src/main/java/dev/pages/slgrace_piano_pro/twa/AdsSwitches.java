/*
 * Keeps three ad-network on/off flags that the rest of the app reads through admobOn, unityOn and
 * startioOn. init first fills them from SharedPreferences. On its first successful call it also
 * starts a background fetch of a JSON config and a main-looper loop that fetches again every
 * REFRESH_MS. A good response overwrites the flags and persists them. Any failure leaves the
 * previous values in place, so the cached or initial state stays in effect.
 */
package dev.pages.slgrace_piano_pro.twa;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Pulls the remote per-network ad switches from
 *  GET /api/ads/config and caches the booleans in SharedPreferences. Every
 *  accessor defaults to TRUE, so if the endpoint is down/empty/unset the
 *  app keeps showing ads. Call AdsSwitches.init once. */
public final class AdsSwitches {
    private AdsSwitches() {}

    /**
     * 21,600,000 ms is six hours between fetches.
     */
    private static final long REFRESH_MS = 21600000L;
    private static final String PREFS = "house_ads_switches";
    /**
     * Stays null until init runs with a non-null context; loadPrefs and savePrefs swallow the
     * exception they get if it is still null.
     */
    private static Context appCtx;
    /**
     * These flags are volatile because the fetch thread writes them while other threads read them
     * through the accessors.
     */
    private static volatile boolean admob = true;
    private static volatile boolean unity = true;
    private static volatile boolean startio = true;
    private static volatile boolean started = false;
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * The runnable reposts itself after each fetch, so once started the loop never stops. fetch
     * hands the network work to its own thread, so this runnable never blocks the main looper.
     */
    private static final Runnable REFRESH_LOOP = new Runnable() {
        @Override public void run() { fetch(); UI.postDelayed(this, REFRESH_MS); }
    };

    public static synchronized void init(Context context) {
        if (context == null) return;
        try { appCtx = context.getApplicationContext(); }
        catch (Exception ignored) { appCtx = context; }
        // Cached values are reloaded on every call. Later calls only reach this reload and never
        // start a second loop.
        loadPrefs();
        if (started) return;
        started = true;
        fetch();
        // The first fetch runs at once; the loop's first run comes a full REFRESH_MS later.
        UI.postDelayed(REFRESH_LOOP, REFRESH_MS);
    }

    public static boolean admobOn() { return admob; }
    public static boolean unityOn() { return unity; }
    public static boolean startioOn() { return startio; }

    private static void loadPrefs() {
        try {
            SharedPreferences prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            admob = prefs.getBoolean("admob", true);
            unity = prefs.getBoolean("unity", true);
            startio = prefs.getBoolean("startio", true);
        } catch (Exception ignored) {}
    }

    private static void savePrefs() {
        try {
            appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean("admob", admob).putBoolean("unity", unity)
                    .putBoolean("startio", startio).apply();
        } catch (Exception ignored) {}
    }

    private static void fetch() {
        try {
            new Thread(() -> {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(System.getProperty("ads.config.url", "https://piano-config.example/api/ads/config")).openConnection();
                    con.setConnectTimeout(6000); con.setReadTimeout(6000);
                    con.setRequestProperty("Accept", "application/json");
                    // Any status other than 200 ends the thread and leaves the flags unchanged.
                    if (con.getResponseCode() != 200) return;
                    StringBuilder content = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                        String line; while ((line = reader.readLine()) != null) content.append(line);
                    }
                    // The expected shape is {"networks":{"admob":bool,...}}. A missing network key
                    // keeps that flag's current value because it is passed as the optBoolean
                    // default.
                    JSONObject networks = new JSONObject(content.toString()).optJSONObject("networks");
                    if (networks == null) return;
                    admob = networks.optBoolean("admob", admob);
                    unity = networks.optBoolean("unity", unity);
                    startio = networks.optBoolean("startio", startio);
                    // Values are persisted only after the body has parsed, so a bad response never
                    // overwrites the cache.
                    savePrefs();
                } catch (Exception ignored) {
                } finally { if (con != null) con.disconnect(); }
            }, "house-ads-switches").start();
        } catch (Exception ignored) {}
    }
}
