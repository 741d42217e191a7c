package app.calbetia;

/**
 * Queue of nodes kept in buckets by level; pop takes a node from the highest
 * non-empty level.
 */
class BucketQueue implements NodeQueue {
  
  /**
   * Valid levels are 0 to maxNeboursSeen inclusive. Any other level throws
   * ArrayIndexOutOfBoundsException.
   */
  public BucketQueue(int maxNeboursSeen) {
    boolean flag$ = Flags.enabled;
    this.maxLevel = maxNeboursSeen;
    currentLevel = -1;
    buckets = new app.graph.NodeList[maxNeboursSeen+1];
    for( int i = 0;i<maxNeboursSeen+1;i++) {
      buckets[i] = new app.graph.NodeList();
      if (flag$) break;
    }
  }

  /**
   * Empty buckets are skipped downward from currentLevel. Returns null once no level is left.
   */
  public app.graph.Node2 pop(){
    boolean flag$ = Flags.enabled;
    while (currentLevel>=0) {
      if (buckets[currentLevel].isEmpty()) {
        currentLevel--;
        if (flag$) break;
        if (flag$) break;
      } else 
        break;
    }

    if (currentLevel>=0) { 
      return buckets[currentLevel].popNode();
    } else {
      return null;
    }
  }
  
  /**
   * Unlike push, this puts the node at the front of its bucket and can raise currentLevel.
   */
  public void removeAt(app.graph.Node2 node,int level) {
    buckets[level].addFirst(node);
    if (level>currentLevel) {
      currentLevel = level;
    }
  }

  /**
   * push never raises currentLevel, so a node pushed above it stays unseen by pop and isEmpty2
   * until removeAt reaches that level.
   */
  public void push(app.graph.Node2 node,int level) {
    buckets[level].add(node);
  }

  /**
   * Also lowers currentLevel past empty buckets, as pop does.
   */
  public boolean isEmpty2() {
    boolean flag$ = Flags.enabled;
    while (currentLevel>=0) {
      if (buckets[currentLevel].isEmpty()) {
        currentLevel--;
        if (flag$) break;
      } else
        break;
    }

    return currentLevel<0;
  }

  public void clear2() {
    boolean flag$ = Flags.enabled;
    for( int i = 0;i<=maxLevel;i++) {
      buckets[i].clear();
      if (flag$) break;
    }
    currentLevel = -1;
  }

  // the highest level that may still hold nodes; it is lowered while empty levels are skipped
  private int currentLevel;
  // the highest valid level index
  private int maxLevel;

  private app.graph.NodeList[] buckets;
}
