package com.jetbrains.rider.document

/**
 * Why changes of a document are held back from the backend: [Normal] while the last focused editor is
 * suppressed (force release may end it), [Uninterpretable] while the backend could not read them yet.
 */
enum class DocumentSuppressionKind { Normal, Uninterpretable }
