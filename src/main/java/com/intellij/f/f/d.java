/*
 * Serves strings from a table that is DES-decrypted lazily, one entry at a time. Class
 * initialization splits packed ciphertext into table b. f(int, short, short, int) folds its last
 * three arguments and constant a into a 64-bit key, then, for each station, passes a fixed index
 * and an adjusted key to a(int, long). That method derives the DES key, decrypts the slot once and
 * caches the text in c, using cipher objects kept per thread in map d. A separate static int, set
 * to 68 first thing during initialization, decides what f() returns.
 */
package com.intellij.f.f;

import com.intellij.ide.f.o.ji;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class d
{
    private static int f;
    
    /**
     * Returns the exception unchanged, so throw a(ex) rethrows the same object.
     */
    private static IllegalArgumentException a(final IllegalArgumentException ex) {
        return ex;
    }

    /**
     * Base value mixed into every derived key, both in the static block and in f(int, short,
     * short, int).
     */
    private static final long a = ji.a(-8199516545407405646L, 1519459879951141896L, null).a(14827432161727L);
    private static final String[] b;
    private static final String[] c;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so each thread
     * reuses its own cipher objects.
     */
    private static final Map d = new HashMap(13);
    
    // Returns the string for the given index; the other three parts make up the decryption key.
    public static String f(final int station, final short machineID, final short day, final int part) {
        // Packs the key: machineID fills bits 48-63, day's low 16 bits land in bits 32-47 because
        // the shift pair drops its sign extension, and part fills bits 0-31; e.g. machineID 1, day
        // 2, part 3 give 0x0001000200000003 before the XOR with a.
        final long key = ((long)machineID << 48 | (long)day << 48 >>> 16 | (long)part << 32 >>> 32) ^ a;
        try {
            // Stations 1 and 4 to 11 each pair a fixed index with a fixed mask; any other station
            // leaves the switch and reaches the exception below.
            switch (station) {
                case 1: {
                    return a(7154, key ^ 0x6F6910A27424B35BL);
                }
                case 4: {
                    return a(30691, key ^ 0x7A75EDA640AC5F4BL);
                }
                case 5: {
                    return a(6062, key ^ 0x567E136356DBF05L);
                }
                case 6: {
                    return a(23637, key ^ 0x79EB458EDE18F4FFL);
                }
                case 7: {
                    return a(28397, key ^ 0x28FE53BD214EC640L);
                }
                case 8: {
                    return a(17490, key ^ 0x7A5F01EC4B05ECFEL);
                }
                case 9: {
                    return a(12033, key ^ 0x425278005D2D87AEL);
                }
                case 10: {
                    return a(23172, key ^ 0x6C2622A7EBABF22AL);
                }
                case 11: {
                    return a(555, key ^ 0x5EFE66DAF4A8AA8AL);
                }
            }
        }
        catch (IllegalArgumentException ex) {
            throw a(ex);
        }
        // The error text is itself a table entry, decrypted the same way, with the station number
        // appended.
        throw new IllegalArgumentException(a(28290, key ^ 0x4C15A4A97736C622L) + station);
    }
    
    public static void f(final int value) {
        f = value;
    }
    
    public static int u() {
        return f;
    }
    
    /**
     * Returns 70 only while the stored value is 0; after initialization stores 68 it returns 0
     * until f(0) is called.
     */
    public static int f() {
        final int mode = u();
        try {
            if (mode == 0) {
                return 70;
            }
        }
        catch (IllegalArgumentException ex) {
            throw a(ex);
        }
        return 0;
    }
    
    // Decodes modified UTF-8 bytes into a string.
    private static String a(final byte[] bytes) {
        // A byte below 0xC0 becomes one char as is, 0xC0-0xDF takes one continuation byte, and
        // 0xE0 and above takes two when two remain, else it is dropped; e.g. 0xC3 0xA9 gives (0x03
        // << 6) | 0x29 = 0xE9.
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
    
    // Decrypts and caches one table entry, using a per-thread cipher.
    private static String a(int index, final long key) {
        try {
            // Turns the caller's index into a slot using the key's low 15 bits and 0x5175; the
            // result must fall in 0..9, the table's size, or the array access throws.
            index ^= ((int)key & Short.MAX_VALUE) ^ 0x5175;
            // A filled slot is returned without using the key again, so only the first call for
            // each slot decrypts.
            if (c[index] == null) {
                Object[] ciphers;
                try {
                    final Long threadId;
                    if ((ciphers = (Object[])d.get(threadId = Thread.currentThread().getId())) == null) {
                        (ciphers = new Object[3])[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        d.put(threadId, ciphers);
                    }
                }
                catch (Exception cause) {
                    // Failure to obtain the cipher objects is rethrown unchecked with an empty
                    // message.
                    throw new RuntimeException("", cause);
                }
                final byte[] keyBytes = new byte[8];
                int i = 0;
                // Splits the key into eight big-endian bytes: byte i is (key << 8i) >>> 56, so
                // 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
                keyBytes[0] = (byte)(key >>> 56);
                while (i < 7) {
                    ++i;
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                }
                final SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(new DESKeySpec(keyBytes));
                ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
                // ISO-8859-1 maps each char 0-255 to exactly one byte, recovering the raw
                // ciphertext from the string.
                final byte[] bytes = b[index].getBytes("ISO-8859-1");
                c[index] = a(((Cipher)ciphers[0]).doFinal(bytes));
            }
            return c[index];
        }
        catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
    
    /**
     * Throws any Throwable unchecked: T is erased, so the cast does nothing at run time and
     * checked exceptions pass without a throws clause; the return type only lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrow$(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    // Builds the encrypted string table; each chunk is prefixed by its length.
    static {
        try {
            // Stored first, so from here on f() returns 0 unless another value is set.
            f(68);
            final long key = a ^ 0x3CBD44E810C5L;
            final Cipher instance;
            final Cipher cipher = instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            int i = 0;
            keyBytes[0] = (byte)(key >>> 56);
            while (i < 7) {
                ++i;
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] decrypted = new String[10];
            int count = 0;
            final String encrypted = "";
            final int length = "".length();
            // The first chunk's length is preset to 16; each later chunk is preceded by one char
            // holding its length.
            char chunkLength = '\u0010';
            int offset = -1;
            while (true) {
                // Starting at -1 and incrementing skips each length char; e.g. a first chunk of 16
                // followed by length char 8 at position 16 yields chunks 0-15 and 17-24.
                ++offset;
                decrypted[count++] = a(instance.doFinal(encrypted.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                if ((offset += chunkLength) >= length) {
                    break;
                }
                chunkLength = encrypted.charAt(offset);
            }
            // A second packed string continues filling the same array from the current count.
            final String tail = "";
            final int tailLength = "".length();
            char tailChunkLength = '\u0010';
            int tailOffset = -1;
            while (true) {
                ++tailOffset;
                decrypted[count++] = a(instance.doFinal(tail.substring(tailOffset, tailOffset + tailChunkLength).getBytes("ISO-8859-1"))).intern();
                if ((tailOffset += tailChunkLength) >= tailLength) {
                    break;
                }
                tailChunkLength = tail.charAt(tailOffset);
            }
            // The ciphertext table and the empty cache share the size 10, so slot numbers index
            // both.
            b = decrypted;
            c = new String[10];
        }
        catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}
