/*
 * Maps paths to sets of items: each path segment becomes a node, and any node can hold a set of
 * items of type T. Adding items walks or builds the nodes along the path, while removing only
 * walks existing ones. A node's item set stays null until its first write. Cloning copies every
 * node's set, and merging trees unions the sets of nodes found at the same path. Only nodes with
 * at least one item count as leaves, so only they appear in toString and the debugger view.
 */
package com.jetbrains.cidr;

import com.google.common.collect.Maps;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclass and pass in the item type
 */
public abstract class PathTree<Self extends PathTree<Self, T>, T> extends PathTreeBase<Self> implements Cloneable {
  /**
   * Null until the first write through getItemsForWrite; readers go through getItems, which turns
   * null into an empty set.
   */
  protected @Nullable Set<T> myItems;

  public PathTree() {
    this(true);
  }

  public PathTree(boolean resolveSymlinksIfNecessary) {
    super(resolveSymlinksIfNecessary);
  }

  /**
   * Copies the sample into a fresh HashSet, so a clone or merge target never shares its set with
   * the source; subclasses may override this to pick another set type.
   */
  protected @NotNull Set<T> createItemsSet(@Nullable Set<T> sample) {
    return sample != null ? new HashSet<>(sample) : new HashSet<>();
  }

  /**
   * @param path absolute or relative path to be added
   * @param item to be added
   */
  public void addItem(@NotNull String path, @NotNull T item) {
    ((PathTree<?, T>)getNotNullSubTree(path)).getItemsForWrite().add(item);
  }

  /**
   * @param path absolute or relative path to be added
   * @param items to be added
   */
  public void addItems(@NotNull String path, @NotNull T @NotNull ... items) {
    // getNotNullSubTree builds every missing node along the path before the items are added.
    ContainerUtil.addAll(((PathTree<?, T>)getNotNullSubTree(path)).getItemsForWrite(), items);
  }

  /**
   * @param path absolute or relative path to remove the entry from
   * @param ref specific reference (node) to be removed
   * @return number of entries left
   */
  public int removeItem(@NotNull String path, @NotNull T ref) {
    // NULL_IF_NOT_FOUND keeps a removal on an unknown path from creating nodes; such a call
    // returns 0.
    final PathTree<Self, T> subTree = getSubTree(path, SearchStrategy.NULL_IF_NOT_FOUND);
    if (subTree == null) {
      return 0;
    }

    final Set<T> items = subTree.myItems;
    if (items == null) {
      return 0;
    }

    // The node and its now possibly empty set are kept, so the return value can be 0 while the
    // node still exists.
    items.remove(ref);
    return items.size();
  }

  public @NotNull Set<T> getItems() {
    // Returns the node's own set when present, so changes made through the result change the node.
    return myItems == null ? Collections.emptySet() : myItems;
  }

  protected @NotNull Set<T> getItemsForWrite() {
    Set<T> items = myItems;
    if (items == null) {
      myItems = items = createItemsSet(null);
    }
    return items;
  }

  /**
   * Deep-clones the tree, then detaches the path's last segment from its parent in the clone only;
   * the source tree is untouched.
   */
  public @NotNull Self cloneWithoutSubtree(String path) {
    final Self clone = clone(self());
    if (myChildren == null) return clone;

    final List<String> components = FileUtil.splitPath(path);
    if (components.isEmpty()) {
      return clone;
    }

    // For "a/b/c" the parent path is "a/b" and last is "c".
    final String parentPath = StringUtil.join(components.subList(0, components.size() - 1), File.separator);
    final String last = ContainerUtil.getLastItem(components);

    final Self parent = clone.getSubTree(parentPath, SearchStrategy.NULL_IF_NOT_FOUND);
    // A path whose parent is not in the tree leaves the clone unchanged.
    if (parent == null || parent.myChildren == null) return clone;
    parent.myChildren.remove(last);
    return clone;
  }

  @Override
  Self clone(@Nullable Self parent) {
    final Self tree = super.clone(parent);
    // Each cloned node gets its own copy of the item set.
    tree.myItems = myItems == null ? null : createItemsSet(myItems);
    return tree;
  }

  @Override
  protected void mergeInto(@NotNull Self mergedTree, @NotNull MultiMap<String, Self> childrenPerKey) {
    super.mergeInto(mergedTree, childrenPerKey);

    // Merging unions the items of every node that lies at the same path in the input trees.
    Set<T> srcItems = this.myItems;
    if (srcItems != null) {
      mergedTree.getItemsForWrite().addAll(srcItems);
    }
  }

  @Override
  public String toString() {
    // Non-empty trees render as {path=items, ...}, listing only nodes that hold items.
    if (guaranteedToBeEmpty()) return "{}";
    final StringBuilder sb = new StringBuilder(1024).append('{');
    accept(new ToStringVisitor<Self>(sb));
    return sb.append('}').toString();
  }

  @Override
  protected boolean isLeaf() {
    // A leaf here means a node holding items, so a node can be a leaf and still have children.
    return !ContainerUtil.isEmpty(myItems);
  }

  @Override
  protected void nodeToString(@NotNull StringBuilder sb, @Nullable String path) {
    super.nodeToString(sb, path);
    sb.append('=').append(myItems);
  }

  @Override
  protected @NotNull Object nodeDebugRenderer(@Nullable String path) {
    return Maps.immutableEntry(super.nodeDebugRenderer(path), myItems);
  }
}
