/*
 * One aggregator is made for each document markup; unlike the folding factory, it also passes the
 * session and markup model on.
 */
package com.jetbrains.rider.daemon.highlighters.inlays

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerAggregatorFactory

/** Makes the inlay aggregator of a document's markup (registered at com.intellij.rdclient.markupListenerAggregatorFactory). */
class RiderInlayListenerAggregatorFactory : MarkupListenerAggregatorFactory {
  /**
   * The project may be null, and the aggregator receives all four arguments.
   */
  override fun create(project: Project?, document: Document, session: ClientAppSession, markupModel: RdMarkupModel) =
    RiderInlayListenerAggregator(project, document, session, markupModel)
}
