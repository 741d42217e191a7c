/*
 * One test wires two RiderTextControlModel objects by hand, one bound on each side of the protocol
 * pair under the same id, and lets answerTextControlCompletion serve the backend one from the
 * editor's text. The front end opens a completion session and collects the items sent. It wraps
 * them as ProtocolLookupItemBase objects in a lookup and has RiderLookupAsyncPresenter fill in
 * their presentation. Finally it completes with one item through the session's complete call. Each
 * stage waits for the previous stage's asynchronous answer before it starts.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.backend.answerTextControlCompletion
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.CompleteData
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionMode
import com.jetbrains.rd.ide.model.CompletionParameters
import com.jetbrains.rd.ide.model.CompletionTuple
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.completionModel
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.completion.ProtocolLookupItemBase
import com.jetbrains.rdclient.document.putTextControlModel
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class RiderLookupAsyncPresenterTest : DocumentSyncTestBase() {
  @Test
  fun `a session's items are the document's words from the backend, a chosen one goes back, and the lookup gets their presentation`() {
    Files.writeString(sandbox.resolve("Sln").resolve("Words.cs"), "class Counter {\n  int count;\n  void Count() { count++; }\n}\n")
    openFile("Words.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    val front = RiderTextControlModel(null, CreationSide.Frontend, emptyArray())
    val back = RiderTextControlModel(null, CreationSide.Frontend, emptyArray())
    // Both models get the same RdId, so the two bound objects are the same entity across the pair.
    front.identify(pair.front.identity, RdId(93))
    back.identify(pair.back.identity, RdId(93))
    front.bind(pair.lifetime, pair.front, "editor")
    back.bind(pair.lifetime, pair.back, "editor")
    val chosen = CopyOnWriteArrayList<String>()
    // The backend side reads the text through the first lambda; the last one collects the messages
    // it reports, including the chosen item.
    answerTextControlCompletion(pair.lifetime, back, { editor.document.text }) { chosen.add(it) }
    editor.putTextControlModel(front)

    // the front end opens a session after "Co" and listens before saying it is ready
    val received = CopyOnWriteArrayList<CompletionItem>()
    // Offset 10 with prefix "Co": the text holds three words starting with Co, ignoring case.
    val tuple = CompletionTuple(CompletionParameters(CompletionMode.Basic, false, 1, 10, "Co", null, false))
    pair.front.scheduler.queue { front.completionModel.completionSession.set(tuple) }
    awaitTrue("the session bound") { tuple.isBound }
    // Advised before readyToReceiveItems is set, so no batch of items can be sent before this
    // listener is attached.
    tuple.session.completionItems.advise(pair.lifetime) { received.addAll(it.items) }
    pair.front.scheduler.queue { tuple.session.readyToReceiveItems.set(true) }
    awaitTrue("the items") { received.isNotEmpty() }
    // Matching ignores case, since lowercase count is included for the prefix "Co"; the items
    // arrive as count, Count, Counter.
    assertEquals(listOf("count", "Count", "Counter"), received.map { it.shortText })

    val items = received.map { object : ProtocolLookupItemBase(it, pair.lifetime) {} }
    val lookup = LookupImpl(project.getFrontendProjectSession(), editor)
    items.forEach { lookup.addItem(it, "Co") }
    val presented = AtomicBoolean()
    // Called on the UI thread; the callback only flags that the presentations have been filled in.
    EventQueue.invokeAndWait { RiderLookupAsyncPresenter.getInstance(project).updatePresentation(items, lookup) { presented.set(true) } }
    awaitTrue("the presentations") { presented.get() }
    assertEquals(listOf("line 2", "line 3", "line 1"), items.map { it.typeName })
    // count occurs twice, in its declaration and in count++, hence "(2×)"; Count with a capital
    // letter is counted apart.
    assertEquals("count (2×)", items[0].displayName!!.parts.joinToString("") { it.text })

    // items[2] is Counter, and '\n' is the completion character that the backend reports back with
    // it.
    val result = tuple.session.complete.start(pair.lifetime, CompleteData(items[2].completionItem, '\n', null, true)).result
    awaitTrue("the completion answer") { result.valueOrNull != null }
    // The cast fails unless the call ended in Success, and the value must be true.
    assertEquals(true, (result.valueOrNull as RdTaskResult.Success).value)
    assertEquals("completion item 'Counter' chosen with '\n'", chosen.single { "chosen" in it })
  }
}
