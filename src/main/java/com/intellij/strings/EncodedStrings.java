/*
 * Decodes a time zone id with DES when the class loads, then builds midnight dates in that zone on
 * request. createDateWithKey opens a Calendar in the decoded zone with Locale.US and passes it to
 * createDate, which clears it and sets the date. The strings field is set to null at load and is
 * otherwise reached only through its accessors.
 */
package com.intellij.strings;

import com.intellij.ide.runtime.keys.KeySource;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 *   Holds a protected time zone id and builds dates in that zone.
 */
public class EncodedStrings {
  private static String[] strings;
  private static final long seed = KeySource.create(123753388512446978L, 7921321372870711058L, null).derive(170121857092805L);
  private static final String zoneId;
  
  /**
   *   Builds a Date from the pieces in the protected time zone.
   */
  public static Date createDateWithKey(int year, int month, int day, long key) {
    
    long dateKey = key ^ EncodedStrings.seed;
    // TimeZone.getTimeZone falls back to GMT for an unknown id, so a bad decoded id gives GMT
    // dates rather than an error.
    return createDate(year, month, day, 
      Calendar.getInstance(TimeZone.getTimeZone(zoneId), Locale.US));
  }
  
  /**
   *   Clears the calendar and builds the Date object with it.
   */
  public static Date createDate(int year, int month, int day, Calendar calendar) {
    
    // clear resets every field, including the time of day, so the result is midnight on that day
    // in the calendar's zone; month is zero-based.
    calendar.clear();
    calendar.set(year, month, day);
    return calendar.getTime();
  }
  
  public static void setStrings(String[] strings) {
    
    EncodedStrings.strings = strings;
  }
  
  public static String[] getStrings() {
    
    return strings;
  }
  static {
    
    try {
      long key = EncodedStrings.seed ^ 0x6b644dc7c4b0L;
     setStrings(null);
      Cipher desCipher, des;
      
      desCipher = des = Cipher.getInstance("DES/CBC/PKCS5Padding");
      
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      
      byte[] keyBytes = new byte[8];
      
      // Key bytes are taken most significant first, as in DataRecord.
      keyBytes[0] = (byte)(key >>> 56);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(key << i * 8 >>> 56);
      
      DESKeySpec keySpec = new DESKeySpec(keyBytes);
      desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec),
        new IvParameterSpec(new byte[8]));
      
      String bytes = "";
      
      // zoneId is final and read by createDateWithKey, so it must be assigned here.
      zoneId = decodeBytes(des.doFinal(bytes.getBytes("ISO-8859-1"))).intern();
      
    }
      catch (Throwable ex) {
        // Any failure stops this class from loading, and with it DataRecord's static initializer,
        // which asks for dates.
        throw sneakyThrow(ex);
      }
  }
  
  /**
   * Uses the same modified UTF-8 decoding as DataRecord.decodeBytes.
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
    
    return new String(t, 0, c);
  }
  
  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
