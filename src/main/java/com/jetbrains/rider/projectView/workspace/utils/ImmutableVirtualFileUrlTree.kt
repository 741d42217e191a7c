package com.jetbrains.rider.projectView.workspace.utils

import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/** The read side of a tree of referenced urls, where a referenced url covers everything under it. */
interface ImmutableVirtualFileUrlTree {
  /** The nearest referenced url at or above [url]. */
  fun findRoot(url: VirtualFileUrl): VirtualFileUrl?

  /** The referenced urls that no other referenced url covers. */
  fun collectAll(): List<VirtualFileUrl>

  /** Like [collectAll], below [root] (or [root] itself when referenced). */
  fun collectUnder(root: VirtualFileUrl): List<VirtualFileUrl>
}
