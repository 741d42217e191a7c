// Stand-in for the host platform's action tree node of the keymap settings: a named group whose children are action ids (String) and groups.
package com.intellij.openapi.keymap.impl.ui

class Group(val name: String) {
  val children: MutableList<Any> = ArrayList()

  override fun toString(): String = name
}
