/*
 * Checks the front end's answers to the backend's write-access questions. The backend calls
 * makeWritable and isWritable synchronously. The front end clears the read-only state of an
 * existing file and reports FAILED for a path that does not exist. The test then publishes two
 * writable-property events on the application's VFS message bus, and only the change from writable
 * to read-only reaches the backend's isWritableChanged signal.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.MakeWritableRequest
import com.jetbrains.rider.model.MakeWritableResponse
import com.jetbrains.rider.model.RdMakeWritableResultKind
import com.jetbrains.rider.model.rdEnsureWritableHandlerModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.CopyOnWriteArrayList

class RiderEnsureWritableListenerTest : DocumentSyncTestBase() {
  @Test
  fun `the backend asks whether a file is writable and has it made writable, and hears of a file turning read-only`() {
    ProtocolExtListenerManager(pair.lifetime, session, pair.front, "backend")
    val backend = pair.back.rdEnsureWritableHandlerModel
    val file = sandbox.resolve("Sln/Program.cs").toFile()
    // Starts read-only, so makeWritable has real work to do.
    file.setWritable(false)

    // sync blocks until the front end has answered. A successful call carries SUCCESS and null as
    // its first field.
    assertEquals(MakeWritableResponse(null, RdMakeWritableResultKind.SUCCESS), backend.makeWritable.sync(MakeWritableRequest(listOf(file.path))))
    // Checks the file system itself, not just the reply, through its POSIX owner-write bit.
    assertTrue(PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(file.toPath()))
    assertEquals(true, backend.isWritable.sync(file.path))
    // The suffix names a file that does not exist, so making it writable fails.
    assertEquals(RdMakeWritableResultKind.FAILED, backend.makeWritable.sync(MakeWritableRequest(listOf(file.path + ".missing"))).kind)

    val readOnly = CopyOnWriteArrayList<String>()
    // Advised before publishing, or the notification could be missed.
    backend.isWritableChanged.advise(pair.lifetime) { readOnly.add(it) }
    val virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file)!!
    // syncPublisher delivers to listeners on the calling thread. The first event's old and new
    // values are both true, and the second goes from true to false. A single reported path shows
    // that the unchanged first event is ignored.
    ApplicationManager.getApplication().messageBus.syncPublisher(BulkFileListener.VFS_CHANGES).after(listOf(
      VFilePropertyChangeEvent(null, virtualFile, VirtualFile.PROP_WRITABLE, true, true),
      VFilePropertyChangeEvent(null, virtualFile, VirtualFile.PROP_WRITABLE, true, false)))
    awaitTrue("the read-only file on the backend") { readOnly.isNotEmpty() }
    assertEquals(listOf(virtualFile.path), readOnly)
  }
}
