package com.jetbrains.cidr.xcode.pbxproj;

import com.intellij.psi.tree.IElementType;

/**
 * Tokens of the text project file form.
 */
public interface PbxTokenType {
  IElementType LBRACE = new IElementType("LBRACE", null);
  IElementType RBRACE = new IElementType("RBRACE", null);
  IElementType LPAR = new IElementType("LPAR", null);
  IElementType RPAR = new IElementType("RPAR", null);
  IElementType EQ = new IElementType("EQ", null);
  IElementType SEMICOLON = new IElementType("SEMICOLON", null);
  IElementType COMMA = new IElementType("COMMA", null);
  /**
   * An unquoted word: letters, digits and _ $ / . : - + &lt; &gt; @.
   */
  IElementType VALUE = new IElementType("VALUE", null);
  /**
   * A quoted string with its quotes and escapes, as written.
   */
  IElementType STRING_LITERAL = new IElementType("STRING_LITERAL", null);
  IElementType COMMENT = new IElementType("COMMENT", null);
}
