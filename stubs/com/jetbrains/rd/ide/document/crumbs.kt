// Stand-in for the RPC platform's crumbs session of a document model.
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.CrumbSession
import com.jetbrains.rd.ide.model.RdDocumentCrumbsModel
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.util.reactive.IProperty

/** The crumbs request on show for this document; a new one replaces the last. */
val RdDocumentModel.crumbsSession: IProperty<CrumbSession?>
  get() = getOrCreateExtension(RdDocumentCrumbsModel::class) { RdDocumentCrumbsModel() }.crumbsSession
