/*
 * Builds the HMAC signature that the server checks and, in the three-argument form, the complete
 * signed GET URL. Both forms sort the params with a TreeMap and turn null values into empty
 * strings, so the signed text and the query list the same pairs in the same order. The
 * three-argument form signs the raw values but writes them url-encoded into the query.
 */
package com.jt.iwala.util;

import com.jt.iwala.find.audio.HmacUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs server requests: HmacSHA1 (hex) with the app key over the method, the path, the
 * parameters sorted by key and the timestamp. The signed URL carries the timestamp as "ts" and
 * the signature as "sign".
 */
public class SignUtils {

    private static final String APP_KEY = "iwala-android-app-key";

    /**
     * Returns the signed GET URL: the url's path, the params sorted by key and url-encoded, then
     * ts and sign. A query template after '?' in url is left out.
     */
    public static String sign(String url, Map<String, String> params, String ts) {
        // Anything after '?' is dropped and the params are written in its place, with ts and sign
        // last.
        int query = url.indexOf('?');
        String base = query < 0 ? url : url.substring(0, query);
        StringBuilder sb = new StringBuilder(base).append('?');
        try {
            for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
                String value = entry.getValue() == null ? "" : entry.getValue();
                // Each pair ends with '&', so the ts pair follows directly.
                sb.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // The signature is taken over base, which sign(method, ...) cuts down to its path.
        return sb.append("ts=").append(ts).append("&sign=").append(sign("GET", base, params, ts)).toString();
    }

    /**
     * Returns the signature only, for a URL (or String.format template) whose query carries
     * the same params plus ts and sign.
     */
    public static String sign(String method, String urlTemplate, Map<String, String> params, String ts) {
        String path = urlTemplate;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // The signed text is the upper-cased method, the path, the sorted pairs joined by '&', and
        // ts, each on its own line: GET, /a/b, guid=g&type=upload, then the ts value.
        StringBuilder data = new StringBuilder(method.toUpperCase()).append('\n').append(path).append('\n');
        boolean first = true;
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!first) {
                data.append('&');
            }
            first = false;
            data.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        data.append('\n').append(ts);
        try {
            // Signs the UTF-8 bytes; any failure is rethrown unchecked, so callers need no catch.
            return HmacUtils.toHex(HmacUtils.hmacSha1(APP_KEY, data.toString().getBytes("UTF-8")));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
