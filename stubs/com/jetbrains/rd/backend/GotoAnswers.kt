// Stand-in for the backend's go-to search: it answers the front end's search popups with the names read from the
// solution's files (those of its project model now, an open document's text as in its editor; the types and methods declared in its C# files, a method named by its type, or the files themselves), those whose
// letters hold the typed pattern's letters in order, case ignored; and a file's declarations: its types and their members.
package com.jetbrains.rd.backend

import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.GotoKey
import com.jetbrains.rd.ide.model.GotoResults
import com.jetbrains.rd.ide.model.SearchItemData
import com.jetbrains.rd.ide.model.SearchPopup
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.gotoModel
import com.jetbrains.rd.util.reactive.IViewableMap
import java.io.File

// a method with a body, or a member without one (an interface's or an abstract one) after a type that is no keyword (an array, nullable or
// generic one too), its type parameters' constraints (a where clause) between; its name, then its parameters
private val methodDeclaration = Regex("""\b(?!(?:return|new|await|throw|else|yield|case|in|is|as|out|ref)\b)\w+(?:<[\w,\s<>?\[\]]*>)?[?\[\]]*\s+(\w+)(?:<[\w,\s]*>)?\s*\(([^;{)]*)\)\s*(?:where\b[^{;=]*)?(?:\{|=>|;)""")
private val typeDeclaration = Regex("""\b(?:class|interface|struct|record|enum)\s+(\w+)[^{;]*\{""")
// a property or a field: a type that is no keyword, its name, then its accessors, its value or its end
private val fieldDeclaration = Regex("""\b(?!(?:return|new|await|throw|else|yield|case|in|is|as|out|ref|using|namespace|class|interface|struct|record|enum)\b)\w+(?:<[\w,\s]*>)?[?\[\]]*\s+(\w+)\s*(?:\{|=>|=|;)""")
// an enum's members: the name at its body's start and after each comma
private val enumDeclaration = Regex("""\benum\s+(\w+)[^{;]*\{([^}]*)\}""")
private val enumMember = Regex("""(?:^|,)\s*(\w+)""")
private val notMethods = setOf("if", "for", "foreach", "while", "switch", "catch", "using", "lock", "return", "new")
private val namespaceDeclaration = Regex("""\bnamespace\s+([\w.]+)""")

fun Backend.openGotoSolution(id: Int, solution: Solution) {
  val model = solution.gotoModel
  model.searchPopups.advise(lifetime) { event ->
    when (event) {
      is IViewableMap.Event.Add -> answerPopup(id, solution, event.newValue)
      is IViewableMap.Event.Remove -> log("go-to popup ${event.key} closed")
      else -> {}
    }
  }
  model.requestNavigableDeclarations.set { info ->
    val file = File(info.fileCanonicalPath)
    (typeItems(file) + if (file.isFile) methodItems(file) + fieldItems(file) else emptyList()).toTypedArray()
  }
}

private fun Backend.answerPopup(id: Int, solution: Solution, popup: SearchPopup) {
  log("go-to popup ${popup.key} opened")
  popup.getNames.set { _, input ->
    val items = solutionItems(id, solution, popup.key).filter { matches(input.pattern, it.shortName) }
    log("go to ${popup.key} '${input.pattern}': ${items.size} items")
    RdTask.fromResult(GotoResults(items))
  }
  popup.itemExecuted.set { _, item ->
    log("go to ${popup.key}: ${item.fullName} chosen")
    RdTask.fromResult(Unit)
  }
}

/** The files of solution [id]'s projects in its project model now (those that joined it since the load too), each with its path under its project's name. */
fun Backend.projectFiles(id: Int, solution: Solution): List<Pair<File, String>> {
  val current = projectModels[solution]?.itemFiles.orEmpty().filter { it.isFile }
  return openSolutions[id]?.projects.orEmpty().flatMap { project ->
    val dir = project.projectFile.absoluteFile.parentFile
    current.filter(project::holds).map { it.relativeTo(dir).invariantSeparatorsPath }.sorted().map { File(dir, it) to "${project.name}/$it" }
  }
}

private fun Backend.solutionItems(id: Int, solution: Solution, key: GotoKey): List<SearchItemData> {
  val files = projectFiles(id, solution)
  val sources = files.map { it.first }.filter { it.extension == "cs" && it.isFile }
  return when (key) {
    GotoKey.File -> files.map { (file, path) -> SearchItemData(file.name, path, file.path) }
    GotoKey.Class -> sources.flatMap { typeItems(it) }
    GotoKey.Symbol -> sources.flatMap { typeItems(it) + methodItems(it) }
  }
}

/** The text of [file]: its open document's (as typed in an editor), else the file's on disk. */
fun Backend.textOf(file: File): String =
  documentOf(file)?.let(::documentText) ?: file.readText()

private fun Backend.typeItems(file: File): List<SearchItemData> =
  if (!file.isFile) emptyList() else declaredTypes(file, textOf(file)).map { SearchItemData(it.substringAfterLast('.'), it, file.path) }

/** The methods declared in [file], each named by the type it is declared in (the file's name out of any type). */
private fun Backend.methodItems(file: File): List<SearchItemData> {
  val text = textOf(file)
  return declaredMethods(text).map { SearchItemData(it.groupValues[1], "${enclosingType(text, it.range.first) ?: file.nameWithoutExtension}.${it.groupValues[1]}()", file.path) }.toList()
}

/** The methods declared in [text]: each one's name (group 1) and parameter list (group 2). */
fun declaredMethods(text: String): Sequence<MatchResult> = methodDeclaration.findAll(text).filter { it.groupValues[1] !in notMethods }

/** The properties and fields declared in [file] right in a type's braces, and the members of its enums, each named by its type. */
private fun Backend.fieldItems(file: File): List<SearchItemData> {
  val text = textOf(file)
  return fieldDeclaration.findAll(text).mapNotNull { field ->
    // the innermost brace open before the declaration is its type's
    var depth = 0
    var open = -1
    for (i in field.range.first - 1 downTo 0) {
      if (text[i] == '}') depth++
      else if (text[i] == '{' && depth-- == 0) { open = i; break }
    }
    val type = typeDeclaration.findAll(text).firstOrNull { it.range.last == open }?.groupValues?.get(1) ?: return@mapNotNull null
    // a parameter's default value (in a parenthesis open since the brace) is none
    if (text.substring(open + 1, field.range.first).let { before -> before.count { it == '(' } != before.count { it == ')' } }) return@mapNotNull null
    SearchItemData(field.groupValues[1], "$type.${field.groupValues[1]}", file.path)
  }.toList() + enumDeclaration.findAll(text).flatMap { enum ->
    enumMember.findAll(enum.groupValues[2]).map { SearchItemData(it.groupValues[1], "${enum.groupValues[1]}.${it.groupValues[1]}", file.path) }
  }
}

/** The innermost type whose braces hold [offset] in [text]; null when none does. */
internal fun enclosingType(text: String, offset: Int): String? = enclosingDeclaration(text, offset)?.groupValues?.get(1)

private fun enclosingDeclaration(text: String, offset: Int): MatchResult? = typeDeclaration.findAll(text).filter { it.range.last < offset }.lastOrNull { type ->
  var depth = 0
  for (i in type.range.last until offset) when (text[i]) {
    '{' -> depth++
    '}' -> if (--depth == 0) return@lastOrNull false
  }
  true
}

/** The full name of a type [name] whose declaration stands at [offset] in [text]: its outer types' names before its own, the file's namespace before the outermost's. */
internal fun qualifiedTypeName(text: String, offset: Int, name: String): String =
  enclosingDeclaration(text, offset)?.let { "${qualifiedTypeName(text, it.range.first, it.groupValues[1])}.$name" }
    ?: listOfNotNull(namespaceDeclaration.find(text)?.groupValues?.get(1), name).joinToString(".")

/** Whether the letters of [pattern] stand in [name] in order, case ignored. */
private fun matches(pattern: String, name: String): Boolean {
  var at = 0
  for (c in pattern.filter { !it.isWhitespace() && it != '*' }) {
    at = name.indexOf(c, at, ignoreCase = true)
    if (at < 0) return false
    at++
  }
  return true
}
