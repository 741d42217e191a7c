// Stand-in for the host platform's StreamUtil.
package com.intellij.openapi.util.io;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
  private StreamUtil() {
  }

  public static byte[] loadFromStream(InputStream stream) throws IOException {
    return stream.readAllBytes();
  }
}
