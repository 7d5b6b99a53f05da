/*
 * Starts BackendStandIn before each test and stops it after, with an auth token seeded. It then
 * checks through AppConfig and the app's REST clients which hosts requests reach and which of them
 * carry the token. The backend records every request it sees, and tokenSeenAt reads those records
 * by path.
 */
package com.norvodor.app.manager.rest;

import com.norvodor.app.application.AppConfig;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.manager.prefs.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The setting that points the app at the stand-in, and where the API token goes. */
@RunWith(RobolectricTestRunner.class)
public class ApiHostsTest {
    private final BackendStandIn backend = new BackendStandIn();

    @Before
    public void startBackend() throws Exception {
        backend.start();
        AppSettings.setAuthToken("seed-token-tester");
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
    }

    /**
     * Returns the token of the first recorded request to exactly this path. It throws
     * AssertionError when no such request arrived, so an assertNull on its result also proves that
     * the request was made.
     */
    private String tokenSeenAt(String path) {
        return backend.seen().stream().filter(s -> s.path.equals(path)).findFirst().orElseThrow(AssertionError::new).token;
    }

    @Test
    public void tokenGoesToTheCommunityApiAndNotToTheGameHost() throws Exception {
        NMApplication app = NMApplication.getInstance();
        assertEquals(200, app.getRestClient().getMe().execute().code());
        app.getGameRestApi().getFireworksConfigMaintenanceTime().execute();
        app.getRoomModifyClient().getLadderGameOption().execute();

        assertEquals("seed-token-tester", tokenSeenAt("/named/v1/users/loggedIn"));
        // The game and room clients reach the same backend but send no token.
        assertNull(tokenSeenAt("/named/v1/games/fireworks/status/maintenance"));
        assertNull(tokenSeenAt("/data/json/ladder/options.json"));
    }

    @Test
    public void withoutTheSettingTheGivenHostsStay() throws Exception {
        // With the origin property cleared, AppConfig falls back to its fixed hosts, and each
        // getter below is checked against one of them.
        System.clearProperty(BackendStandIn.ORIGIN_PROPERTY);
        assertEquals("https://community-api.appsite.example/", AppConfig.getBaseUrl());
        assertEquals("community-api.appsite.example", AppConfig.getCommunityApiHost());
        assertEquals("ws://wschat.appsite.example:8080/chat", AppConfig.getWebSocketUri().toString());
        assertEquals("wss://fireworks.appsite.example:443/api", AppConfig.getChatSocketUrl());
        assertEquals("http://m.appsite.example", AppConfig.getMobileBaseUrl());
    }
}
