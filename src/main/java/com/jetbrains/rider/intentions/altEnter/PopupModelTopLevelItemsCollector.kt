package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.OptProperty

/** Joins the items of the models of one menu into its top-level items. */
@Service(Service.Level.APP)
class PopupModelTopLevelItemsCollector {
  companion object {
    fun getInstance(): PopupModelTopLevelItemsCollector = application.service()
  }

  /**
   * The items of all [models], in the models' order, anew each time one of them changes while [lifetime] lasts;
   * there are none until every model has its items.
   */
  fun collectItems(lifetime: Lifetime, editor: Editor, models: List<PopupModel>): IOptPropertyView<List<Any>> {
    val result = OptProperty<List<Any>>()
    fun update() {
      val all = models.map { it.items.valueOrNull ?: return }
      result.set(all.flatten())
    }
    models.forEach { model -> model.items.advise(lifetime) { update() } }
    return result
  }
}
