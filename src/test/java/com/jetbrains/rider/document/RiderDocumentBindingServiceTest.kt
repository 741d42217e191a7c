/*
 * Checks how the front end assigns document ids when the backend asks. A played backend runs over
 * a temporary solution and calls createDocumentId through the backend side of riderDocumentModel.
 * The answers must give one id per file, keep the known project-model id when the request passes
 * 0, and mirror the info into the backend's documentInfo map. RiderDocumentBindingService answers
 * lookups by id, and cleanup removes the entry on both sides.
 */
package com.jetbrains.rider.document

import com.jetbrains.rider.model.RdCreateDocumentIdRequest
import com.jetbrains.rider.model.RdCreateDocumentIdResult
import com.jetbrains.rider.model.RdFrontendDocumentInfo
import com.jetbrains.rider.model.riderDocumentModel
import com.jetbrains.rider.projectView.PlayedBackend
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

class RiderDocumentBindingServiceTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Starts the call on the backend's thread and polls until the front end's result arrives. unwrap
   * then yields the value carried by that result.
   */
  private fun PlayedBackend.createDocumentId(path: Path, projectModelId: Int?): RdCreateDocumentIdResult {
    val task = onBackend { solution.riderDocumentModel.createDocumentId.start(RdCreateDocumentIdRequest(path.toString(), projectModelId)) }
    awaitTrue("the front end's answer") { task.result.valueOrNull != null }
    return task.result.valueOrNull!!.unwrap()
  }

  @Test
  @Timeout(60)
  fun `the backend gets one id per file with its path and project-model id, a 0 keeps the known id, cleanup drops it`() {
    // The solution file holds only a header line. Program.cs is the file whose id is requested.
    val sln = sandbox.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val file = Files.writeString(sandbox.resolve("Program.cs"), "class A {}\n")
    PlayedBackend(sandbox, sln) { }.use { played ->
      val first = played.createDocumentId(file, 5)
      // Expected paths use forward slashes whatever the platform, so the comparison holds on any
      // OS.
      val info = RdFrontendDocumentInfo(file.invariantSeparatorsPathString, 5)
      assertEquals(info, first.info)
      // The map is read on the backend's thread and polled, because the update crosses the
      // protocol after the answer.
      awaitTrue("the info on the backend") { played.onBackend { played.solution.riderDocumentModel.documentInfo[first.documentId] } == info }

      // Passing 0 for the project-model id must return the same id and the stored info with 5 as
      // its project-model id.
      val again = played.createDocumentId(file, 0)
      assertEquals(first.documentId, again.documentId)
      assertEquals(info, again.info)

      val binding = RiderDocumentBindingService.getInstance(played.project)
      assertEquals(5, binding.getProjectModelId(first.documentId))
      assertEquals(file.invariantSeparatorsPathString, binding.getPath(first.documentId))

      // cleanup runs on the event thread. With only one document registered, the backend's map
      // must end up empty.
      EventQueue.invokeAndWait { binding.cleanup(first.documentId) }
      awaitTrue("the info gone on the backend") { played.onBackend { played.solution.riderDocumentModel.documentInfo.isEmpty() } }
    }
  }
}
