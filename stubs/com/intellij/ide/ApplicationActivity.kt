// Stand-in for the host platform's application activity: work the host starts once the application has loaded
// (extension point com.intellij.applicationActivity).
package com.intellij.ide

interface ApplicationActivity {
  suspend fun execute()
}
