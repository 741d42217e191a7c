package com.jetbrains.rider.editorActions

/** How a typing session ended: with the backend's version taken, or with the front end's kept. */
enum class CommitResult { Commited, Rolledback }
