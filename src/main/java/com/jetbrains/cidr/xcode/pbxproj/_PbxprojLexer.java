/*
 * Scans a character range one token at a time. reset fixes the buffer, the range and the state.
 * Each advance then starts where the last token ended, picks a token kind from the first
 * character, and records the end offset. The state is stored and returned but never consulted
 * while scanning.
 */
package com.jetbrains.cidr.xcode.pbxproj;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

/**
 * Splits the text project file form into tokens: punctuation, unquoted words, quoted strings,
 * comments (line and block) and whitespace. A quoted string or block comment left open runs to the
 * end of the text.
 */
class _PbxprojLexer implements FlexLexer {
  private CharSequence myBuffer = "";
  private int myTokenStart;
  private int myTokenEnd;
  private int myEnd;
  private int myState;

  @Override
  public void yybegin(int state) {
    myState = state;
  }

  @Override
  public int yystate() {
    return myState;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  @Override
  public void reset(CharSequence buf, int start, int end, int initialState) {
    myBuffer = buf;
    myTokenStart = myTokenEnd = start;
    myEnd = end;
    myState = initialState;
  }

  @Override
  public IElementType advance() {
    myTokenStart = myTokenEnd;
    // Returning null at the end of the range is how a FlexLexer signals that the input is
    // exhausted.
    if (myTokenStart >= myEnd) return null;

    int pos = myTokenStart;
    final char c = myBuffer.charAt(pos);
    switch (c) {
      case '{': return single(PbxTokenType.LBRACE);
      case '}': return single(PbxTokenType.RBRACE);
      case '(': return single(PbxTokenType.LPAR);
      case ')': return single(PbxTokenType.RPAR);
      case '=': return single(PbxTokenType.EQ);
      case ';': return single(PbxTokenType.SEMICOLON);
      case ',': return single(PbxTokenType.COMMA);
      default:
    }

    if (Character.isWhitespace(c)) {
      while (pos < myEnd && Character.isWhitespace(myBuffer.charAt(pos))) pos++;
      return token(pos, TokenType.WHITE_SPACE);
    }

    // The comment checks come before the word check because '/' is also a word character. A line
    // comment stops before its newline, which then lexes as whitespace.
    if (c == '/' && pos + 1 < myEnd && myBuffer.charAt(pos + 1) == '/') {
      while (pos < myEnd && myBuffer.charAt(pos) != '\n') pos++;
      return token(pos, PbxTokenType.COMMENT);
    }

    if (c == '/' && pos + 1 < myEnd && myBuffer.charAt(pos + 1) == '*') {
      pos += 2;
      while (pos < myEnd && !(myBuffer.charAt(pos) == '*' && pos + 1 < myEnd && myBuffer.charAt(pos + 1) == '/')) pos++;
      return token(Math.min(pos + 2, myEnd), PbxTokenType.COMMENT);
    }

    if (c == '"' || c == '\'') {
      pos++;
      while (pos < myEnd && myBuffer.charAt(pos) != c) {
        // A backslash skips the next character, so an escaped quote does not end the string; in
        // "a\"b" only the final quote closes it. Overshooting past myEnd is capped by min below.
        pos += myBuffer.charAt(pos) == '\\' ? 2 : 1;
      }
      return token(Math.min(pos + 1, myEnd), PbxTokenType.STRING_LITERAL);
    }

    if (isValueChar(c)) {
      while (pos < myEnd && isValueChar(myBuffer.charAt(pos))) {
        if (myBuffer.charAt(pos) == '/' && pos + 1 < myEnd && (myBuffer.charAt(pos + 1) == '*' || myBuffer.charAt(pos + 1) == '/')) break;
        pos++;
      }
      return token(pos, PbxTokenType.VALUE);
    }

    // Any other character becomes a one-character bad token, so every call moves forward.
    return single(TokenType.BAD_CHARACTER);
  }

  private static boolean isValueChar(char c) {
    return Character.isLetterOrDigit(c) || "_$/.:-+<>@".indexOf(c) >= 0;
  }

  private IElementType single(IElementType type) {
    return token(myTokenStart + 1, type);
  }

  private IElementType token(int end, IElementType type) {
    myTokenEnd = end;
    return type;
  }
}
