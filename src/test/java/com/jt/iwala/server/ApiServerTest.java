/*
 * Checks that ApiServer answers 403 to a request whose signed content was changed, whose sign was
 * cut off, or whose timestamp is an hour old. It also checks that none of those stored feedback,
 * while the untouched signed URL gets 200 and stores it. The server starts on port 0, an OS-chosen
 * free port, and is stopped in finally.
 */
package com.jt.iwala.server;

import static org.junit.Assert.assertEquals;

import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.util.SignUtils;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ApiServerTest {
    @Test
    public void refusesAWrongOrStaleSign() throws Exception {
        ApiServer server = new ApiServer();
        server.start(0);
        try {
            // Only the path of the real API URL is kept, so the request goes to the local server.
            String url = "http://127.0.0.1:" + server.port() + URI.create(ApiUrls.feedbackUrl).getPath();
            Map<String, String> params = new HashMap<>();
            params.put(ParamKeys.paramDeviceId, "d1");
            params.put(ParamKeys.paramContent, "hello");
            // SignUtils takes the timestamp in seconds.
            long now = System.currentTimeMillis() / 1000;
            String signed = SignUtils.sign(url, params, String.valueOf(now));

            assertEquals(403, status(signed.replace("content=hello", "content=hi")));
            // Drops "&sign=" and everything after it, leaving the request unsigned.
            assertEquals(403, status(signed.substring(0, signed.indexOf("&sign="))));
            // Correctly signed, but with a timestamp 3600 s in the past.
            assertEquals(403, status(SignUtils.sign(url, params, String.valueOf(now - 3600))));
            assertEquals(0, server.area(SettingHandlers.class).feedback().size());
            assertEquals(200, status(signed));
            assertEquals("hello", server.area(SettingHandlers.class).feedback().get(0).content);
        } finally {
            server.stop();
        }
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode returns 403 as a number instead of throwing, as reading the body
            // would.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
