// Stand-in for the RPC platform's document ids made from paths and files.
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId

/** The id of the document of the file at [path]. */
fun createDocumentId(path: String): RdDocumentId = RdFileDocumentId(path)
