// Stand-in for the RPC framework's pretty printing of model values.
package com.jetbrains.rd.util.string

interface IPrintable {
  fun print(printer: PrettyPrinter) {
    printer.print(toString())
  }
}

/** Builds indented text line by line; in single-line mode line breaks become spaces. */
class PrettyPrinter {
  private val builder = StringBuilder()
  private var indentLevel = 0
  private var lineStart = true
  private var singleLine = false
  var step = 2

  fun singleLine(): PrettyPrinter = apply { singleLine = true }

  fun print(text: String) {
    for ((i, line) in text.split('\n').withIndex()) {
      if (i > 0) println()
      if (line.isEmpty()) continue
      if (lineStart && !singleLine) builder.append(" ".repeat(indentLevel * step))
      builder.append(line)
      lineStart = false
    }
  }

  fun println(text: String) {
    print(text)
    println()
  }

  fun println() {
    if (singleLine) {
      if (builder.isNotEmpty() && builder.last() != ' ') builder.append(' ')
    } else {
      builder.append('\n')
    }
    lineStart = true
  }

  fun indent(block: PrettyPrinter.() -> Unit) {
    indentLevel++
    try {
      block()
    } finally {
      indentLevel--
    }
  }

  override fun toString() = builder.toString()
}

/** Prints any value: printables by their own print, lists element by element, the rest by toString. */
fun Any?.print(printer: PrettyPrinter) {
  when (this) {
    is IPrintable -> this.print(printer)
    null -> printer.print("<null>")
    is String -> printer.print("\"$this\"")
    is List<*> -> {
      if (isEmpty()) {
        printer.print("[]")
        return
      }
      printer.println("[")
      printer.indent {
        for (e in this@print) {
          e.print(printer)
          println()
        }
      }
      printer.print("]")
    }
    else -> printer.print(toString())
  }
}

fun Any?.printToString(): String = PrettyPrinter().also { this.print(it) }.toString()
