package co.mellevel.lib.storage;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of API bodies and cached files: AES-128/CBC/PKCS5 with the key taken from the
 * SHA-256 of the secret, a random 16-byte IV in front of the cipher text; text forms are Base64.
 * digest is the lowercase hex SHA-256 of the plain text, sent beside an encrypted body.
 */
public class FileCipher {
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKeySpec keySpec(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static byte[] encrypt(byte[] data, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            byte[] result = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(body, 0, result, IV_LENGTH, body.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null for null text or when the cipher fails.
     */
    public static String encrypt(String text, String key) {
        if (text == null) {
            return null;
        }
        byte[] result = encrypt(text.getBytes(StandardCharsets.UTF_8), key);
        return result == null ? null : Base64.getEncoder().encodeToString(result);
    }

    /**
     * With a null iv the first 16 bytes of data are the IV. Null when the data does not decrypt
     * with this key.
     */
    public static byte[] decrypt(Context context, byte[] data, String key, byte[] iv) {
        try {
            int offset = 0;
            if (iv == null) {
                iv = Arrays.copyOf(data, IV_LENGTH);
                offset = IV_LENGTH;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key), new IvParameterSpec(iv));
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(Context context, String text, String key) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            byte[] result = decrypt(context, Base64.getDecoder().decode(text.trim()), key, null);
            return result == null ? null : new String(result, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Empty for null text.
     */
    public static String digest(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
