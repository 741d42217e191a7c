// Stand-in for the host platform's AbstractVcs: a version control system of some folders of a project.
package com.intellij.openapi.vcs

import com.intellij.openapi.vcs.checkin.CheckinEnvironment

abstract class AbstractVcs(val name: String) {
  /** What adds files to the version control, or null when it adds none. */
  open val checkinEnvironment: CheckinEnvironment? get() = null
}
