package com.jetbrains.rider.completion

/** Which members marked EditorBrowsable completion offers. */
enum class EditorBrowsableProcessingType { All, Normal, Advanced }
