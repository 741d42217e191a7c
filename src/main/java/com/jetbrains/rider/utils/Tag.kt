/*
 * Renders a tree of elements as indented markup text: each tag writes its opening tag with
 * attributes, then its children two spaces deeper, then its closing tag on its own line.
 */
package com.jetbrains.rider.utils

import com.intellij.openapi.util.NlsSafe

abstract class Tag(val name: String) : Element {
    val children = ArrayList<Element>()
    val attributes = HashMap<String, String>()

    /**
     * Runs the builder block before appending, so the new tag's own children are filled first; the
     * tag is returned for further use.
     */
    protected fun <T : Element> initTag(tag: T, init: T.() -> Unit): T {
        tag.init()
        children.add(tag)
        return tag
    }

    /**
     * For a tag "a" holding one tag "b", rendering at indent "" yields "<a>\n  <b>\n
     * </b>\n</a>\n".
     */
    override fun render(builder: StringBuilder, indent: String) {
        builder.append("$indent<$name${renderAttributes()}>\n")
        for (c in children) {
            c.render(builder, "$indent  ")
        }
        builder.append("$indent</$name>\n")
    }

    private fun renderAttributes(): String {
        val attrBuilder = StringBuilder()
        // HashMap iteration order decides the order of attributes in the output, not the order
        // they were added.
        for (a in attributes.keys) {
            attrBuilder.append(" $a=\"${attributes[a]}\"")
        }
        return attrBuilder.toString()
    }

    @NlsSafe
    override fun toString(): String {
        val builder = StringBuilder()
        render(builder, "")
        return builder.toString()
    }
}
