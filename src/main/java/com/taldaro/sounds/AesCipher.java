/*
 * Wraps one javax.crypto Cipher with a key and IV that are fixed when the object is built, and
 * pairs it with hex helpers. encrypt takes a string, encodes it as UTF-8 and returns raw cipher
 * bytes. decrypt takes hex text, turns it into bytes with fromHex and returns the plain bytes. To
 * round-trip, a caller must pass the encrypt result through toHex. Both methods re-init the same
 * Cipher object on every call, so one instance should not be shared across threads at once.
 */
package com.taldaro.sounds;

import android.util.Xml;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private Cipher cipher;
    // iv
    String iv = Constants.EMPTY;
    String key = "1234567812345678";

    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;

    public AesCipher() {
        ivSpec = new IvParameterSpec(iv.getBytes());
        keySpec = new SecretKeySpec(key.getBytes(), String.valueOf(new char[]{}));
        try {
            cipher = Cipher.getInstance(String.valueOf(new char[]{}));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        String result = Constants.EMPTY;
        for (byte aBuf : buf) {
            // Masking with 0xFF keeps negative bytes from sign-extending, e.g. byte -1 becomes
            // 255, which prints as "ff".
            int i = aBuf & 0xFF;
            // Values below 16 get a leading zero so each byte always yields two characters, e.g.
            // 10 gives "0a" rather than "a".
            if (i < 16) {
                result += String.valueOf(0) + Integer.toHexString(i);
            } else {
                result += Integer.toHexString(i);
            }
        }
        return result;
    }

    public static byte[] fromHex(String hexString) {
        if (hexString == null) {
            return null;
        }
        // A one-character string returns null rather than an empty array.
        if (hexString.length() < 2) {
            return null;
        }
        // With an odd length the last character is ignored, e.g. "abc" gives one byte, 0xab.
        int len = hexString.length() / 2;
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // parseInt throws NumberFormatException on a non-hex pair; values 128 to 255 wrap when
            // cast, e.g. "ff" becomes -1.
            buffer[i] = (byte) Integer.parseInt(hexString.substring(pos, pos + 2), 16);
        }
        return buffer;
    }

    public byte[] encrypt(final String text) throws InvalidKeyException,
            IllegalBlockSizeException, InvalidAlgorithmParameterException,
            BadPaddingException, UnsupportedEncodingException {

        // Null or empty input is reported as InvalidKeyException instead of giving empty output.
        if (text == null || text.length() == 0) {
            throw new InvalidKeyException();
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(text.getBytes(Xml.Encoding.UTF_8.name()));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException
                | UnsupportedEncodingException | BadPaddingException
                | IllegalBlockSizeException ex) {
            throw ex;
        }
    }

    public byte[] decrypt(final String code)
            throws IllegalBlockSizeException, BadPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException {

        if (code == null || code.length() == 0) {
            throw new InvalidKeyException();
        }

        try {
            // Unlike encrypt, the input here is hex text, not raw bytes.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(fromHex(code));
        } catch (InvalidKeyException | BadPaddingException
                | IllegalBlockSizeException | InvalidAlgorithmParameterException ex) {
            throw ex;
        }
    }

    public String getKey() {
        return key;
    }

}
