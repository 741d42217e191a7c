// Stand-in for the host platform's LookupManagerListener: told on the project's message bus when the shown lookup changes.
package com.intellij.codeInsight.lookup

import com.intellij.util.messages.Topic

interface LookupManagerListener {
  fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)

  companion object {
    @JvmField
    val TOPIC: Topic<LookupManagerListener> = Topic(LookupManagerListener::class.java)
  }
}
