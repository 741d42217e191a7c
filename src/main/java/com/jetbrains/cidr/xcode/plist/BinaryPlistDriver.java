/*
 * Reads binary plists by giving each stream to a new BinaryPlistParser, so no parse state is
 * shared between calls; write always throws UnsupportedOperationException.
 */
package com.jetbrains.cidr.xcode.plist;

import com.jetbrains.cidr.xcode.InvalidSpecException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

// Binary Plists parser.
public class BinaryPlistDriver extends PlistDriverBase {
  @Override
  @NotNull
  public Plist read(@NotNull InputStream stream) throws IOException, InvalidSpecException {
    final Plist result = new BinaryPlistParser().parse(stream);
    return result;
  }

  @Override
  public void write(@NotNull Plist plist, @NotNull OutputStream stream) {
    throw new UnsupportedOperationException();
  }

}
