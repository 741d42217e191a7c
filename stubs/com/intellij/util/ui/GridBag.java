// Stand-in for the host platform's GridBag: GridBagConstraints that walk a grid line by line, with per-column
// defaults for padding, anchor, weight and fill (-1 in insets keeps the default side).
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

public class GridBag extends GridBagConstraints {
  private final Map<Integer, Integer> myPaddingX = new HashMap<>();
  private final Map<Integer, Integer> myPaddingY = new HashMap<>();
  private final Map<Integer, Integer> myAnchor = new HashMap<>();
  private final Map<Integer, Double> myWeightX = new HashMap<>();
  private int myDefaultFill = NONE;
  private int myLine = -1;
  private int myColumn;

  public GridBag() {
    gridx = -1;
    gridy = -1;
  }

  public GridBag setDefaultPaddingX(int column, int padding) {
    myPaddingX.put(column, padding);
    return this;
  }

  public GridBag setDefaultPaddingY(int column, int padding) {
    myPaddingY.put(column, padding);
    return this;
  }

  public GridBag setDefaultAnchor(int column, int anchor) {
    myAnchor.put(column, anchor);
    return this;
  }

  public GridBag setDefaultWeightX(int column, double weight) {
    myWeightX.put(column, weight);
    return this;
  }

  public GridBag setDefaultFill(int fill) {
    myDefaultFill = fill;
    return this;
  }

  /** Moves to the start of the next line; the next next() takes its first cell. */
  public GridBag nextLine() {
    myLine++;
    myColumn = -1;
    gridy = myLine;
    gridx = -1;
    return this;
  }

  /** Moves to the next cell of the line and takes the column's defaults. */
  public GridBag next() {
    myColumn++;
    gridx = myColumn;
    gridy = Math.max(myLine, 0);
    gridwidth = 1;
    anchor = myAnchor.getOrDefault(myColumn, CENTER);
    weightx = myWeightX.getOrDefault(myColumn, 0.0);
    fill = myDefaultFill;
    int padX = myPaddingX.getOrDefault(myColumn, 0);
    int padY = myPaddingY.getOrDefault(myColumn, 0);
    insets = new Insets(padY, myColumn == 0 ? 0 : padX, 0, 0);
    return this;
  }

  /** Takes the next cell and spans the rest of the line. */
  public GridBag coverLine() {
    next();
    gridwidth = REMAINDER;
    return this;
  }

  public GridBag insets(int top, int left, int bottom, int right) {
    insets = new Insets(top < 0 ? insets.top : top, left < 0 ? insets.left : left,
                        bottom < 0 ? insets.bottom : bottom, right < 0 ? insets.right : right);
    return this;
  }
}
