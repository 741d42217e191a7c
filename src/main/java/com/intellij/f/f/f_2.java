/*
 * Turns a Date into an int by formatting it with a pattern decrypted once during class
 * initialization and parsing the resulting text. A separate static int array is only stored and
 * returned.
 */
package com.intellij.f.f;

import com.intellij.ide.f.o.ji;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class f_2
{
    private static int[] f;
    /**
     * Base value that, with a fixed mask, yields the DES key for the pattern.
     */
    private static final long a = ji.a(-8951574368880015942L, 7981633696616304779L, null).a(181749979811631L);
    private static final String b;
    
    // Formats the date with the decrypted pattern and parses the result as a number.
    public static int f(final long mask, final Date date) {
        final long key = f_2.a ^ mask;
        // Locale.US fixes the symbols used; Integer.valueOf throws NumberFormatException unless
        // the formatted text is a decimal int, and the Integer is unboxed on return.
        return Integer.valueOf(new SimpleDateFormat(f_2.b, Locale.US).format(date));
    }
    
    public static void f(final int[] fields) {
        // Stores the caller's array itself, so changes through either reference are seen by both.
        f_2.f = fields;
    }
    
    public static int[] f() {
        return f_2.f;
    }
    
    // Decodes modified UTF-8 bytes into a string.
    private static String a(final byte[] bytes) {
        // Output holds at most bytes.length chars; a byte of 0xE0 or above with fewer than two
        // bytes left produces nothing.
        int count = 0;
        final char[] chars = new char[bytes.length];
        for (int i = 0, length = bytes.length; i < length; ++i) {
            final int value;
            if ((value = (0xFF & bytes[i])) < 192) {
                chars[count++] = (char)value;
            }
            else if (value < 224) {
                chars[count++] = (char)(((value & 0x1F) << 6 | (bytes[++i] & 0x3F)) & 0xFFFF);
            }
            else if (i < length - 2) {
                chars[count++] = (char)(((value & 0xF) << 12 | (bytes[++i] & 0x3F) << 6 | (bytes[++i] & 0x3F)) & 0xFFFF);
            }
        }
        return new String(chars, 0, count);
    }
    
    private static <T extends Throwable> RuntimeException rethrow$(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    // Decrypts the date pattern.
    static {
        try {
            final long key = f_2.a ^ 0x50BE1802B2EL;
            // The array stays null until f(int[]) is called.
            f(null);
            final Cipher instance;
            final Cipher cipher = instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            int i = 0;
            // Eight big-endian key bytes: byte i is (key << 8i) >>> 56.
            keyBytes[0] = (byte)(key >>> 56);
            while (i < 7) {
                ++i;
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero 8-byte IV.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Interned once; every f(long, Date) call reuses this pattern.
            b = a(instance.doFinal("".getBytes("ISO-8859-1"))).intern();
        }
        catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}
