package com.jetbrains.rider.completion

/** The completion options page as registered under editor.codeCompletion.riderOptions. */
class RiderCodeCompletionExtraOptions : RiderCodeCompletionExtraOptionsBase()
