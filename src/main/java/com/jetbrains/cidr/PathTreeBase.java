package com.jetbrains.cidr;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Debug;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Conversion from a path collection to a file tree with one node per path segment.
 * <p/>
 * The number of files in the collection can be arbitrary.
 */
@Debug.Renderer(text = "toString()", childrenArray = "toArray()", hasChildren = "!guaranteedToBeEmpty()")
public abstract class PathTreeBase<Self extends PathTreeBase<Self>> {
  /**
   * Null until createChild adds the first child; keys are single path segments.
   */
  protected @Nullable Map<String, Self> myChildren;
  /**
   * Passed to FileUtil.toCanonicalPath on every lookup.
   */
  private final boolean myResolveSymlinksIfNecessary;

  public PathTreeBase() {
    this(true);
  }

  public PathTreeBase(boolean resolveSymlinksIfNecessary) {
    myResolveSymlinksIfNecessary = resolveSymlinksIfNecessary;
  }

  protected <T> @NotNull Map<String, T> createChildrenMap(int size) {
    // A negative size means no capacity hint; createChild passes -1.
    final Map<String, T> map = size >= 0 ? CollectionFactory.createFilePathMap(size) : CollectionFactory.createFilePathMap();
    return map;
  }

  /**
   * Return a view of the children
   */
  public @NotNull Collection<Self> getChildren() {
    // A live view, so later changes to the children show through.
    final Collection<Self> collection = myChildren == null ? Collections.emptySet() : myChildren.values();
    return collection;
  }

  protected @NotNull Self getNotNullSubTree(@NotNull String path) {
    final Self subTree = getSubTree(path, SearchStrategy.BUILD_IF_NOT_FOUND);
    return subTree;
  }

  /**
   * @param path absolute or relative path
   */
  @Deprecated
  public @Nullable Self getSubTree(@NotNull String path, boolean createSubtrees) {
    // true maps to BUILD_IF_NOT_FOUND and false to NULL_IF_NOT_FOUND.
    return getSubTree(path, createSubtrees ? SearchStrategy.BUILD_IF_NOT_FOUND : SearchStrategy.NULL_IF_NOT_FOUND);
  }

  /**
   * @param path absolute or relative path
   */
  public @Nullable Self getSubTree(@NotNull String path, @NotNull SearchStrategy strategy) {
    return findSubTree(splitPathInComponents(toCanonicalPath(path)), strategy);
  }

  private static @NotNull List<String> splitPathInComponents(@NotNull String path) {
    return StringUtil.split(path, "/", true, false);
  }

  private @NotNull String toCanonicalPath(@NotNull String path) {
    // a "scheme://" prefix is kept as is, only the rest is canonicalized
    final int index = path.indexOf("://");
    if (index < 0) {
      return FileUtil.toCanonicalPath(path, myResolveSymlinksIfNecessary);
    }
    final int prefixLen = index + "://".length();
    final String prefix = path.substring(0, prefixLen);
    final String tail = path.substring(prefixLen);
    return prefix + FileUtil.toCanonicalPath(tail, myResolveSymlinksIfNecessary);
  }

  /**
   * An empty component list returns this node itself.
   */
  private @Nullable Self findSubTree(@NotNull Iterable<String> comps, SearchStrategy strategy) {
    PathTreeBase<Self> subTree = self();
    for (String dirName : comps) {
      final Self child = subTree.getChild(dirName);
      if (child == null) {
        switch (strategy) {
          case NULL_IF_NOT_FOUND:
            return null;
          case BUILD_IF_NOT_FOUND:
            // Once one segment is missing, every later segment is missing too, so this builds the
            // rest of the chain.
            subTree = subTree.createChild(dirName);
            break;
          case DEEPEST_EXISTING_PREFIX:
            //noinspection unchecked
            return (Self)subTree;
        }
      }
      else {
        subTree = child;
      }
    }
    //noinspection unchecked
    return (Self)subTree;
  }

  /**
   * The unchecked cast holds only if each subclass passes itself as Self.
   */
  protected @NotNull Self self() {
    //noinspection unchecked
    return (Self)this;
  }

  protected abstract @NotNull Self createNewTree(@Nullable Self parent);

  private @Nullable Self getChild(@NotNull String name) {
    if (myChildren == null) {
      return null;
    }
    return myChildren.get(name);
  }

  private Self createChild(@NotNull String name) {
    if (myChildren == null) myChildren = createChildrenMap(-1);
    final Self subTree = createNewTree(self());
    myChildren.put(name, subTree);
    return subTree;
  }

  /**
   * Deep copy: every child is cloned recursively with the new clone as its parent, so no node is
   * shared with the source.
   */
  Self clone(@Nullable Self parent) {
    final Self clone = createNewTree(parent);
    final Map<String, Self> children = myChildren;
    if (children == null) return clone;
    clone.myChildren = this.<Self>createChildrenMap(children.size());
    for (Map.Entry<String, Self> entry : children.entrySet()) {
      clone.myChildren.put(entry.getKey(), entry.getValue().clone(clone));
    }
    return clone;
  }

  /**
   * @param allowIncompleteReuse if true, a sub-tree present in only one of the trees is reused as is instead of being cloned.
   *                             This may speed up the merge, but the result then shares sub-trees with the source trees.
   *                             Otherwise the result is built from recursive clones and shares no sub-trees.
   */
  public static @Nullable <Self extends PathTreeBase<Self>> Self merge(@NotNull Collection<@NotNull Self> items, boolean allowIncompleteReuse) {
    // Returns null for an empty collection, since there is no tree to start from.
    return items.isEmpty() ? null : mergeRecursive(null, items, allowIncompleteReuse);
  }

  /**
   * Merges the nodes that lie at the same path across all inputs; a single input is returned as is
   * or cloned, depending on allowIncompleteReuse.
   */
  private static @NotNull <Self extends PathTreeBase<Self>> Self mergeRecursive(
    @Nullable Self parent, @NotNull Collection<@NotNull Self> items, boolean allowIncompleteReuse
  ) {
    final Iterator<Self> it = items.iterator();
    assert it.hasNext();
    final Self next1 = it.next();
    if (!it.hasNext()) {
      return allowIncompleteReuse ? next1 : next1.clone(parent);
    }

    final Self merged = next1.createNewTree(parent);
    // Groups children by segment across all inputs; for children {a,b} and {b,c} this gives a->[1
    // node], b->[2 nodes], c->[1 node], and only b then needs a real merge.
    final MultiMap<String, Self> mergeChildren = new MultiMap<String, Self>(merged.createChildrenMap(items.size()));
    Self item = next1;
    while (true) {
      // Each input, the first included, contributes its children and, through overrides, its node
      // data.
      item.mergeInto(merged, mergeChildren);
      if (!it.hasNext()) {
        break;
      }
      item = it.next();
    }

    // No input had children, so the merged node stays a leaf-level node with no child map.
    if (mergeChildren.isEmpty()) {
      return merged;
    }

    merged.myChildren = merged.createChildrenMap(mergeChildren.size());
    for (Map.Entry<String, Collection<Self>> entry : mergeChildren.entrySet()) {
      final Self mergedChild = mergeRecursive(merged, entry.getValue(), allowIncompleteReuse);
      merged.myChildren.put(entry.getKey(), mergedChild);
    }
    return merged;
  }

  /**
   * Subclass overrides must call super, or the merge loses the children they hold.
   */
  protected void mergeInto(@NotNull Self mergedTree, @NotNull MultiMap<String, Self> childrenPerKey) {
    final Map<String, Self> children = this.myChildren;
    if (children != null) {
      for (Map.Entry<String, Self> entry : children.entrySet()) {
        childrenPerKey.putValue(entry.getKey(), entry.getValue());
      }
    }
  }

  /*
   * Visitor pattern
   */

  /**
   * Visits all the nodes, not just terminal nodes.
   */
  public void accept(@NotNull Visitor<Self> visitor) {
    visitNode(null, visitor);
  }

  private void visitNode(@Nullable String path, @NotNull Visitor<Self> visitor) {
    // enter and exit bracket every node, even when visit returns false and its children are
    // skipped.
    visitor.enter();
    if (visitor.visit(path, self())) {
      final Map<String, Self> children = myChildren;
      if (!ContainerUtil.isEmpty(children)) {
        // Only non-root paths get a trailing '/', so top-level children get bare names like "a"
        // and their children get "a/b".
        if (path != null) {
          path += '/';
        }
        for (Map.Entry<String, Self> entry : children.entrySet()) {
          // Lets a long traversal be cancelled; ProgressManager.checkCanceled throws when the
          // current progress has been cancelled.
          ProgressManager.checkCanceled();
          final PathTreeBase<Self> child = entry.getValue();
          child.visitNode(path != null ? path + entry.getKey() : entry.getKey(), visitor);
        }
      }
    }
    visitor.exit();
  }

  public interface Visitor<T extends PathTreeBase<?>> {
    default void enter() {}

    /**
     * NOTE: Null path means the top-level root node.
     * @return true to continue with recursion, false to skip these children, not affecting siblings
     */
    boolean visit(@Nullable String path, @NotNull T current);

    default void exit() {}
  }

  @Override
  public String toString() {
    // Renders as [path, ...], listing only leaf nodes.
    if (guaranteedToBeEmpty()) return "[]";
    final StringBuilder sb = new StringBuilder(1024).append('[');
    //noinspection unchecked
    accept((Visitor<Self>)new ToStringVisitor<Self>(sb));
    return sb.append(']').toString();
  }

  protected abstract boolean isLeaf();

  protected void nodeToString(@NotNull StringBuilder sb, @Nullable String path) {
    sb.append(pathToDebugString(path));
  }

  protected static @NotNull String pathToDebugString(@Nullable String path) {
    // The root node, whose path is null, is shown as "∅".
    return path != null ? path : "∅";
  }

  protected static final class ToStringVisitor<Self extends PathTreeBase<?>> implements Visitor<Self> {
    private final @NotNull StringBuilder sb;
    /**
     * Puts the ", " separator between entries only, not before the first one.
     */
    private boolean isFirstElement = true;

    public ToStringVisitor(@NotNull StringBuilder sb) {
      this.sb = sb;
    }

    @Override
    public boolean visit(@Nullable String path, @NotNull Self current) {
      // Nodes that are not leaves are not printed but are still descended into.
      if (!current.isLeaf()) return true;
      if (!isFirstElement) sb.append(',').append(' ');
      current.nodeToString(sb, path);
      isFirstElement = false;
      return true;
    }
  }

  /**
   * Backs the childrenArray of the debugger renderer, giving one entry per leaf node.
   */
  final Object @NotNull [] toArray() {
    if (guaranteedToBeEmpty()) return ArrayUtil.EMPTY_OBJECT_ARRAY;
    final List<Object> items = new ArrayList<>();
    //noinspection unchecked
    accept((Visitor<Self>)new Visitor<Self>() {
      @Override
      public boolean visit(@Nullable String path, @NotNull Self subTree) {
        if (subTree.isLeaf()) {
          items.add(subTree.nodeDebugRenderer(path));
        }
        return true;
      }
    });
    return items.toArray();
  }

  protected boolean guaranteedToBeEmpty() {
    // A cheap check: it can return false for a tree that has nodes but no leaf anywhere.
    return ContainerUtil.isEmpty(myChildren) && !isLeaf(); // and short of traversing the whole tree
  }

  /**
   * Obtain alternative debug representation of a node for the debugger view
   */
  protected @NotNull Object nodeDebugRenderer(@Nullable String path) {
    return pathToDebugString(path);
  }

  public enum SearchStrategy {
    NULL_IF_NOT_FOUND,
    BUILD_IF_NOT_FOUND,
    DEEPEST_EXISTING_PREFIX
  }
}
