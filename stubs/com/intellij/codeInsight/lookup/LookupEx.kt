// Stand-in for the host platform's LookupEx: a lookup that can be hidden.
package com.intellij.codeInsight.lookup

interface LookupEx : Lookup {
  fun hideLookup(explicitly: Boolean)
}
