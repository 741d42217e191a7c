// Stand-in for the host platform's ApplicationLoadListener: called once the application exists, before
// any project opens, with the command-line arguments.
package com.intellij.ide

import com.intellij.openapi.application.Application
import java.nio.file.Path

interface ApplicationLoadListener {
  suspend fun beforeApplicationLoaded(application: Application, configPath: Path, args: List<String>) {}
}
