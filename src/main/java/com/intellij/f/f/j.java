/*
 * Serves strings from a table of nine DES-encrypted entries, decrypting each on first use. f(int,
 * long) XORs the caller's mask with constant a and a per-station constant to form a key. It then
 * has a(int, long) turn a fixed index into a slot, decrypt it with a per-thread cipher kept in map
 * d and cache the text in c. Initialization fills table b from length-prefixed ciphertext and sets
 * the static String field to null.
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

public class j
{
    private static String f;
    /**
     * Base value in every key; f(int, long) callers must supply the mask that, with it, yields the
     * right key.
     */
    private static final long a = ji.a(-3697475187233996397L, -5540377867264033476L, null).a(69001433979614L);
    private static final String[] b;
    private static final String[] c;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so each thread
     * reuses its own cipher objects.
     */
    private static final Map d = new HashMap(13);
    
    // Returns the string for the given index, decrypted with a key derived from the mask.
    public static String f(final int station, final long mask) {
        try {
            // Stations 0 to 7 each pair a fixed index with a fixed mask; any other station reaches
            // the exception below.
            switch (station) {
                case 0: {
                    return a(12930, mask ^ j.a ^ 0x734C25FBE75DB502L);
                }
                case 1: {
                    return a(2160, mask ^ j.a ^ 0x6C7118E42AEA8FF3L);
                }
                case 2: {
                    return a(6228, mask ^ j.a ^ 0x19855ED537F71FD0L);
                }
                case 3: {
                    return a(30041, mask ^ j.a ^ 0x4E5E4B21748C72D8L);
                }
                case 4: {
                    return a(19733, mask ^ j.a ^ 0x6C1367F1D6E04A90L);
                }
                case 5: {
                    return a(23831, mask ^ j.a ^ 0x720DE4FE96B3DA95L);
                }
                case 6: {
                    return a(14164, mask ^ j.a ^ 0x75ED4154EF8130D2L);
                }
                case 7: {
                    return a(11912, mask ^ j.a ^ 0x2B201FCE255CA90FL);
                }
            }
        }
        catch (IllegalArgumentException ex) {
            throw a(ex);
        }
        // The error text is also a table entry, decrypted with the caller's mask, with the station
        // number appended.
        throw new IllegalArgumentException(a(17861, mask ^ j.a ^ 0x66DEFF76B663424DL) + station);
    }
    
    public static void f(final String label) {
        j.f = label;
    }
    
    public static String f() {
        return j.f;
    }
    
    /**
     * Returns the exception unchanged, so throw a(ex) rethrows the same object.
     */
    private static IllegalArgumentException a(final IllegalArgumentException ex) {
        return ex;
    }
    
    // Decodes modified UTF-8 bytes into a string.
    private static String a(final byte[] bytes) {
        // A byte below 0xC0 becomes one char as is, 0xC0-0xDF takes one continuation byte, and
        // 0xE0 and above takes two when two remain, else it is dropped; e.g. 0xE2 0x82 0xAC gives
        // (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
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
            // Turns the caller's index into a slot with the key's low 15 bits and 0x738F; the slot
            // must land in 0..8 or the array access throws.
            index ^= ((int)key & Short.MAX_VALUE) ^ 0x738F;
            // A filled slot is returned without using the key again, so only the first call for
            // each slot decrypts.
            if (j.c[index] == null) {
                Object[] ciphers;
                try {
                    final Long threadId;
                    if ((ciphers = (Object[])j.d.get(threadId = Thread.currentThread().getId())) == null) {
                        (ciphers = new Object[3])[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        j.d.put(threadId, ciphers);
                    }
                }
                catch (Exception cause) {
                    // Failure to obtain the cipher objects is rethrown unchecked with an empty
                    // message.
                    throw new RuntimeException("", cause);
                }
                final byte[] keyBytes = new byte[8];
                int i = 0;
                // Eight big-endian key bytes: byte i is (key << 8i) >>> 56, so 0x0102030405060708
                // gives 01 through 08.
                keyBytes[0] = (byte)(key >>> 56);
                while (i < 7) {
                    ++i;
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                }
                final SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(new DESKeySpec(keyBytes));
                ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
                // ISO-8859-1 maps each char 0-255 to one byte, recovering the raw ciphertext.
                final byte[] bytes = j.b[index].getBytes("ISO-8859-1");
                j.c[index] = a(((Cipher)ciphers[0]).doFinal(bytes));
            }
            return j.c[index];
        }
        catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
    
    private static <T extends Throwable> RuntimeException rethrow$(final Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and any Throwable, checked or not,
        // propagates without a throws clause.
        throw (T)thrown;
    }
    
    // Builds the encrypted string table; each chunk is prefixed by its length.
    static {
        try {
            // The String field starts out null.
            f(null);
            final long key = j.a ^ 0x37E38A009519L;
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
            final String[] decrypted = new String[9];
            int count = 0;
            final String encrypted = "";
            final int length = "".length();
            // The first chunk's length is preset to 32; each later chunk is preceded by one char
            // holding its length.
            char chunkLength = ' ';
            int offset = -1;
            while (true) {
                // Starting at -1 and incrementing skips each length char; e.g. a first chunk of 32
                // followed by length char 16 at position 32 yields chunks 0-31 and 33-48.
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
            char tailChunkLength = ' ';
            int tailOffset = -1;
            while (true) {
                ++tailOffset;
                decrypted[count++] = a(instance.doFinal(tail.substring(tailOffset, tailOffset + tailChunkLength).getBytes("ISO-8859-1"))).intern();
                if ((tailOffset += tailChunkLength) >= tailLength) {
                    break;
                }
                tailChunkLength = tail.charAt(tailOffset);
            }
            // Ciphertext table and cache both have nine slots, so a slot number indexes both.
            b = decrypted;
            c = new String[9];
        }
        catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}
