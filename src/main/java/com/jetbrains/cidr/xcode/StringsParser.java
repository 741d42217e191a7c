/*
 * Parses .strings text into key-value pairs in file order. parse makes a single-use parser whose
 * cursor myPos only moves forward. parseEntries loops: it skips blanks and comments, then reads a
 * key, '=', a value and ';'. It stops at the first entry that breaks this form and keeps the pairs
 * read so far.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.util.Couple;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reads .strings text: "key" = "value"; entries, with C-style comments and backslash escapes; keys
 * and values may also be unquoted words. Text it cannot read ends the list.
 */
public final class StringsParser {
  private final String myText;
  private int myPos;

  private StringsParser(@NotNull String text) {
    myText = text;
  }

  @NotNull
  public static List<Couple<String>> parse(@NotNull String text) {
    return new StringsParser(text).parseEntries();
  }

  @NotNull
  private List<Couple<String>> parseEntries() {
    final List<Couple<String>> result = new ArrayList<>();
    while (true) {
      skipBlanks();
      // Reaching the end after blanks is the normal exit; every other break drops the partial
      // entry.
      if (myPos >= myText.length()) break;
      final String key = readString();
      if (key == null) break;
      skipBlanks();
      if (!consume('=')) break;
      skipBlanks();
      final String value = readString();
      if (value == null) break;
      skipBlanks();
      // The pair is added only after its ';', so "a" = "b" with no semicolon yields nothing for
      // that entry.
      if (!consume(';')) break;
      result.add(Couple.of(key, value));
    }
    return result;
  }

  private boolean consume(char c) {
    if (myPos < myText.length() && myText.charAt(myPos) == c) {
      myPos++;
      return true;
    }
    return false;
  }

  private void skipBlanks() {
    while (myPos < myText.length()) {
      final char c = myText.charAt(myPos);
      // U+FEFF counts as a blank, so a leading byte order mark does not stop the parse.
      if (Character.isWhitespace(c) || c == '\uFEFF') {
        myPos++;
      }
      else if (myText.startsWith("//", myPos)) {
        final int end = myText.indexOf('\n', myPos);
        myPos = end < 0 ? myText.length() : end + 1;
      }
      else if (myText.startsWith("/*", myPos)) {
        final int end = myText.indexOf("*/", myPos + 2);
        myPos = end < 0 ? myText.length() : end + 2;
      }
      else {
        break;
      }
    }
  }

  private String readString() {
    if (myPos >= myText.length()) return null;
    if (myText.charAt(myPos) != '"') {
      final int start = myPos;
      // Unquoted words take letters, digits and _ . - $ /, so in key.name = x the key stops at the
      // space and reads as key.name.
      while (myPos < myText.length() && (Character.isLetterOrDigit(myText.charAt(myPos)) || "_.-$/".indexOf(myText.charAt(myPos)) >= 0)) {
        myPos++;
      }
      return myPos > start ? myText.substring(start, myPos) : null;
    }
    myPos++;
    final StringBuilder result = new StringBuilder();
    while (myPos < myText.length()) {
      final char c = myText.charAt(myPos++);
      if (c == '"') return result.toString();
      // A backslash as the last character is kept as a literal.
      if (c != '\\' || myPos >= myText.length()) {
        result.append(c);
        continue;
      }
      final char e = myText.charAt(myPos++);
      switch (e) {
        case 'n': result.append('\n'); break;
        case 't': result.append('\t'); break;
        case 'r': result.append('\r'); break;
        case 'U':
        case 'u':
          if (myPos + 4 <= myText.length()) {
            try {
              result.append((char)Integer.parseInt(myText.substring(myPos, myPos + 4), 16));
            }
            catch (NumberFormatException ex) {
              return null;
            }
            myPos += 4;
          }
          break;
        default: result.append(e);
      }
    }
    // An unclosed quote returns null, which ends the list.
    return null;
  }
}
