// Stand-in for the host platform's WriteCommandAction: a write action run as a named command.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.ThrowableRunnable

object WriteCommandAction {
  class Builder internal constructor(private val project: Project?) {
    private var name: String? = null
    private var groupId: Any? = null

    fun withName(name: String?) = apply { this.name = name }
    fun withGroupId(groupId: Any?) = apply { this.groupId = groupId }

    fun <E : Throwable> run(action: ThrowableRunnable<E>) {
      compute<Unit, E> { action.run() }
    }

    fun <R, E : Throwable> compute(action: ThrowableComputable<R, E>): R {
      var result: Result<R>? = null
      CommandProcessor.getInstance().executeCommand(project, {
        result = runCatching { ApplicationManager.getApplication().runWriteAction<R> { action.compute() } }
      }, name, groupId)
      return result!!.getOrThrow()
    }
  }

  @JvmStatic
  fun writeCommandAction(project: Project?) = Builder(project)

  @JvmStatic
  fun runWriteCommandAction(project: Project?, runnable: Runnable) = writeCommandAction(project).run<RuntimeException> { runnable.run() }

  /**
   * The files are ignored here. The platform first makes sure they are writable and does not run
   * the command when they cannot be made so.
   */
  @JvmStatic
  fun runWriteCommandAction(project: Project?, commandName: String?, groupId: String?, runnable: Runnable, vararg files: com.intellij.psi.PsiFile) =
    writeCommandAction(project).withName(commandName).withGroupId(groupId).run<RuntimeException> { runnable.run() }
}
