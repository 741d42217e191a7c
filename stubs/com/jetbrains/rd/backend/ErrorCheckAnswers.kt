// Stand-in for the backend's error checker: a syntax error at each brace or parenthesis of the text left unmatched;
// no semantic errors (this backend resolves no names).
package com.jetbrains.rd.backend

import com.jetbrains.rd.ide.model.BackendError
import com.jetbrains.rd.ide.model.FindErrorsResult
import com.jetbrains.rd.ide.model.FindSyntaxErrorsArgs
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.riderBackendErrorCheckerModel

fun Backend.openErrorCheckSolution(solution: Solution) {
  solution.riderBackendErrorCheckerModel.findErrors.set { args ->
    if (args !is FindSyntaxErrorsArgs) return@set FindErrorsResult(emptyList())
    val open = ArrayDeque<Int>()
    val errors = mutableListOf<BackendError>()
    args.text.forEachIndexed { offset, c ->
      when (c) {
        '{', '(' -> open.addLast(offset)
        '}', ')' -> if (open.isNotEmpty() && args.text[open.last()] == (if (c == '}') '{' else '(')) open.removeLast() else errors.add(BackendError(offset, "unexpected '$c'"))
      }
    }
    open.forEach { errors.add(BackendError(it, "'${args.text[it]}' not closed")) }
    log("error check of ${args.filePath.substringAfterLast('/')}: ${errors.size} syntax errors")
    FindErrorsResult(errors.sortedBy { it.offset })
  }
}
