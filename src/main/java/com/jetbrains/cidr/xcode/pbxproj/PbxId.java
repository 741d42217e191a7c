/*
 * Wraps the text of a project object id, and takes equality, hashing and string forms from that
 * text. It makes new ids, either random 24-character hex ids that start with a prefix from the
 * user name or the next id by hex increment, and gives a comparator for sorting ids.
 */
package com.jetbrains.cidr.xcode.pbxproj;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SystemProperties;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Random;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PbxId {
  /**
   * Hex of the user name's hashCode, cut to at most five characters and uppercased.
   */
  private static final String USER_PREFIX = StringUtil.toUpperCase(StringUtil.first(Integer.toHexString(SystemProperties.getUserName().hashCode()), 5, false));

  @NonNls private static final String CHARS = "0123456789ABCDEF";
  private static final Random RANDOM = new Random();

  public static final PbxId NONE = fromString("");

  private final @NotNull String text;

  /**
   * Nulls sort first. At the first differing character '_' sorts after any other (so "_" follows
   * "a"), otherwise the character codes decide, and on a shared prefix the shorter id comes first.
   */
  public static final Comparator<PbxId> COMPARATOR = (id1, id2) -> {
    if (id1 == null) return id2 == null ? 0 : -1;
    if (id2 == null) return 1;

    final String key1 = id1.asString();
    final String key2 = id2.asString();
    final int len1 = key1.length();
    final int len2 = key2.length();

    for (int i = 0, l = Math.min(len1, len2); i < l; i++) {
      final char c1 = key1.charAt(i);
      final char c2 = key2.charAt(i);
      if (c1 == c2) continue;

      if (c1 == '_') return 1;
      if (c2 == '_') return -1;

      return c1 - c2;
    }
    return len1 - len2;
  };

  private PbxId(@NotNull String text) {
    this.text = text;
  }

  public static PbxId fromString(@NotNull String text) {
    return new PbxId(text);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof PbxId)) return false;
    return text.equals(((PbxId)obj).text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  @NotNull
  public String asString() {
    return text;
  }

  @Override
  public String toString() {
    return text;
  }

  /**
   * Reads the text as hex and adds one, so leading zeros are lost: "0A" gives "B". Text that is
   * not hex makes BigInteger throw.
   */
  public PbxId nextUniqueId() {
    BigInteger i = new BigInteger(text, 16);
    i = i.add(BigInteger.valueOf(1));
    final PbxId result = fromString(StringUtil.toUpperCase(i.toString(16)));
    return result;
  }

  public static PbxId newUniqueId() {
    final StringBuilder builder = new StringBuilder();
    builder.append(USER_PREFIX);
    final int remains = 24 - builder.length();
    for (int i = 0; i < remains; i++) {
      builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
    }
    return fromString(builder.toString());
  }
}
