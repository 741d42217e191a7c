/*
 * Applies one qualifier to a setting value by switching on the qualifier name. A qualifier written
 * as name=argument is split at its first '=', and only "default" uses the argument. A null value
 * stays null under every qualifier except "default".
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The qualifiers of a build-setting reference, as in $(PRODUCT_NAME:lower) or
 * $(SRCROOT:dir). An unknown qualifier leaves the value as it is.
 */
public final class BuildSettingFormat {
  private BuildSettingFormat() {
  }

  @Nullable
  public static String convert(@Nullable String value, @NonNls @NotNull String qualifier) {
    final int eq = qualifier.indexOf('=');
    final String name = eq < 0 ? qualifier : qualifier.substring(0, eq);
    final String argument = eq < 0 ? null : qualifier.substring(eq + 1);
    switch (name) {
      case "default":
        // Replaces a null or empty value: "" with "default=foo" gives "foo"; without an argument
        // the result is null.
        return value == null || value.isEmpty() ? argument : value;
      case "lower":
        return value == null ? null : value.toLowerCase();
      case "upper":
        return value == null ? null : value.toUpperCase();
      case "identifier":
      case "c99extidentifier":
        return value == null ? null : identifier(value, '_');
      case "rfc1034identifier":
        return value == null ? null : identifier(value, '-');
      case "quote":
        // Puts a backslash before whitespace, quotes and backslashes, so a b becomes a\ b.
        return value == null ? null : value.replaceAll("([\\s\"'\\\\])", "\\\\$1");
      case "dir": {
        if (value == null) return null;
        final int slash = value.lastIndexOf('/');
        // Keeps the trailing slash: "/a/b.c" gives "/a/". A value with no slash gives "./".
        return slash < 0 ? "./" : value.substring(0, slash + 1);
      }
      case "file": {
        if (value == null) return null;
        return value.substring(value.lastIndexOf('/') + 1);
      }
      case "base": {
        if (value == null) return null;
        final String file = value.substring(value.lastIndexOf('/') + 1);
        final int dot = file.lastIndexOf('.');
        // A dot at index 0 does not start an extension, so ".profile" is kept whole. "x/b.tar.gz"
        // gives base "b.tar" and suffix ".gz".
        return dot <= 0 ? file : file.substring(0, dot);
      }
      case "suffix": {
        if (value == null) return null;
        final String file = value.substring(value.lastIndexOf('/') + 1);
        final int dot = file.lastIndexOf('.');
        return dot <= 0 ? "" : file.substring(dot);
      }
      case "standardizepath":
        // Uses the local file system's path rules, so "a/./b/../c" becomes "a/c".
        return value == null ? null : new File(value).toPath().normalize().toString();
      default:
        return value;
    }
  }

  @NotNull
  private static String identifier(@NotNull String value, char replacement) {
    final StringBuilder result = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      final char c = value.charAt(i);
      // Keeps ASCII letters and digits, plus '_' for the '_' form or '-' and '.' for the '-' form;
      // every other character becomes the replacement. "My App-2" gives "My_App_2" or "My-App-2".
      final boolean ok = Character.isLetterOrDigit(c) && c < 128 || replacement == '_' && c == '_' || replacement == '-' && c == '-' || replacement == '-' && c == '.';
      result.append(ok ? c : replacement);
    }
    // Only the '_' forms get a leading underscore when the result starts with a digit: "2D"
    // becomes "_2D".
    if (replacement == '_' && result.length() > 0 && Character.isDigit(result.charAt(0))) {
      result.insert(0, '_');
    }
    return result.toString();
  }
}
