// Stand-in for the backend's breadcrumbs: each crumbs session the front end opens on a document is answered with the
// namespace, types and method whose braces hold the session's offset, read from the document's text.
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.document.crumbsSession
import com.jetbrains.rd.ide.model.CrumbModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.resharper.model.RdTextRange

private val namespaceHeader = Regex("""\bnamespace\s+([\w.]+)\s*$""")
private val fileScopedNamespace = Regex("""\bnamespace\s+([\w.]+)\s*;""")
private val typeHeader = Regex("""\b(?:class|interface|struct|record|enum)\s+(\w+)""")
private val methodHeader = Regex("""(\w+)\s*\([^()]*\)\s*$""")
private val notMethods = setOf("if", "for", "foreach", "while", "switch", "catch", "using", "lock", "fixed")

fun Backend.bindBreadcrumbs() {
  protocol.documentsOperationModel.documents.view(lifetime) { documentLifetime, id, document ->
    document.crumbsSession.advise(documentLifetime) { session ->
      if (session == null) return@advise
      val crumbs = crumbsAt(documentText(id) ?: return@advise, session.offset)
      log("breadcrumbs at ${session.offset} of $id: ${crumbs.joinToString(" > ") { it.first }}")
      session.crumbs.set(crumbs.map { (name, range) -> CrumbModel(name, null, null, RdTextRange(range.first, range.last + 1), emptyList()) })
    }
  }
}

/** The names of the namespace, types and method whose blocks (a file-scoped namespace's: the rest of the file) hold [offset] in [text], outermost first, with their blocks. */
fun crumbsAt(text: String, offset: Int): List<Pair<String, IntRange>> {
  val result = ArrayList<Pair<String, IntRange>>()
  val open = ArrayDeque<Int>()
  text.forEachIndexed { i, c ->
    if (c == '{') open.addLast(i)
    else if (c == '}' && open.isNotEmpty()) {
      val start = open.removeLast()
      if (offset !in start + 1..i) return@forEachIndexed
      // the block's header: the text since the end of the statement or block before it
      val header = text.substring(maxOf(text.lastIndexOf(';', start - 1), text.lastIndexOf('}', start - 1), text.lastIndexOf('{', start - 1)) + 1, start).trim()
      val name = namespaceHeader.find(header)?.groupValues?.get(1) ?: typeHeader.find(header)?.groupValues?.get(1)
                 ?: methodHeader.find(header)?.groupValues?.get(1)?.takeIf { it !in notMethods }?.let { "$it()" }
      if (name != null) result += name to start..i
    }
  }
  // a file-scoped namespace holds the rest of the file
  fileScopedNamespace.find(text)?.takeIf { it.range.last < offset }?.let { result += it.groupValues[1] to it.range.first..text.lastIndex }
  return result.sortedBy { it.second.first }
}
