package com.jetbrains.rider.completion

/** Which parentheses completion inserts after a method name. */
enum class ParenthesesInsertType { Both, Left }
