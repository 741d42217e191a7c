/*
 * Wraps the generated flex lexer with two advance helpers: nextToken skips whitespace and
 * comments, while nextTokenOrComment skips only whitespace, so the parser can see a comment token.
 */
package com.jetbrains.cidr.xcode.pbxproj;

import com.intellij.lexer.FlexAdapter;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

public class PbxLexer extends FlexAdapter {
  public PbxLexer() {
    super(new _PbxprojLexer());
  }

  public void nextTokenOrComment() {
    advance();
    while (getTokenType() == TokenType.WHITE_SPACE) {
      advance();
    }
  }

  public void nextToken() {
    advance();
    IElementType typeToSkip = getTokenType();
    while (typeToSkip == TokenType.WHITE_SPACE || typeToSkip == PbxTokenType.COMMENT) {
      advance();
      typeToSkip = getTokenType();
    }
  }
}
