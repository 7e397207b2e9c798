/*
 * Encrypts strings with Triple DES (DESede) and writes the result as uppercase hex; it also
 * provides MD5 hex digests and random alphanumeric strings. encrypt and decrypt use a key supplied
 * by the caller. encode makes its own 24-byte key on each call from random hex digits interleaved
 * with a millisecond timestamp, then hides that key in the output: "[ENC]", 8 key digits, the
 * first half of the ciphertext, 8 more key digits, the second half, then the last 32 key digits.
 * decode reads the same layout back and decrypts, so both must keep the same 8/8/32 split. toHex
 * and fromHex move bytes to and from text on both paths.
 */
package com.lorrazo.ba.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {
    /**
     * Widths of the seven pieces taken alternately from the random hex string and the timestamp.
     * They sum to 31 and 17, giving a 48-digit key string that fromHex turns into 24 bytes.
     */
    private static byte[] keyChunkSizes = new byte[] {1, 3, 5, 7, 9, 2, 4};
    private static byte[] timeChunkSizes = new byte[] {1, 3, 3, 3, 3, 1, 3};
    private static String ALGORITHM = "DESede";
    private static String CHARSET = "UTF-8";

    public static String encrypt(String str, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
        // Plaintext is encoded as UTF-8 and decrypt decodes with the same charset, so non-ASCII
        // text round-trips.
        byte[] src = str.getBytes(CHARSET);
        byte[] d = cipher.doFinal(src);
        return toHex(d);
    }
    public static String decrypt(String hexdata, byte[] key) throws Exception {
        Cipher cp = Cipher.getInstance(ALGORITHM);
        cp.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, ALGORITHM));
        byte[] result = cp.doFinal(fromHex(hexdata));
        return new String(result, CHARSET);
    }

    public static String md5Hex(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(data);
            return toHex(md5.digest());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the uppercase hex MD5 of the whole file, read in 64 KB chunks. If the file cannot be
     * opened or read, it prints the stack trace and returns null.
     */
    public static String md5File(String fileName) {
        MessageDigest digest = null;
        String result = null;
        InputStream in = null;
        byte buffer[] = new byte[65536];
        int len;
        try {
            in = new FileInputStream(fileName);
            digest = MessageDigest.getInstance("MD5");
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            in.close();
            result =toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each byte becomes exactly two digits, zero-padded: 0x0A gives "0A" and 255 gives "FF". The &
     * 0xff stops a negative byte from turning into an eight-digit string.
     */
    public static String toHex(byte[] data) {
        StringBuffer strbuf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xff;
            String tmp = Integer.toHexString(value);
            if (tmp.length() == 1) {
                strbuf.append("0" + tmp);
            } else {
                strbuf.append(tmp);
            }
        }
        return strbuf.toString().toUpperCase();
    }

    /**
     * Reads two hex digits per byte. An odd trailing digit is dropped by the integer division, and
     * a non-hex character throws NumberFormatException.
     */
    public static byte[] fromHex(String hex) throws Exception {
        byte[] retbuf = new byte[hex.length() / 2];
        for (int i = 0; i < retbuf.length; i++) {
            retbuf[i] = (byte) (Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16) & 0xff);
        }
        return retbuf;
    }


    /**
     * Draws a code of at most 125 and keeps it only if it is an ASCII digit, uppercase letter or
     * lowercase letter, drawing again otherwise. The result therefore holds only those 62
     * characters.
     */
    public static String randomString(int length) {
        Random rand = new SecureRandom();
        StringBuffer buf = new StringBuffer();
        int n;
        for (int i = 0; i < length; i++) {
            do {
                n = Math.abs(rand.nextInt()) % 94 + 32;
            } while (!((n>=0x30&&n<=0x39) || (n>=0x41&&n<=0x5A) || (n>=0x61&&n<=0x7A)));
            buf.append((char)n);
        }
        return buf.toString();
    }

    public static String encryptWithKey(String data, String key) throws Exception {
        // Keys longer than 24 characters are cut to 24, and the key's bytes use the platform
        // default charset.
        if (key.length() > 24)
            key = key.substring(0, 24);
        return encrypt(data, key.getBytes());
    }
    public static String encode(String data) throws Exception {
        // Null input is returned unchanged. So is input that already looks encoded (it starts with
        // [ENC] and is at least 48 long), so encoding twice does nothing.
        if (data==null || (data.length()>=48&&data.startsWith("[ENC]")))
            return data;
        // The 24 random characters become 48 hex digits, of which only the first 31 are used
        // below.
        String DES_KEY = toHex(randomString(24).getBytes());
        SimpleDateFormat timestampFmt = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        // Gives 17 decimal digits, all valid as hex, so they can be mixed into the key string.
        String timestamp = timestampFmt.format(new Date());
        int pos1 = 0;
        int pos2 = 0;
        String keyStr = "";
        for (int i=0;i<keyChunkSizes.length;i++) {
            keyStr += DES_KEY.substring(pos1, pos1+keyChunkSizes[i]);
            pos1 += keyChunkSizes[i];
            keyStr += timestamp.substring(pos2, pos2+timeChunkSizes[i]);
            pos2 += timeChunkSizes[i];
        }
        // keyStr has 48 digits, so fromHex gives a 24-byte key.
        String result = encrypt(data, fromHex(keyStr));
        // Example: with a 16-digit ciphertext C and key string K, the output is [ENC] + K[0,8) +
        // C[0,8) + K[8,16) + C[8,16) + K[16,48), 69 characters in all.
        return "[ENC]"
                + keyStr.substring(0, 8)
                + result.substring(0, result.length()/2)
                + keyStr.substring(8, 16)
                + result.substring(result.length()/2)
                + keyStr.substring(16);
    }
    /**
     * Strips a leading [ENC] and returns the rest without decrypting. A non-empty unmarked string
     * under 48 characters is replaced by a fresh encode of itself minus the marker; if encoding
     * throws, the input is kept. Longer unmarked strings and the empty string pass through
     * unchanged.
     */
    public static String decodeSafe(String data) {
        if (data == null)
            return null;
        if (data.startsWith("[ENC]"))
            data = data.substring(5);
        else if (data.length()<48) {
            try {
                if (data.length() != 0) {
                    String enc = encode(data);
                    if (enc.startsWith("[ENC]"))
                        data = enc.substring(5);
                    else
                        data = enc;
                }
            } catch (Exception e) {
            }
        }
        return data;
    }
    public static String decode(String data) {
        // The length check runs before [ENC] is removed, and anything shorter than 48 is returned
        // unchanged as plain text.
        if (data==null || data.length()<48)
            return data;
        if (data.startsWith("[ENC]"))
            data = data.substring(5);
        int len0 = data.length();
        // The body length len0 is 48 + L, where L is the ciphertext length. For example, len0 = 64
        // gives len1 = 8, the key from [0,8), [16,24) and [32,64), and the ciphertext from [8,16)
        // and [24,32), which is the inverse of encode.
        int len1 = (len0 - 48)/2;
        String keyStr = data.substring(0, 8)
                + data.substring(8+len1, 16+len1)
                + data.substring(16+(len0 - 48));
        String decode = data.substring(8, 8+len1)
                + data.substring(16+len1, 16+(len0 - 48));
        try {
            return decrypt(decode, fromHex(keyStr));
        } catch (Exception e) {
            // Decryption errors are rethrown as CtRuntimeException carrying only the original
            // message.
            throw new CtRuntimeException(e.getMessage());
        }
    }
}
