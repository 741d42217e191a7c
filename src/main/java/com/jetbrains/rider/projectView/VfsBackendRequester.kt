package com.jetbrains.rider.projectView

/**
 * A requestor of file changes made for the backend (its file operations, its documents): changes made by
 * it are not turned into project model commands, the backend having made them itself.
 */
interface VfsBackendRequester
