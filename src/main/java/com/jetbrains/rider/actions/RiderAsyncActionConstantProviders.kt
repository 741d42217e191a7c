package com.jetbrains.rider.actions

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.util.Key
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.actions.RdDataConstantProvider
import com.jetbrains.rd.ide.model.ActionCallPolicyBase
import com.jetbrains.rd.ide.model.AsyncActionComponentConstant
import com.jetbrains.rd.ide.model.AsyncActionDelegatingConstant
import com.jetbrains.rd.ide.model.AsyncActionEnabledConstant
import com.jetbrains.rd.ide.model.RdDataConstant

/** Sends the backend where each action of a composite action was to run, as the composite saved it in its context. */
class RiderAsyncActionDelegatingConstantProvider : RdDataConstantProvider {
  override fun getDataConstants(dataContext: DataContext): List<RdDataConstant> =
    listOfNotNull(DataManager.getInstance().loadFromDataContext(dataContext, KEY)?.let(::AsyncActionDelegatingConstant))

  companion object {
    val KEY: Key<List<ActionCallPolicyBase>> = Key.create("RiderAsyncActionDelegatingConstantProvider")
  }
}

/** Sends the backend whether each action of a composite action was enabled on the front end. */
class RiderAsyncActionEnabledConstantProvider : RdDataConstantProvider {
  override fun getDataConstants(dataContext: DataContext): List<RdDataConstant> =
    listOfNotNull(DataManager.getInstance().loadFromDataContext(dataContext, KEY)?.let { AsyncActionEnabledConstant(it.toList()) })

  companion object {
    val KEY: Key<BooleanArray> = Key.create("RiderAsyncActionEnabledConstantProvider")
  }
}

/** Sends the backend the component a composite action was invoked in. */
class RiderAsyncActionComponentConstantProvider : RdDataConstantProvider {
  override fun getDataConstants(dataContext: DataContext): List<RdDataConstant> =
    listOfNotNull(DataManager.getInstance().loadFromDataContext(dataContext, KEY)?.let(::AsyncActionComponentConstant))

  companion object {
    val KEY: Key<ComponentId?> = Key.create("RiderAsyncActionComponentConstantProvider")
  }
}
