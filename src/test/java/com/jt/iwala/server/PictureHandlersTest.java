/*
 * Tests the picture handlers. A release is accepted only at a listed price at its matching level
 * and with a non-blank title. Another user's paid picture comes back blurred in the list and
 * cannot be liked, commented on or deleted. Setup makes two users and logs "me" in on "my-phone".
 * get() adds that guid so every request is sent as me.
 */
package com.jt.iwala.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

public class PictureHandlersTest {
    private final ApiServer server = new ApiServer();
    private Store.User me, ann;

    @Before
    public void start() throws Exception {
        server.start(0);
        me = server.store.addUser("13900000001", "x");
        ann = server.store.addUser("13900000002", "x");
        server.store.login("my-phone", me);
    }

    @After
    public void stop() {
        server.stop();
    }

    private JsonObject get(String url, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        // The guid is put first, so a "guid" passed in keyValues replaces it.
        params.put("guid", "my-phone");
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        String local = "http://127.0.0.1:" + server.port() + URI.create(url).getPath();
        try (InputStream in = new URL(SignUtils.sign(local, params, String.valueOf(System.currentTimeMillis() / 1000)))
                .openStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return new JsonParser().parse(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    private static String error(JsonObject reply) {
        return reply.get("error").getAsString();
    }

    @Test
    public void releaseTakesOnlyAListedPriceAtItsLevelAndATitle() throws Exception {
        String url = "file:///up/1.jpg";
        // 20 at level 1 is refused, yet 20 at level 2 is accepted below, so the level must match
        // the price's place in the list.
        assertEquals("价格不对", error(get(ApiUrls.PIC_RELEASE, "picture_url", url, "price", "20", "price_level", "1", "title", "a")));
        assertEquals("价格不对", error(get(ApiUrls.PIC_RELEASE, "picture_url", url, "price", "15", "price_level", "5", "title", "a")));
        // A blank title is refused even at the free price, level 0.
        assertEquals("标题不能为空", error(get(ApiUrls.PIC_RELEASE, "picture_url", url, "price", "0", "price_level", "0", "title", " ")));
        // None of the refused releases stored a picture.
        assertEquals(0, server.store.picturesOf(me.uid).size());
        assertNotNull(get(ApiUrls.PIC_RELEASE, "picture_url", url, "price", "20", "price_level", "2", "title", "a").get("picture_id"));
        assertEquals(20, server.store.picturesOf(me.uid).get(0).price);
    }

    @Test
    public void aLockedPictureIsBlurredAndCannotBeLikedCommentedOrDeletedByOthers() throws Exception {
        Store.Picture paid = server.store.addPicture(ann.uid, "file:///ann.jpg", 50);
        JsonObject item = get(ApiUrls.PICTURE_LIST, "page", "1", "page_count", "20").getAsJsonArray("data").get(0).getAsJsonObject();
        // A locked picture's URL gets "?blur=1" appended for users who have not unlocked it.
        assertEquals("file:///ann.jpg?blur=1", item.getAsJsonObject("picture").get("picture_url").getAsString());
        assertEquals("请先解锁", error(get(ApiUrls.LIKE_PICTURE, "picture_id", paid.id)));
        assertEquals("请先解锁", error(get(ApiUrls.COMMENT_PICTURE, "picture_id", paid.id, "content", "hi")));
        assertEquals("只能删除自己的照片", error(get(ApiUrls.DELETE_PICTURE, "picture_id", paid.id)));
        // The refused delete left the picture in the store.
        assertNotNull(server.store.picture(paid.id));
    }
}
