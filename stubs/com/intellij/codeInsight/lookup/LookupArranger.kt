// Stand-in for the host platform's LookupArranger: how a lookup orders its items.
package com.intellij.codeInsight.lookup

abstract class LookupArranger {
  /** Keeps the items in the order they were added. */
  open class DefaultArranger : LookupArranger()
}
