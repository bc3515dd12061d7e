package lbl.akenti.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash names, unique ids and free file names for certificates.
 */
public final class Util {

    private Util() {
    }

    /**
     * The first four bytes of the MD5 digest read little-endian, as 8 lowercase hex digits: the
     * name openssl's -subject_hash_old gives to the DER encoding of a subject.
     */
    public static String createHashName(byte[] data) {
        byte[] md5;
        try {
            md5 = MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
        StringBuffer sbuf = new StringBuffer();
        for (int i = 3; i >= 0; i--) {
            sbuf.append(Character.forDigit((md5[i] >> 4) & 0xf, 16));
            sbuf.append(Character.forDigit(md5[i] & 0xf, 16));
        }
        return sbuf.toString();
    }

    /** The hash name of the UTF-8 bytes of a string. */
    public static String createHashName(String str) {
        try {
            return createHashName(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** A unique id: the hash name followed by the current time in milliseconds. */
    public static String createUniqueID(String hashName) {
        return hashName + "-" + System.currentTimeMillis();
    }

    /** The first name prefix0, prefix1, ... that no file has yet. */
    public static String createFileName(String prefix) {
        int n = 0;
        while (new File(prefix + n).exists()) {
            n++;
        }
        return prefix + n;
    }
}
