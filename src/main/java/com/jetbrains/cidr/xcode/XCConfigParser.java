/*
 * Parses an xcconfig file into a Dictionary by walking its lines in order. Comments are stripped
 * first, include lines recurse into the named file relative to the including file's folder, and
 * setting lines go through setAttribute, so a later line replaces an earlier value. One visited
 * set is shared across the whole recursion.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the build settings of an .xcconfig file: SETTING = value lines, with // comments and
 * #include "other.xcconfig" (#include? for an optional one) read in place, relative to the file.
 * A later line overrides an earlier one.
 */
public final class XCConfigParser {
  /**
   * Group 1 is "?" only for an optional include; group 2 is the path between the quotes.
   */
  private static final Pattern INCLUDE = Pattern.compile("#include(\\?)?\\s+\"([^\"]*)\"");
  /**
   * Group 1 is the name with any bracketed conditions, e.g. OTHER_CFLAGS[sdk=iphoneos*]; group 2
   * is everything after the first '='.
   */
  private static final Pattern SETTING = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*(?:\\[[^\\]]*\\])*)\\s*=(.*)");

  private XCConfigParser() {
  }

  @NotNull
  public static Dictionary parseFile(@NotNull PBXProjectFile projectFile, @Nullable VirtualFile file) {
    final Dictionary result = new Dictionary();
    if (file != null) {
      read(file, result, new HashSet<>());
    }
    return result;
  }

  private static void read(@NotNull VirtualFile file, @NotNull Dictionary result, @NotNull Set<VirtualFile> visited) {
    // add returns false for a file already read. A file included twice, or through a cycle, is
    // therefore skipped, and its values are not applied a second time.
    if (!visited.add(file)) return;
    final String text;
    try {
      text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      // An unreadable file adds nothing, and settings read before it stay in the result.
      XCLog.LOG.info("Cannot read " + file.getPath() + ": " + e.getMessage());
      return;
    }
    // Splitting on \r?\n accepts both LF and CRLF line endings.
    for (String line : text.split("\r?\n")) {
      line = stripComment(line).trim();
      if (line.isEmpty()) continue;
      final Matcher include = INCLUDE.matcher(line);
      if (include.matches()) {
        final VirtualFile parent = file.getParent();
        final VirtualFile included = parent == null ? null : parent.findFileByRelativePath(include.group(2));
        if (included != null) {
          read(included, result, visited);
        }
        else if (include.group(1) == null) {
          XCLog.LOG.info("Included file not found: " + include.group(2) + " in " + file.getPath());
        }
        continue;
      }
      final Matcher setting = SETTING.matcher(line);
      if (setting.matches()) {
        String value = setting.group(2).trim();
        // A trailing semicolon is dropped, so "FOO = bar;" stores "bar".
        if (value.endsWith(";")) value = value.substring(0, value.length() - 1).trim();
        result.setAttribute(setting.group(1), value);
      }
    }
  }

  @NotNull
  private static String stripComment(@NotNull String line) {
    boolean quoted = false;
    // The loop stops one character early because a comment marker needs two characters. The quote
    // toggle keeps // inside quotes, so A = "a//b" // note becomes A = "a//b".
    for (int i = 0; i < line.length() - 1; i++) {
      final char c = line.charAt(i);
      if (c == '"') quoted = !quoted;
      if (!quoted && c == '/' && line.charAt(i + 1) == '/') return line.substring(0, i);
    }
    return line;
  }
}
