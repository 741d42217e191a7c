// Stand-in for the host's protocol models of what a front-end action saw when it was invoked.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

abstract class ActionTimestampModel {
  companion object : IAbstractDeclaration<ActionTimestampModel> {
    override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): ActionTimestampModel =
      throw IllegalStateException("Unknown action timestamp model type $unknownId")
  }
}

/** Whether the action's file was excluded from AI features when the action was invoked. */
data class AiIgnoreTimestampModel(val isIgnored: Boolean) : ActionTimestampModel() {
  companion object : IMarshaller<AiIgnoreTimestampModel> {
    override val _type: KClass<AiIgnoreTimestampModel> = AiIgnoreTimestampModel::class
    override val id: RdId get() = RdId.Null.mix("AiIgnoreTimestampModel")

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = AiIgnoreTimestampModel(buffer.readBoolean())

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: AiIgnoreTimestampModel) = buffer.writeBoolean(value.isIgnored)
  }
}

/** The backend actions a composite front-end action stood for, and whether it was enabled. */
class ActionCompositeTimestampModel(val delegatingActions: List<ActionCallPolicyBase>, val isEnabled: BooleanArray) : ActionTimestampModel()

/** The backend-described control (in its enclosing control) the action was invoked on. */
data class BeControlTimestampModel(val enclosingControlId: String?, val controlId: String?) : ActionTimestampModel()

/** The solution-view items (by project-model id) selected when the action was invoked. */
data class SolutionViewSelectedItemsTimestampModel(val ids: List<Int>) : ActionTimestampModel()

/** The text control the action was invoked in. */
data class TextControlTimestampModel(val textControlId: TextControlId?) : ActionTimestampModel()

/** Where one action of a composite action runs, by its id. */
abstract class ActionCallPolicyBase(val actionId: String)
class FrontendCallPolicy(actionId: String) : ActionCallPolicyBase(actionId)
class BackendCallPolicy(actionId: String) : ActionCallPolicyBase(actionId)
class BackendFirstCallPolicy(actionId: String) : ActionCallPolicyBase(actionId)

/** The backend file-structure node the action was invoked on. */
data class FileStructureTimestampModel(val nodeId: Int) : ActionTimestampModel()

/** A node of a file structure the backend builds: its id and name. */
data class FileStructureNode(val id: Int, val name: String)
