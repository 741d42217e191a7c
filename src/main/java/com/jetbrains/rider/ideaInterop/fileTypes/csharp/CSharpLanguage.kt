package com.jetbrains.rider.ideaInterop.fileTypes.csharp

import com.jetbrains.rider.ideaInterop.fileTypes.RiderLanguageBase

/** The C# language of the front end, whose files the backend analyses: the backend's CSHARP language. */
object CSharpLanguage : RiderLanguageBase("C#", "CSHARP")
