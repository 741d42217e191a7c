package com.jetbrains.cidr.xcode.model

import com.jetbrains.cidr.PathTree
import com.jetbrains.cidr.PathTreeBase

/**
 * A tree structure for efficient lookup of synchronized root groups by path.
 */
class SynchronizedRootsTree : PathTree<SynchronizedRootsTree, PBXFileSystemSynchronizedRootGroup>() {

  fun registerRoot(path: String, group: PBXFileSystemSynchronizedRootGroup) {
    addItem(path, group)
  }

  /**
   * Returns the count reported by removeItem for this path and group.
   */
  fun unregisterRoot(path: String, group: PBXFileSystemSynchronizedRootGroup): Int {
    return removeItem(path, group)
  }

  /**
   * Check if the given path is under any synchronized root group.
   * Uses DEEPEST_EXISTING_PREFIX strategy to find the longest matching prefix.
   */
  fun isUnderSynchronizedRoot(path: String): Boolean {
    // The deepest stored prefix of the path is used, so nested roots resolve to the innermost one;
    // a null subtree or one with no items gives false.
    val subTree = getSubTree(path, PathTreeBase.SearchStrategy.DEEPEST_EXISTING_PREFIX)
    return subTree?.items?.isNotEmpty() == true
  }

  /**
   * Get the synchronized root group that contains the given path, if any.
   */
  fun getSynchronizedRoot(path: String): PBXFileSystemSynchronizedRootGroup? {
    val subTree = getSubTree(path, PathTreeBase.SearchStrategy.DEEPEST_EXISTING_PREFIX)
    // When several groups share the same path, only the first is returned.
    return subTree?.items?.firstOrNull()
  }

  /**
   * The parent is ignored; every subtree starts empty.
   */
  override fun createNewTree(parent: SynchronizedRootsTree?): SynchronizedRootsTree {
    return SynchronizedRootsTree()
  }

  /**
   * Overridden only to make clone public.
   */
  @Suppress("RedundantOverride")
  public override fun clone(): Any {
    return super.clone()
  }
}
