package com.jetbrains.rider.quickDoc

/** Stands for the element a backend documentation session shows, known by the session's id. */
open class QuickDocFakeElement(val sessionId: Int)

/** The element a link of a documentation popup names, by its url, in the session the popup shows. */
class QuickDocElementWithUrl(sessionId: Int, val url: String) : QuickDocFakeElement(sessionId)
