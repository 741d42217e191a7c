/*
 * Tree of PBXReference items keyed by path, built on PathTree, in which each node also keeps a
 * count of associated files. References are added and removed through the PathTree item
 * operations, and incAssociatedFiles/decAssociatedFiles adjust the counter on the node for a path.
 * processRecursively walks the nodes depth-first, visiting each parent before its children.
 */
package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.PathTree;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileRefTree extends PathTree<FileRefTree, PBXReference> {
  private int myAssociatedFileCount;

  @Override
  @NotNull
  protected FileRefTree createNewTree(@Nullable FileRefTree parent) {
    return new FileRefTree();
  }

  void addReference(@NotNull String path, @NotNull PBXReference ref) {
    addItem(path, ref);
  }

  int removeReference(@NotNull String path, @NotNull PBXReference ref) {
    return removeItem(path, ref);
  }

  @NotNull
  public Set<PBXReference> getReferences() {
    return getItems();
  }

  public void incAssociatedFiles(@NotNull String path) {
    getNotNullSubTree(path).myAssociatedFileCount++;
  }

  public int decAssociatedFiles(@NotNull String path) {
    final FileRefTree subTree = getSubTree(path, false);
    // A missing node or a zero count returns 0 with no change, so the counter never goes negative;
    // otherwise the decremented value is returned, e.g. a count of 2 becomes 1.
    if (subTree != null && subTree.myAssociatedFileCount > 0) {
      return --subTree.myAssociatedFileCount;
    }
    return 0;
  }

  public int getAssociatedFileCount() {
    return myAssociatedFileCount;
  }

  public boolean processRecursively(@NotNull Processor processor) {
    // A false from the processor stops the whole walk and is passed up, so the result is false
    // exactly when some node rejected the visit.
    if (!processor.process(this)) {
      return false;
    }
    // A node with no children may have a null child map.
    if (myChildren == null) {
      return true;
    }

    for (FileRefTree child : myChildren.values()) {
      if (!child.processRecursively(processor)) {
        return false;
      }
    }
    return true;
  }

  @FunctionalInterface
  public interface Processor {
    boolean process(@NotNull FileRefTree tree);
  }
}
