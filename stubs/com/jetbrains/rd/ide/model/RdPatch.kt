// Stand-in for the host's protocol model of a patch: the items of one change the patch engine applies.
package com.jetbrains.rd.ide.model

/** One item of a patch. */
abstract class RdPatchItem

/** An item that changes nothing undo or the text sees by itself. */
abstract class RdTransparentItem : RdPatchItem()

abstract class RdPatchItemVersion

abstract class RdPatchCommandDescriptor

/** Starts, renames or finishes the command the patch's changes belong to. */
class RdCommandItem(val descriptor: RdPatchCommandDescriptor) : RdTransparentItem()

data class RdPatch(val changes: List<RdPatchItem>)

/** What the front end asks the patch engine for. */
abstract class RdRequest

/** Asks the patch engine to apply [patch]. */
class RdApplyPatchRequest(val patch: RdPatch) : RdRequest()
