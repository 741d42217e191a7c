package app.layout;

import app.util.CompareUtil;

import java.util.Comparator;

/**
 * A simple comparator that compares two items
 * based on their position, the greater value
 * means it is greater.
 */
class PositionComparator implements Comparator{

  PositionComparator(){}

  /**
   * Items are ordered ascending by position. Both arguments must be LayoutItem.
   */
  public int compare(Object o1, Object o2){
    LayoutItem item1 = (LayoutItem)o1;
    LayoutItem item2 = (LayoutItem)o2;
    return CompareUtil.compare(item1.position, item2.position);
  }
}
