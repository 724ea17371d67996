/*
 * Runs a local HttpServer on a free port, sets the fair.server.url system property to its address,
 * and checks what fairPrivacyInit does with each reply. The handler records the fair_app_key
 * header and answers with the status and body that fetch sets just before each call. Results
 * arrive in a blocking queue that the test polls. tearDown stops the server and restores the
 * static URLs and fair_open that a fetch can change, so later tests start from the same state.
 */
package com.briviro.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

import com.briviro.privacy.bean.FairConfig;
import com.briviro.privacy.http.GetPrivacyURL;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Fetching the settings from a config server that the test runs on 127.0.0.1. It extends FairConfig
 * only to put back the URLs that a fetch overwrites.
 */
@RunWith(RobolectricTestRunner.class)
public class FairServerInitTest extends FairConfig {
    /**
     * Copied when JUnit builds the test object, before any fetch, so these hold the values in
     * place at the start of each test.
     */
    private final String[] savedUrls = {privacy_popup, privacy_agreement, user_agreement};
    private final BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
    /**
     * These fields are written on the test thread and read on the server's handler thread, hence
     * volatile.
     */
    private volatile int status;
    private volatile String body;
    private volatile String receivedKey;
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the system pick a free port, and the port actually bound is read back from
        // getAddress below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/sys/properties/privacyurl", exchange -> {
            // Recorded so a test can check that the key went out; it stays null when no request
            // arrives.
            receivedKey = exchange.getRequestHeaders().getFirst("fair_app_key");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("fair.server.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/sys/properties/privacyurl");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("fair.server.url");
        privacy_popup = savedUrls[0];
        privacy_agreement = savedUrls[1];
        user_agreement = savedUrls[2];
        GetPrivacyURL.fair_open = true;
    }

    private void validateNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Sets the reply, runs init and waits up to five seconds for its result, giving null on a
     * timeout. A null fairOpen makes the body text that is not JSON; fetch(200, "YES") sends
     * FAIR_OPEN YES with FAIR_STATE OK and three example URLs.
     */
    private Boolean fetch(int status, String fairOpen) throws InterruptedException {
        this.status = status;
        this.body = fairOpen == null ? "not json" : "{\"FAIR_OPEN\":\"" + fairOpen + "\",\"FAIR_STATE\":\"OK\","
                + "\"PRIVACY_POPUP\":\"https://game.example/popup.html\","
                + "\"PRIVACY_AGREEMENT\":\"https://game.example/privacy.html\","
                + "\"USER_AGREEMENT\":\"https://game.example/user.html\"}";
        FairPrivacySDK.getInstance().fairPrivacyInit(activity, "game_key", results::add);
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void fetchedSettingsReachLinksAndConsentDialog() throws Exception {
        validateNetwork();
        assertTrue(fetch(200, "YES"));
        assertEquals("game_key", receivedKey);
        assertEquals("https://game.example/privacy.html", FairPrivacySDK.getInstance().getPrivacyAgreement());
        assertEquals("https://game.example/user.html", FairPrivacySDK.getInstance().getUserAgreement());
        WebView content = FairPrivacySDKTest.showPrivacyDialog(activity, null).findViewById(R.id.tv_content);
        assertEquals("https://game.example/popup.html", shadowOf(content).getLastLoadedUrl());

        // The same reply with a lowercase yes still completes true, yet no consent dialog is shown
        // afterwards, so the case of the value matters.
        assertTrue(fetch(200, "yes"));
        assertNull(FairPrivacySDKTest.showPrivacyDialog(activity, null));
    }

    @Test
    public void failedFetchesCompleteFalse() throws Exception {
        // No network has been marked validated yet, so init has already completed false when poll
        // runs without waiting, and no request reaches the server.
        FairPrivacySDK.getInstance().fairPrivacyInit(activity, "game_key", results::add);
        assertEquals(Boolean.FALSE, results.poll());
        assertNull(receivedKey);

        validateNetwork();
        // A 500 status, a body that is not JSON and, below, a FAIR_STATE other than OK each
        // complete false.
        assertFalse(fetch(500, "YES"));
        assertFalse(fetch(200, null));
        body = "{\"FAIR_OPEN\":\"YES\",\"FAIR_STATE\":\"CLOSED\"}";
        FairPrivacySDK.getInstance().fairPrivacyInit(activity, "game_key", results::add);
        assertEquals(Boolean.FALSE, results.poll(5, TimeUnit.SECONDS));
        // The rejected reply changed nothing, so the privacy agreement link is still the one saved
        // at the start.
        assertEquals(savedUrls[1], FairPrivacySDK.getInstance().getPrivacyAgreement());
    }
}
