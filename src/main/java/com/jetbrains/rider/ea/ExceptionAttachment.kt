package com.jetbrains.rider.ea

import com.intellij.openapi.diagnostic.Attachment

/** A file sent along with an error report. */
data class ExceptionAttachment(val attachment: Attachment)
