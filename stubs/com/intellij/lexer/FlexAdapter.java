// Stand-in for the host platform's FlexAdapter: drives a FlexLexer one token at a time.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;

import java.io.IOException;

public class FlexAdapter {
  private final FlexLexer myFlex;
  private IElementType myTokenType;
  private CharSequence myText;
  private int myTokenStart;
  private int myTokenEnd;
  private int myBufferEnd;

  public FlexAdapter(FlexLexer flex) {
    myFlex = flex;
  }

  public FlexLexer getFlex() {
    return myFlex;
  }

  public void start(CharSequence buffer) {
    start(buffer, 0, buffer.length(), 0);
  }

  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    myText = buffer;
    myTokenStart = myTokenEnd = startOffset;
    myBufferEnd = endOffset;
    myFlex.reset(myText, startOffset, endOffset, initialState);
    myTokenType = null;
    locateToken();
  }

  public int getState() {
    // This gives the lexer state after the current token; the platform's adapter gives the state
    // in which the current token began.
    return myFlex.yystate();
  }

  public IElementType getTokenType() {
    return myTokenType;
  }

  public int getTokenStart() {
    return myTokenStart;
  }

  public int getTokenEnd() {
    return myTokenEnd;
  }

  public String getTokenText() {
    return myText.subSequence(myTokenStart, myTokenEnd).toString();
  }

  public CharSequence getBufferSequence() {
    return myText;
  }

  public int getBufferEnd() {
    return myBufferEnd;
  }

  public void advance() {
    locateToken();
  }

  private void locateToken() {
    try {
      myTokenStart = myFlex.getTokenEnd();
      myTokenType = myFlex.advance();
      myTokenEnd = myFlex.getTokenEnd();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
