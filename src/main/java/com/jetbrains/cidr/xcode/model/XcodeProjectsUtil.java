/*
 * Helpers that turn project names and paths into strings. Runs of whitespace become underscores,
 * and a full path becomes a fixed-length letter hash.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.util.io.DigestUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class XcodeProjectsUtil {
  private XcodeProjectsUtil() { }
  
  @NotNull
  public static String getEscapedProjectName(@NotNull String projectName) {
    return ESCAPE_WHITESPACES_PATTERN.matcher(projectName).replaceAll("_");
  }

  // Encodes the MD5 digest of the path as 28 lowercase letters, 14 for each half of the digest.
  @NotNull
  public static String getUniqueProjectHash(@NotNull String fullPath) {
    int len = 28;
    char[] hash = new char[len];
    byte[] bytes = fullPath.getBytes(StandardCharsets.UTF_8);
    byte[] digest = DigestUtil.md5().digest(bytes);

    BigInteger base = BigInteger.valueOf(26);
    // The low half of the digest (bytes 8 to 15) fills the last 14 characters first, with the
    // least significant base-26 digit rightmost.
    BigInteger current = toUnsignedBigInteger(digest, 8, 16);

    for (int i = len - 1; i >= 0; i--) {
      hash[i] = (char)('a' + current.remainder(base).byteValue());
      current = current.divide(base);
      // After index 14 is written, the high half (bytes 0 to 7) fills indices 13 down to 0.
      // Fourteen base-26 digits exceed 2^64, so each half is encoded in full and its leading
      // characters may be 'a'.
      if (i == 15 - 1) { // 14
        current = toUnsignedBigInteger(digest, 0, 8);
      }
    }

    return new String(hash);
  }

  private static final Pattern ESCAPE_WHITESPACES_PATTERN = Pattern.compile("\\s+");
  
  private static BigInteger toUnsignedBigInteger(byte[] bytes, int from, int to) {
    byte[] slice = Arrays.copyOfRange(bytes, from, to);
    // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a set high bit never gives
    // a negative value and the remainder stays within 0 to 25.
    return new BigInteger(1, slice);
  }
}
