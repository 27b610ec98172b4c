/*
 * Tests the home user list handler. Only users with a poster are listed, newest first, filtered by
 * sex and paged, and page 0 is refused. get() signs the given parameters with the current time in
 * seconds, fetches the local server and parses the reply as JSON. Each test must call
 * server.start(0) before get().
 */
package com.jt.iwala.server;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.util.SignUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;

public class HomeHandlersTest {
    private final ApiServer server = new ApiServer();

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject get(String url, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        String local = "http://127.0.0.1:" + server.port() + URI.create(url).getPath();
        try (InputStream in = new URL(SignUtils.sign(local, params, String.valueOf(System.currentTimeMillis() / 1000)))
                .openStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The "\\A" delimiter makes next() return the whole reply as one token.
            return JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    @Test
    public void homeListsUsersWithAPictureNewestFirstBySexAndPage() throws Exception {
        server.start(0);
        for (int i = 0; i < 5; i++) {
            Store.User user = server.store.addUser("1380000000" + i, "x");
            // Even i gives gender 1 and odd i gives gender 2, so only users 1 and 3 are women.
            user.gender = i % 2 == 0 ? 1 : 2;
            user.poster = i == 4 ? null : "file:///p" + i + ".jpg"; // no profile picture yet: not listed
        }
        JsonArray women = get(ApiUrls.HOME_USER_LIST, "guid", "d", "page", "1", "page_count", "18", "sex", "2")
                .getAsJsonArray("data");
        // The uids count up from 10001, so woman i=3 is 10004 and comes before i=1, which is
        // 10002.
        assertEquals(2, women.size());
        assertEquals("10004", women.get(0).getAsJsonObject().getAsJsonObject("user").get("uid").getAsString());
        JsonArray page2 = get(ApiUrls.HOME_USER_LIST, "guid", "d", "page", "2", "page_count", "3", "sex", "0")
                .getAsJsonArray("data");
        assertEquals(1, page2.size());
        // With sex 0 the four users with posters are listed newest first: page 1 holds 10004,
        // 10003 and 10002, and page 2 holds only 10001.
        assertEquals("10001", page2.get(0).getAsJsonObject().getAsJsonObject("user").get("uid").getAsString());
        // Page numbers start at 1, so 0 is refused.
        assertEquals("参数错误", get(ApiUrls.HOME_USER_LIST, "guid", "d", "page", "0", "page_count", "18").get("error").getAsString());
    }
}
