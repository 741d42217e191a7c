// Stand-in for the host platform's DataContextWrapper: a data context over another that keeps user data of its own.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.UserDataHolderBase

open class DataContextWrapper(val delegate: DataContext) : UserDataHolderBase(), DataContext {
  override fun getData(dataId: String): Any? = delegate.getData(dataId)
}
