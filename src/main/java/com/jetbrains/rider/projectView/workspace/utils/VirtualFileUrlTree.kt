/*
 * Keeps a reference-counted tree of file URLs, built along each URL's parent chain from a shared
 * root, and finds the outermost registered URL that covers a given one. add counts a URL and
 * creates any missing ancestors; remove only lowers a count, so nodes stay in the tree until
 * clear. Queries stop at the first node with a positive count.
 */
package com.jetbrains.rider.projectView.workspace.utils

import com.intellij.platform.workspace.storage.url.VirtualFileUrl

class VirtualFileUrlTree : ImmutableVirtualFileUrlTree {

  private var root: Node = Node(null)

  fun add(url: VirtualFileUrl) {
    val node = getOrCreateNode(url)
    // A URL added twice needs two removes before it stops counting as a root.
    node.references += 1
  }

  fun remove(url: VirtualFileUrl) {
    val node = findNode(url) ?: return
    node.references -= 1
  }

  fun clear() {
    root = Node(null)
  }

  override fun findRoot(url: VirtualFileUrl): VirtualFileUrl? {
    val (node, _) = findNodeWithStatus(url)
    // Example: after adding /a/b, findRoot(/a/b/c) returns /a/b; if the path leaves the tree
    // before a counted node, the returned node has no count and the result is null.
    return if (node.references > 0) {
      node.url
    } else {
      null
    }
  }

  override fun collectAll(): List<VirtualFileUrl> {
    val result = mutableListOf<VirtualFileUrl>()
    collectReferencedUrls(root, result)
    return result
  }

  override fun collectUnder(root: VirtualFileUrl): List<VirtualFileUrl> {
    val source = findNode(root) ?: return emptyList()
    val result = mutableListOf<VirtualFileUrl>()
    this.collectReferencedUrls(source, result)

    return result
  }

  private fun getOrCreateNode(url: VirtualFileUrl): Node {
    val parentNode = url.parent?.let { getOrCreateNode(it) } ?: root
    return parentNode.children.getOrPut(url) { Node(url) }
  }

  private fun collectReferencedUrls(node: Node, result: MutableList<VirtualFileUrl>) {
    if (node.references > 0) {
      node.url?.let { result.add(it) } ?: return
    } else {
      // Children of a counted node are skipped, so only the outermost registered URLs are
      // collected.
      node.children.values.forEach { collectReferencedUrls(it, result) }
    }
  }

  private fun findNode(url: VirtualFileUrl): Node? {
    val parent = url.parent?.let { findNode(it) ?: return null } ?: root
    return parent.children[url]
  }

  // Walks down from the root and stops at the first referenced node; the flag tells whether the walk may go deeper.
  private fun findNodeWithStatus(url: VirtualFileUrl): Pair<Node, Boolean> {
    val (parent, shouldSearch) = url.parent?.let { findNodeWithStatus(it) } ?: (root to true)

    if (!shouldSearch) {
      return parent to false
    }

    val child = parent.children[url]
    if (child != null) {
      return if (child.references > 0) {
        child to false
      } else {
        child to true
      }
    }
    return parent to false
  }

  private class Node(val url: VirtualFileUrl?) {
    val children: HashMap<VirtualFileUrl, Node> = hashMapOf()
    var references: Int = 0
  }
}
