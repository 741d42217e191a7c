package com.jetbrains.rider.model

import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.TextControlId

/** A key typed where the front end alone handles typing (several carets, overwrite, virtual space): the backend takes [patch] as is. */
class RdMultiCaretTypeKeyRequest(val char: Char, val patch: RdPatch, val editorId: TextControlId) : RdRequest()

/** A key typed in an editor, with the patch typing it made on the front end (none when the front end did not type it), for the backend's typing assistance. */
class RiderTypeKeyRequestWithPatch(val char: Char, val editorId: TextControlId, val patch: RdPatch?) : RdRequest()
