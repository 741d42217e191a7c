package com.jetbrains.rider.editorActions

/** Which side of the unchanged text around it an insert sticks to, when that matters to where carets and ranges end up. */
enum class TextModificationSide { NotSpecified, LeftSide, RightSide }
