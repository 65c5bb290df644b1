package ru.pelvaFen.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The login reply is Base64(AES/ECB/PKCS5Padding(KEY, utf-8 JSON)); the server uses the same key. */
public class EncryptHelper {

    /**
     * Must match the server's key byte for byte. AES accepts only 16, 24 or 32-byte keys.
     */
    private static final byte[] KEY = "pelvaFenWallKey1".getBytes(StandardCharsets.US_ASCII);

    /** @return the plain text, or null when base64 is not a valid cipher text */
    public static String decrypt(String base64) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(c.doFinal(Base64.decode(base64, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, bad padding or a wrong key all return null, so callers must check.
            return null;
        }
    }
}
