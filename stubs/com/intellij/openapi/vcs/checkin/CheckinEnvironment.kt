// Stand-in for the host platform's CheckinEnvironment: puts files under a version control.
package com.intellij.openapi.vcs.checkin

import com.intellij.openapi.vcs.VcsException
import com.intellij.openapi.vfs.VirtualFile

interface CheckinEnvironment {
  /** Schedules unversioned files to be added; the errors met. */
  fun scheduleUnversionedFilesForAddition(files: List<VirtualFile>): List<VcsException>?
}
