// Stand-in for the host's markup models of a document model, by the project each is for.
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdMarkupKey
import com.jetbrains.rd.ide.model.RdMarkupModelBase
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.WeakHashMap

private val MARKUPS = WeakHashMap<RdDocumentModel, IMutableViewableMap<RdMarkupKey, RdMarkupModelBase>>()

val RdDocumentModel.markups: IMutableViewableMap<RdMarkupKey, RdMarkupModelBase>
  get() = synchronized(MARKUPS) { MARKUPS.getOrPut(this) { ViewableMap() } }
