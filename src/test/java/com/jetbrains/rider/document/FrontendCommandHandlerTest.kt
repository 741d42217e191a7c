package com.jetbrains.rider.document

import com.jetbrains.rd.ide.model.RdBackendCommand
import com.jetbrains.rd.ide.model.RdCommandItem
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.requests.PatchItemOperationType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class FrontendCommandHandlerTest : DocumentSyncTestBase() {
  @Test
  fun `a backend command around changes is started and finished, one with none between its ends is skipped`() {
    val service = RdCommandService.getInstance(session)
    val seen = mutableListOf<Boolean>()
    fun patch(vararg between: RdPatchItem) = RdPatch(listOf(RdCommandItem(RdPatchCommandDescriptorStart("Reformat", null, RdBackendCommand("r"), false)),
                                                            *between, RdCommandItem(RdPatchCommandDescriptorFinish())))
    fun perform(patch: RdPatch) = patch.changes.filterIsInstance<RdCommandItem>().forEach {
      FrontendCommandHandler().perform(it, FrontendRdPatchHandlerContext(session, patch, PatchItemOperationType.Perform, null))
      seen += service.hasBackendCommand
    }
    EventQueue.invokeAndWait {
      perform(patch())
      perform(patch(object : RdPatchItem() {}))
    }
    assertEquals(listOf(false, false, true, false), seen)
  }
}
