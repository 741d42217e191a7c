package com.jetbrains.cidr.xcode;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.cidr.xcode.pbxproj.PbxLexer;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the token-driven readers of spec and project text.
 */
public abstract class SpecParser {
  /**
   * Checks that the current token has the type and moves past it (and past whitespace and comments).
   */
  protected void expectAndNext(@NotNull PbxLexer lexer, @NotNull IElementType type) {
    if (lexer.getTokenType() != type) {
      throw error(lexer, type + " expected");
    }
    lexer.nextToken();
  }

  @NotNull
  protected SpecParsingException error(@NotNull PbxLexer lexer, @NotNull String message) {
    final CharSequence text = lexer.getBufferSequence();
    int line = 1;
    for (int i = 0; i < lexer.getTokenStart() && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    final String found = lexer.getTokenType() == null ? "end of file" : "'" + lexer.getTokenText() + "'";
    return new SpecParsingException(message + " at line " + line + ", found " + found);
  }
}
