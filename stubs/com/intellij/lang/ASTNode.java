// Stand-in for the host platform's ASTNode: a node of a parsed file's syntax tree.
package com.intellij.lang;

public interface ASTNode {
  String getText();
}
