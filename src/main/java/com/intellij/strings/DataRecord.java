/*
 * Defines a mutable record of an index, four int fields, a name and two dates, with value
 * equality, shallow cloning and a multi-line text form, plus one shared instance built when the
 * class loads. The static initializer decrypts a table of nine strings with DES and then fills
 * that instance. lookupString later decrypts table entries on demand into decodedCache, choosing
 * the entry from a number mixed with a long key. toString gets its labels through lookupString,
 * gets the kind and level text from other classes, and bumps a call counter. The static fields
 * must be set in textual order before instance is built, because lookupString reads them.
 */
package com.intellij.strings;

import com.intellij.ide.runtime.CallCounter;
import com.intellij.ide.runtime.keys.KeySource;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A named record with numeric fields and a start and end date.
 */
public class DataRecord implements Cloneable {
    /**
     * Shared record built in the static initializer once the string tables exist; it is public and
     * not final, so callers can replace it.
     */
    public static DataRecord instance;
    static private int mode;
    
    /**
     * Defaults to -1, and the static initializer leaves it there; equals compares it and toString
     * prints it.
     */
    public int index = -1;
    public int kind;
    public int level;
    public int count;
    public int flags;
    public String name;
    public Date startDate;
    public Date endDate;
    
    /**
     * Set before the static block runs, because static initializers run in textual order; each key
     * in this class is this value XORed with a constant.
     */
    private static final long seed = KeySource.create(1282761203830461205L, 1784323382964047006L, null).derive(241435822695163L);
    private static final String[] encodedStrings;
    /**
     * Decoded text filled lazily, one slot per entry of encodedStrings; a null slot means the
     * entry is not decoded yet.
     */
    private static final String[] decodedCache;
    /**
     * Per-thread cipher objects keyed by thread id, read and filled by lookupString.
     */
    private static final Map threadCache;
    
    static {
        try {
            //variables needed for string protection
            
            long key = seed ^ 0x1056c5a70fa7L;
            // Passed on to EncodedStrings.createDateWithKey for the two dates below.
            long dateKey = key ^ 0x310b7f167b81L;
            
            threadCache = new HashMap(13);
            // Sets mode to 98, so modeCode returns 0 unless setMode(0) is called later.
            setMode(98);
            
            // first layer of the string table
            Cipher desCipher, des;
            desCipher = des = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Splits key into eight bytes, most significant first: byte i is (key << 8i) >>> 56,
            // so key 0x0102030405060708 gives 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            // Zero IV, the same IV lookupString uses, so both decrypt the same way.
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            
            String[] table = new String[9];
            int next = 0;
            
            // each packed part is preceded by its length; the first one is 32 long
            String packed = "";
            int packedLength = ""
                    .length();
            char size = ' ';
            int pos = -1;
            // Each round first steps pos past the length char, decrypts size chars into the next
            // table slot, and then reads the following length char.
            while (true) {
                pos++;
                // ISO-8859-1 maps each char from 0 to 255 to one byte, so the string carries the
                // cipher text byte for byte.
                table[next++] = decodeBytes(des.doFinal(
                        packed.substring(pos, pos + size).getBytes("ISO-8859-1"))).intern();
                if ((pos += size) >= packedLength)
                    break;
                size = packed.charAt(pos);
            }
            
            // This second run keeps filling table from where next was left.
            String packedMore = "";
            int packedMoreLength = ""
                    .length();
            char sizeMore = ' ';
            int posMore = -1;
            while (true) {
                posMore++;
                table[next++] = decodeBytes(des.doFinal(
                        packedMore.substring(posMore, posMore + sizeMore).getBytes("ISO-8859-1"))).intern();
                if ((posMore += sizeMore) >= packedMoreLength)
                    break;
                sizeMore = packedMore.charAt(posMore);
            }
            
            // Both tables must be assigned before the lookupString call below, which reads them.
            encodedStrings = table;
            decodedCache = new String[9];
            
            // The fields are filled one by one; name is decrypted through lookupString with the
            // same key used for the table.
            instance = new DataRecord();
            
            //protected string
            
            instance.name =
                    DataRecord.lookupString(15401,
              0x73d7ce3c74435a54L ^ key);
            
            instance.kind = 0;
            
            instance.level = 1;
            
            instance.count = 1;
            
            instance.flags = 0;
            
            // Calendar months start at zero, so month 1 is the second month, and endDate falls one
            // day after startDate. This call loads EncodedStrings, whose static block decodes the
            // zone id first.
            instance.startDate = EncodedStrings.createDateWithKey(1995,
              1,
              1,
              dateKey);
            
            instance.endDate = EncodedStrings.createDateWithKey(1995,
              1,
              2,
              dateKey);
        }
        catch (Throwable ex) {
            // Rethrows the original failure unchanged, so class initialization fails and
            // DataRecord cannot be used.
            throw sneakyThrow(ex);
        }
    }
    
    /**
     * clones this instance
     */
    @Override
    public Object clone() {
        
        try {
            // Object.clone copies fields shallowly, so the clone shares name and both Date objects
            // with the original; changing a Date through one is seen by the other. The catch path
            // that returns null is not reached, because the class implements Cloneable.
            return super.clone();
        }
        catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * two data records are equal when all of their fields are equal.
     */
    @Override
    public boolean equals(Object obj) {
        
        if (this == obj) return true;
        if (!(obj instanceof DataRecord)) return false;
        DataRecord e = (DataRecord)obj;
        
        // Dates and name match when both are null or when equals holds; a null on only one side
        // gives false.
        return this.index == e.index && this.kind == e.kind &&
            this.level == e.level && this.count == e.count &&
            this.flags == e.flags &&
            ((this.endDate == null && e.endDate == null) || (this.endDate != null && endDate.equals(e.endDate))) &&
            ((this.startDate == null && e.startDate == null) || (this.startDate != null && startDate.equals(e.startDate))) &&
            ((this.name == null && e.name == null) || (this.name != null && name.equals(e.name)));
    }
    
    /**
     * we will take the hash code by the non-null String.
     */
    @Override
    public int hashCode() {
        
        // Only name feeds the hash, which stays consistent with equals because equal records have
        // equal names; records that differ only in other fields collide.
        if (name == null)
            return 0;
        else
            return name.hashCode();
    }
    
    @Override
    public String toString() {
        
        //variables needed for string protection
        long key = seed ^ 0x3c6a695c47a1L;
        // theKey is split for EncryptedStrings.errorMessage: s1 takes the top 16 bits, s2 the next
        // 16 and s3 the low 32, so 0x0001000200000003 gives 1, 2 and 3.
        long theKey = key ^ 0x7c852a340c72L;
        // split the key into the parts the kind text lookup takes
        short s1 = (short)(theKey >>> 48);
        short s2 = (short)(theKey << 16 >>> 48);
        int s3 = (int)(theKey << 32 >>> 32);
        
        long theLevelKey = key ^ 0x16ff9c81deefL;
        
        // Each line is a label from lookupString followed by a field value, and each label uses
        // its own constant XORed with key.
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("\n");
        
        buffer.append(DataRecord.lookupString(18605,
          0x4ac76224a4ae6deL ^ key) + name + "\n");
        
        buffer.append(DataRecord.lookupString(10420,
          0x76479c998b9786c6L ^ key) + index + "\n");
        
        // Fetched before the text is built; only whether it is null is used, to decide whether the
        // call is counted.
        int[] tmpFields = DateFormatter.getDateFields();
        
        buffer.append(DataRecord.lookupString(13183,
          0x13200b471b679d0eL ^ key) +
                EncryptedStrings.errorMessage(kind, s1, s2, s3) + "\n");
        
        buffer.append(DataRecord.lookupString(31027,
          0x72b72ce4846a5743L ^ key) +
                LabelStrings.resolveText(level, theLevelKey) + "\n");
        
        buffer.append(DataRecord.lookupString(5572,
          0x67f2299699fabbb3L ^ key) + count + "\n");
        
        buffer.append(DataRecord.lookupString(5191,
          0x44502bf9fd1e3a31L ^ key) + flags + "\n");
        
        buffer.append(DataRecord.lookupString(6024,
          0x6fa9f47a3ea5b9fdL ^ key) + startDate + "\n");
        
        buffer.append(DataRecord.lookupString(17387,
          0x12e4847a515c6d9fL ^ key) + endDate + "\n");
        
        String record = buffer.toString();
        
        // count this call when the date fields are present
        int[] dateFields = tmpFields;
        // Adds one to CallCounter's count through its getter and setter, after the text is
        // complete.
        if (dateFields != null) CallCounter.setCount(CallCounter.getCount() + 1);
        
        return record;
    }
    /**
     * Maps an index and a key to a slot in encodedStrings, decrypts that entry with DES under the
     * key on first use, and returns the cached text after that.
     */
    static private String lookupString(int index, long key) {
        
        try {
            // Mixes in the low 15 bits of key and 0x4bfb; for example, index 0x4bfb with key low
            // bits 0 gives slot 0. A slot outside 0 to 8 throws ArrayIndexOutOfBoundsException,
            // which is rethrown below.
            index = (index ^ ((int)key & 0x7fff) ^ 0x4bfb);
            
            if (decodedCache[index] == null) {
                
                Object[] cipherFactoryIV = null;
                
                // one cipher, key factory and IV per thread
                try {
                    // A Cipher keeps state, so each thread gets its own cipher, key factory and
                    // zero IV, created on its first call.
                    Long currentThreadID = Thread.currentThread().getId();
                    cipherFactoryIV = (Object[])threadCache.get(currentThreadID);
                    if (cipherFactoryIV == null) {
                        cipherFactoryIV = new Object[3];
                        cipherFactoryIV[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherFactoryIV[1] = SecretKeyFactory.getInstance("DES");
                        cipherFactoryIV[2] = new IvParameterSpec(new byte[8]);
                        threadCache.put(currentThreadID, cipherFactoryIV);
                    }
                }
                catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }

                // derive proper bytes from the long key
                byte[] keyBytes = new byte[8];
                
                // Uses the same most-significant-first split as the static initializer, so a given
                // key always yields the same DES key.
                keyBytes[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; i++)
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                
                javax.crypto.spec.DESKeySpec keySpec =
                        new javax.crypto.spec.DESKeySpec(keyBytes);
                
                // The cipher is initialized again on each cache miss, because each entry can use a
                // different key.
                SecretKey desKey =
                        ((SecretKeyFactory)cipherFactoryIV[1]).generateSecret(keySpec);
                
                ((Cipher)cipherFactoryIV[0]).init(Cipher.DECRYPT_MODE, desKey,
                        (IvParameterSpec)cipherFactoryIV[2]);
                
                // Once stored, the slot serves every later call that maps to it, whatever key is
                // passed.
                byte[] bytes = encodedStrings[index].getBytes("ISO-8859-1");
                
                // cache the decoded string
                decodedCache[index] = decodeBytes(
                        ((Cipher)cipherFactoryIV[0]).doFinal(bytes));
            }
            
            return decodedCache[index];
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
        
    }
    static public void setMode(int value) { mode = value; }
    static public int getMode() { return mode; }
    /**
     * Returns 4 when mode is 0 and 0 otherwise; with the 98 set at load, this gives 0.
     */
    static public int modeCode() {
        int temp0 = getMode();
        
        return temp0 == 0 ? 4 : 0;
    }
    
    /**
     * Decodes bytes as modified UTF-8: a byte below 0xC0 becomes one char as it is, 0xC0 to 0xDF
     * starts a two-byte char, and 0xE0 or above starts a three-byte char only when two more bytes
     * follow, otherwise it is dropped. For C3 A9, (0x03 << 6) | 0x29 gives 0xE9.
     */
    private static String decodeBytes(byte[] b) {
        
        char[] t = new char[b.length];
        int i = 0, c = 0, value = 0;
        
        for (; i < b.length; i++)
            if ((value = b[i] & 0xff) < 0xc0)
                t[c++] = (char)value;
            else if (value < 0xe0)
                t[c++] = (char)((char)(value & 0x1f) << 6 |
                        (char)(b[++i] & 0x3f));
            else if (i < b.length - 2)
                t[c++] = (char)((char)(value & 0x0f) << 12 |
                        (char)(b[++i] & 0x3f) << 6 |
                        (char)(b[++i] & 0x3f));
        
        // c counts the chars written, which is at most b.length, so only that prefix of t is used.
        return new String(t, 0, c);
    }
    
    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape with no throws clause, and the
        // RuntimeException return type lets callers write throw sneakyThrow(ex) even though it
        // never returns.
        throw (T) thrown;
    }
}
