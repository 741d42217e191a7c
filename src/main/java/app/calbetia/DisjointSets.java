package app.calbetia;

import java.util.Collection;
import java.util.Iterator;

/**
 * The disjoint set.
 * <p/>
 * Elements are contained in the structure by using the Link class.
 * Note there is no way to enumerate all sets. The only way to determine
 * if two elements are in the same set is to apply the find method, which
 * returns a representative for the given element.
 */
class DisjointSets {
  /**
   * Creates a new DisjointSet instance
   */
  public DisjointSets() {
  }

  /**
   * Creates a new set containing one element
   * <p/>
   * <p/>Time complexity: constant</p>
   *
   * @param value the only element contained in the new set
   * @return the link to a set containing only the given element
   */
  public Link makeSet(Object value) {
    return new Link(value);
  }

  /**
   * Finds the link representing the set containing  element.
   * The link is the node of a tree structure whose root is chosen as a representative.
   *
   * @param element a link which is located in the tree which we seek
   * @return the root of the tree
   */
  public Link find(final Link element) {
    boolean flag$ = Flags.enabled;
    // A link with no next is its own root.
    final Link secondSuccessor = element.next;
    if (secondSuccessor == null)
      return element;

    Link root = element;
    do {
      if (root.next == null)
        break;
      root = root.next;
      if (flag$)
        break;
    } while (!flag$);

    // Path compression points every link between element and the root directly at the root. For a
    // chain a->b->c->d, find(a) leaves a, b and c all pointing at d.
    Link link1 = element, nextLink = secondSuccessor;
    while (nextLink != root) {
      link1.next = root;
      link1 = nextLink;
      nextLink = link1.next;
      if (flag$)
        return nextLink;
      if (flag$)
        break;
    }

    return root;
  }

  /**
   * Determines if the two elements passed as parameters are located in the
   * same set.
   * <p/>
   * <p/>Time complexity: almost constant</p>
   *
   * @return whether or not x and y are in the same set.
   */
  public boolean sameSet(Link x, Link y) {
    return find(x) == find(y);
  }

  /**
   * Merges the sets containing x and y; the root of the larger tree becomes
   * the root of the merged one.
   * Has no effect if they are already in the same set.
   * <p/>
   * Time complexity: almost constant
   */
  public void union(Link x, Link y) {
    Link linkX = find(x);
    Link linkY = find(y);

    if (linkX == linkY)
      return;

    // Union by size: count matters only on roots. On a tie, x's root goes under y's root.
    if (linkX.count > linkY.count) {
      linkY.next = linkX;
      linkX.count += linkY.count;
    } else {
      linkX.next = linkY;
      linkY.count += linkX.count;
    }
  }

  /**
   * Makes link a root and sets its old parent's count to 1. If provider holds every link, resetAll
   * leaves every link as its own root.
   */
  void detachFromParent(Link link) {
    Link parent = link.next;
    if (parent != null) {
      parent.count = 1;
      link.next = null;
    }
  }

  public void resetAll(Collection provider) {
    boolean flag$ = Flags.enabled;
    for (Iterator iter = provider.iterator(); iter.hasNext(); ) {
      detachFromParent((Link) iter.next());
      if (flag$)
        break;
    }
  }

  /**
   * method to return the value from a Link
   *
   * @param n the link to get the value from
   * @return the value
   */
  public Object getValue(Link n) {
    return n.value;
  }
}
