package com.jetbrains.rider.vfs

/**
 * A requestor of file changes the backend already knows of (it asked for them): changes made by it are not
 * sent back to the backend as file system deltas.
 */
interface VfsIgnoreChangesRequester
