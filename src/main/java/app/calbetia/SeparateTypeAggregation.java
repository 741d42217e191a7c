package app.calbetia;

import app.graph.ChainMap;
import app.graph.DataMap;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.util.NodeTypeFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Decorates an {@link Aggregator} so that the nodes of each group, as given by the
 * data map registered under {@link Keys#GROUP_KEY}, are aggregated separately.
 * <p>
 * The <code>enabled</code> flag determines how the tails of the separate runs are joined.
 * </p>
 */
class SeparateTypeAggregation implements Aggregator {
  /**
   * Stands for nodes without a group, so the key list never holds null. It is mapped back to null
   * before filtering.
   */
  private static final Object NULL_KEY;

  private final Aggregator core;
  private boolean enabled;
  private boolean flag;

  /**
   * Creates a new decorator for the specified <code>core</code> aggregator.
   *
   * @param core the aggregator that performs the actual aggregation for each group
   */
  SeparateTypeAggregation(final Aggregator core) {
    this(core, false);
  }

  SeparateTypeAggregation(final Aggregator core, final boolean flag) {
    super();
    this.core = core;
    this.flag = flag;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public boolean accepts(final Criterion criterion) {
    return core.accepts(criterion);
  }

  public boolean aggregate(final Graph2 graph, final ChainMap baseSplines, final Criterion criterion) {
    // This is read once, so a cancellation raised after entry is not seen by this call.
    final boolean cancelled = Monitor.cancelled;
    final DataMap groups = graph.getDataMap(Keys.GROUP_KEY);
    final byte kind = criterion.kind();

    // Separate runs happen only when groups are registered, the kind is not 0, and either flag is
    // set or the kind is 1. Otherwise the core runs once on the whole graph.
    if ((groups == null) || (kind == 0) || !(flag || (kind == 1))) {
      return core.aggregate(graph, baseSplines, criterion);
    }

    // create an ordered set of all occurring node groups
    final List keys = new ArrayList();
    final HashSet h = new HashSet();

    for (final NodeCursor nodes = graph.nodeCursor(); nodes.hasCurrent();) {
      final Node2 nd = nodes.current();
      final Object group = (groups.get(nd) == null) ? NULL_KEY : groups.get(nd);

      // The set rejects duplicates, while the list keeps groups in the order they are first met.
      if (h.add(group)) {
        keys.add(group);
      }
      nodes.advance();
      if (cancelled) {break;}
    }

    // shared tail that is appended for every group
    final Tail end = new Tail(null, true);
    final NodeTypeFilter nodeFilter = new NodeTypeFilter(graph, groups);

cleanupAndExit: {
  // The body runs at most once: it ends with an unconditional break, and cancellation leaves
  // through the labelled break. Both paths reach the restore below.
  do {
    for (final Iterator it = keys.iterator(); it.hasNext();) {
      final Object key = it.next();
      if (cancelled) {
        break cleanupAndExit;
      }
      // restrict the graph to the nodes of the current group
      nodeFilter.showOnly(NULL_KEY.equals(key) ? null : key);
      // A failed group run restores the filter before returning false, and later groups are not
      // run.
      if (!core.aggregate(graph, baseSplines, criterion)) {
        nodeFilter.restore();

        return false;
      }

      if (enabled) {
        // append the shared tail to every successor of the splitter's exit
        final NodeSplitter splitter = new NodeSplitter(graph, baseSplines);

        for (final NodeCursor nodes = splitter.successorsOf(splitter.getExit()).cursor();
             nodes.hasCurrent();) {
          splitter.factOf(nodes.current()).append(end);
          nodes.advance();
          if (cancelled) {
            break;
          }
        }
        splitter.releaseGraphs();
      }
      else {
        // append the shared tail to the last tail stored for the current node
        findTail(((Tail)baseSplines.get(graph.firstNode()))).append(end);
      }

      if (cancelled) {
        break cleanupAndExit;
      }
    }

    // all groups processed, end outer processing loop
    break;
  } while (!cancelled);
}

    // This is reached on success and on cancellation; only a failed core run returns earlier.
    nodeFilter.restore();

    return true;
  }

  public String toString() {
    return "SeparateTypeAggregation{core=" + core + '}';
  }

  /**
   * Follows next() to the last tail. c must not be null.
   */
  private static Tail findTail(final Tail c) {
    final boolean cancelled = Monitor.cancelled;
    Tail tail = c;

    while (tail.next() != null) {
      tail = tail.next();
      if (cancelled) {
        break;
      }
    }

    return tail;
  }

  public boolean isFlag() {
    return flag;
  }

  public void setFlag(final boolean flag) {
    this.flag = flag;
  }

  static {
    NULL_KEY = new Object();
  }
}
