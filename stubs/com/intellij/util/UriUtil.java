// Stand-in for the host platform's UriUtil: URL text helpers.
package com.intellij.util;

import com.intellij.openapi.util.Couple;

public final class UriUtil {
  private UriUtil() {
  }

  /** The scheme before "://" and the rest; an empty scheme when there is none. */
  public static Couple<String> splitScheme(String url) {
    int index = url.indexOf("://");
    if (index < 0) return Couple.of("", url);
    return Couple.of(url.substring(0, index), url.substring(index + 3));
  }
}
