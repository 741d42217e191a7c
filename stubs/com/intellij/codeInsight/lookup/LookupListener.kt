// Stand-in for the host platform's LookupListener: told when a lookup's item is chosen, the lookup closes, the
// selection moves or the list is shown again.
package com.intellij.codeInsight.lookup

interface LookupListener {
  /** Asked before the chosen item is inserted; false stops the lookup inserting it itself. */
  fun beforeItemSelected(event: LookupEvent): Boolean = true

  fun lookupShown(event: LookupEvent) {}

  fun itemSelected(event: LookupEvent) {}

  fun lookupCanceled(event: LookupEvent) {}

  fun currentItemChanged(event: LookupEvent) {}

  fun uiRefreshed() {}
}
