/*
 * Pairs a symbol name with the quick doc HTML already rendered.
 */
package com.jetbrains.rider.quickDoc

data class AdditionalQuickDocInfo(
    val symbolName: String, // CLRName
    val originalQuickDoc: String
)
