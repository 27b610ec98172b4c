/*
 * Tests the user handlers. A purchase needs a logged-in guid and enough diamonds, and a second
 * purchase of the same picture is refused without charging. Following yourself, saving tags with
 * an unknown tag, and setting a blank nickname are each refused. Setup logs only the buyer in on
 * device-1.
 */
package com.jt.iwala.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.junit.Before;
import org.junit.Test;

public class UserHandlersTest {
    private final ApiServer server = new ApiServer();
    private Store.User buyer, owner;

    @Before
    public void start() throws Exception {
        server.start(0);
        buyer = server.store.addUser("13800000001", "x");
        owner = server.store.addUser("13800000002", "x");
        server.store.login("device-1", buyer);
    }

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject get(String url, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // Anything from "?" on is removed, so only the path is kept and every parameter goes
        // through the sign.
        String local = "http://127.0.0.1:" + server.port() + URI.create(url.replaceAll("\\?.*", "")).getPath();
        try (InputStream in = new URL(SignUtils.sign(local, params, String.valueOf(System.currentTimeMillis() / 1000)))
                .openStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return new JsonParser().parse(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    @Test
    public void aPictureIsPaidOnceAndOnlyFromEnoughDiamonds() throws Exception {
        Store.Picture picture = server.store.addPicture(owner.uid, "file:///p.jpg", 30);
        String id = picture.id;
        // device-2 was never logged in.
        assertEquals("请先登录", get(ApiUrls.PURCHASE_IMAGE, "guid", "device-2", "picture_id", id).get("error").getAsString());
        buyer.diamond = 29;
        // 29 diamonds are one short of the price of 30. The refusal has code 10002 and takes
        // nothing.
        assertEquals(10002, get(ApiUrls.PURCHASE_IMAGE, "guid", "device-1", "picture_id", id).get("error_code").getAsInt());
        assertEquals(29, buyer.diamond);
        buyer.diamond = 50;
        JsonObject paid = get(ApiUrls.PURCHASE_IMAGE, "guid", "device-1", "picture_id", id);
        assertEquals("file:///p.jpg", paid.get("picture_url").getAsString());
        // 50 minus the price of 30 leaves 20, and the owner's total_ticket grows by the same 30.
        assertEquals(20, buyer.diamond);
        assertEquals(30, owner.total_ticket);
        // Buying again is refused with code 10001 and does not charge a second time.
        assertEquals(10001, get(ApiUrls.PURCHASE_IMAGE, "guid", "device-1", "picture_id", id).get("error_code").getAsInt());
        assertEquals(20, buyer.diamond);
    }

    @Test
    public void refusesSelfFollowUnknownTagsAndABlankNickname() throws Exception {
        assertEquals("failed", get(ApiUrls.FOLLOW, "guid", "device-1", "follow_id", buyer.uid).get("status").getAsString());
        assertEquals("success", get(ApiUrls.FOLLOW, "guid", "device-1", "follow_id", owner.uid).get("status").getAsString());
        assertTrue(server.store.follows(buyer.uid, owner.uid));
        // One unknown tag rejects the whole list, so even "音乐" is not saved.
        assertEquals("failed", get(ApiUrls.saveTagsUrl, "guid", "device-1", "tags", "音乐,不存在").get("status").getAsString());
        assertTrue(buyer.tags.isEmpty());
        assertEquals("昵称不能为空", get(ApiUrls.UPDATE_USER_INFO, "guid", "device-1", "nickname", " ").get("error").getAsString());
    }
}
