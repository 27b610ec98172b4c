package com.jt.iwala.find.audio;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers that sign data with HmacSHA1 and print the result as hex.
 */
public class HmacUtils {

    /**
     * Computes the HmacSHA1 of the data with the given key.
     * @param key The secret key.
     * @param data The data.
     * @return The raw HMAC bytes.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public static byte[] hmacSha1(String key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
        // getBytes uses the platform default charset, so a non-ASCII key depends on that charset.
        SecretKeySpec secretkey = new SecretKeySpec(key.getBytes(), "RAW");
        // Each call gets its own Mac, so calls share no state.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(secretkey);
        return mac.doFinal(data);
    }

    public static String toHex(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            // Two lowercase digits per byte, negatives included: byte -1 gives "ff", and a 20-byte
            // SHA-1 MAC gives 40 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
