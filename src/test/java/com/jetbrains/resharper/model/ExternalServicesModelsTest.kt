/*
 * Checks the external-services state and info models across a ProtocolPair. Properties set on
 * either side reach the other, and logError delivers an ErrorModel to the front end's endpoint. A
 * shutdown signal fired by the backend is seen exactly once by the front end.
 */
package com.jetbrains.resharper.model

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.valueOrThrow
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.atomic.AtomicInteger

class ExternalServicesModelsTest {
  private val pair = ProtocolPair()

  @AfterEach
  fun close() = pair.close()

  @Test
  fun `state set on either side arrives on the other, errors are logged across and shutdown is signalled`() {
    val front = pair.front.externalServicesState
    val back = pair.back.externalServicesState
    // set before the backend's side has made its model: it waits for it
    front.pathToProject.set("/home/user/App.sln")
    front.initialized.set(true)
    val backInfo = pair.back.externalServicesInfo
    awaitTrue("the path reaches the backend") { back.pathToProject.value == "/home/user/App.sln" }
    awaitTrue("initialized reaches the backend") { back.initialized.valueOrNull == true }

    back.logTraceCategories.set(listOf("Protocol", "Spelling"))
    // Setting null must clear the value on the other side as well.
    front.pathToProject.set(null)
    awaitTrue("the categories reach the front end") { front.logTraceCategories.valueOrNull == listOf("Protocol", "Spelling") }
    awaitTrue("the path is cleared on the backend") { back.pathToProject.value == null }

    val logged = mutableListOf<ErrorModel>()
    front.logError.asEndpoint().set { error -> synchronized(logged) { logged.add(error) } }
    // sync blocks until the front end's handler has run, so the list is checked without polling.
    back.logError.sync(ErrorModel("boom", "at Main"))
    assertEquals(listOf(ErrorModel("boom", "at Main")), logged)

    val shutdowns = AtomicInteger()
    pair.front.externalServicesInfo.shutdown.advise(Lifetime.Eternal) { shutdowns.incrementAndGet() }
    backInfo.shutdown.fire()
    // A count of exactly one shows the signal crossed once.
    awaitTrue("shutdown reaches the front end") { shutdowns.get() == 1 }
    // initialized still holds the value set at the start after all the later changes.
    assertEquals(true, front.initialized.valueOrThrow)
  }
}
