/*
 * Mirrors template editing events to the protocol model. Finishing or cancelling fires
 * frontendTemplateTerminated with the matching termination type, clears the editor's rename marker
 * and terminates the template lifetime. Moving between hotspots marks the editor when the new
 * hotspot is a naming one, syncs dependent variable ranges for the hotspot being left, publishes
 * the new index and then runs the base handling.
 */
package com.jetbrains.rider.template

import com.intellij.codeInsight.template.Template
import com.intellij.codeInsight.template.TemplateEditingAdapter
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.jetbrains.rd.ide.model.LiveTemplateInteractiveModel
import com.jetbrains.rd.ide.model.TemplateTerminationType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class StartTemplateEditingAdapter(
  private val templateInteractiveModel: LiveTemplateInteractiveModel,
  private val editor: Editor,
  private val templateLifetimeDef: LifetimeDefinition,
  private val discardingCompletionVariableNames: List<String>,
  private val host: FrontendLiveTemplateHost,
  private val dependentVariablesRangesMarkers: Map<String, RangeMarker>
) : TemplateEditingAdapter() {

  override fun templateFinished(template: Template, brokenOff: Boolean) {
    // A broken-off template reports Terminated; one that ran to its end reports Finished.
    val terminationType = if(brokenOff) TemplateTerminationType.Terminated else TemplateTerminationType.Finished
    templateInteractiveModel.frontendTemplateTerminated.fire(terminationType);
    FrontendLiveTemplateUtils.setInsideRename(editor, null)
    // Terminated last, after the event has fired and the rename marker is cleared.
    templateLifetimeDef.terminate()
  }

  override fun currentVariableChanged(templateState: TemplateState, template: Template?, oldIndex: Int, newIndex: Int) {
    FrontendLiveTemplateUtils.markEditorIfNamingHotspot(
        editor, templateState, discardingCompletionVariableNames, newIndex,
    )
    // Passes oldIndex, so the ranges are synced for the hotspot just left, before the new index is
    // published.
    host.syncDependentVariablesRanges(templateState, oldIndex, dependentVariablesRangesMarkers);
    templateInteractiveModel.currentHotspotIndex.set(newIndex)
    super.currentVariableChanged(templateState, template, oldIndex, newIndex)
  }

  override fun templateCancelled(template: Template?) {
    templateInteractiveModel.frontendTemplateTerminated.fire(TemplateTerminationType.Cancelled);
    FrontendLiveTemplateUtils.setInsideRename(editor, null)
    // Same teardown order as templateFinished, but always reports Cancelled.
    templateLifetimeDef.terminate()
  }
}
