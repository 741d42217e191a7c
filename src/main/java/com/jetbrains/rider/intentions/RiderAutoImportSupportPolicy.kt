package com.jetbrains.rider.intentions

/** What a language registers at "com.intellij.backend.auto.import.support": which side offers auto-import. */
interface RiderAutoImportSupportPolicy {
  val policy: AutoImportSupportPolicy
}

enum class AutoImportSupportPolicy {
  FRONTEND,
  BACKEND
}
