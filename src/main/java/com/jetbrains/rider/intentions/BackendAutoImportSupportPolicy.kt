package com.jetbrains.rider.intentions

/** The auto-import policy of the files the backend serves: the backend offers the imports. */
class BackendAutoImportSupportPolicy : RiderAutoImportSupportPolicy {
  override val policy = AutoImportSupportPolicy.BACKEND
}
