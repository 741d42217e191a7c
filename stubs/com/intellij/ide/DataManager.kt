// Stand-in for the host platform's DataManager: the data context of a UI component (the project, the focused editor).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import java.util.WeakHashMap

open class DataManager {
  private val providers = WeakHashMap<Component, (String) -> Any?>()

  /** Lets [component] answer data requests by key name. */
  fun registerDataProvider(component: Component, provider: (String) -> Any?) {
    providers[component] = provider
  }

  /** The context of [component]: its registered provider's data, else that of the nearest UiDataProvider among it and its parents. */
  fun getDataContext(component: Component?): DataContext {
    val provider = component?.let { providers[it] }
    return object : com.intellij.openapi.util.UserDataHolderBase(), DataContext {
      override fun getData(dataId: String): Any? =
        provider?.invoke(dataId) ?: com.intellij.openapi.actionSystem.UiDataProvider.dataContextOf(component).getData(dataId)
    }
  }

  /** The context of the component at ([x], [y]) inside [component]. */
  fun getDataContext(component: Component, x: Int, y: Int): DataContext =
    getDataContext(javax.swing.SwingUtilities.getDeepestComponentAt(component, x, y) ?: component)

  /**
   * The context of the focus, as it is now. This headless host has no focused component: the focus is in the open
   * project, in its selected editor (with its caret) when one is open.
   */
  fun getDataContext(): DataContext {
    val project = com.intellij.openapi.project.ProjectManager.getInstance().openProjects.lastOrNull()
    val editor = project?.let { com.intellij.openapi.fileEditor.FileEditorManager.getInstance(it).selectedTextEditor }
    return com.intellij.openapi.actionSystem.impl.SimpleDataContext.builder(editor?.contentComponent?.let { getDataContext(it) })
      .add(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT, project)
      .add(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR, editor)
      .add(com.intellij.openapi.actionSystem.CommonDataKeys.CARET, editor?.caretModel?.currentCaret)
      .build()
  }

  /** The focus's context, taken on the UI thread after the events queued before this call. */
  val dataContextFromFocusAsync: org.jetbrains.concurrency.Promise<DataContext>
    get() {
      val future = java.util.concurrent.CompletableFuture<DataContext>()
      java.awt.EventQueue.invokeLater { future.complete(getDataContext()) }
      return org.jetbrains.concurrency.promiseOf(future)
    }

  val dataContextFromFocus: com.intellij.openapi.util.AsyncResult<DataContext>
    get() {
      val future = java.util.concurrent.CompletableFuture<DataContext>()
      java.awt.EventQueue.invokeLater { future.complete(getDataContext()) }
      return com.intellij.openapi.util.AsyncResult(future)
    }

  /** Keeps [data] in [dataContext] when it can keep user data (the contexts this manager makes can). */
  fun <T> saveInDataContext(dataContext: DataContext?, dataKey: com.intellij.openapi.util.Key<T>, data: T?) {
    (dataContext as? com.intellij.openapi.util.UserDataHolder)?.putUserData(dataKey, data)
  }

  fun <T> loadFromDataContext(dataContext: DataContext, dataKey: com.intellij.openapi.util.Key<T>): T? =
    (dataContext as? com.intellij.openapi.util.UserDataHolder)?.getUserData(dataKey)

  companion object {
    private val instance = DataManager()

    @JvmStatic
    fun getInstance(): DataManager = instance
  }
}
