// Stand-in for the host's protocol model of a patch: the items of one change the patch engine applies.
package com.jetbrains.rd.ide.model

/** One item of a patch. */
abstract class RdPatchItem

/** An item that changes nothing undo or the text sees by itself. */
abstract class RdTransparentItem : RdPatchItem()

/** The version of one item (document or editor) of the patch engine; [id] names the item. */
abstract class RdPatchItemVersion {
  abstract val id: Any
}

abstract class RdPatchCommandDescriptor

/** Starts, renames or finishes the command the patch's changes belong to. */
class RdCommandItem(val descriptor: RdPatchCommandDescriptor) : RdTransparentItem()

/** [features] the patch carries, and the item versions it expects before and leaves after. */
data class RdPatch(val changes: List<RdPatchItem>, val features: List<String> = emptyList(),
                   val expectedItemVersions: List<RdPatchItemVersion> = emptyList(), val updatedItemVersions: List<RdPatchItemVersion> = emptyList())

/** What the front end asks the patch engine for: the editor and the lookup it is about, null when none. */
abstract class RdRequest {
  open val textControlId: TextControlId? get() = null
  open val lookupSessionId: Int? get() = null
}

/** Asks the patch engine to apply [patch]. */
class RdApplyPatchRequest(val patch: RdPatch) : RdRequest()

/** A key typed in an editor, with no patch of the front end's. */
class RdTypeKeyRequest(val char: Char, val editorId: TextControlId) : RdRequest()

/** An editor action for the backend to run in an editor, with the patch the front end made running it (empty when it did not). */
class RdCallEditorActionRequest(val actionId: String, val editorId: TextControlId, val patch: RdPatch) : RdRequest()

/** How an editor action is split between the front end and the backend, as the backend declares it. */
enum class ActionCallStrategyKind { FrontendOnly, FrontendFirst, BackendFirst, BackendOnly, BackendWhenAvailableByHint }

/** Asks the backend to run a (non-editor) action, after the front end's [patch]. */
class RdCallActionRequest(val actionId: String, val patch: RdPatch) : RdRequest()
