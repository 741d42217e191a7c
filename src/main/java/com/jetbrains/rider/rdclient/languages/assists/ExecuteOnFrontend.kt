package com.jetbrains.rider.rdclient.languages.assists

import com.intellij.openapi.util.Key

/** Set on an editor by what runs in it when the typing or action just done is to stay on the front end. */
val EXECUTE_ON_FRONTEND: Key<Boolean> = Key.create("rider.execute.on.frontend")
