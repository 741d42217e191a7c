/*
 * Holds the shared logger and two per-lookup values stored as user data on the lookup.
 */
@file:JvmName("RiderPatchEngineLookupManagerListenerKt")

package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.userData
import com.jetbrains.rd.ide.model.FocusBehaviour

internal val logger = Logger.getInstance(RiderPatchEngineLookupManagerListener::class.java)

/**
 * Null means unset, which callers treat as not calculating.
 */
internal var LookupImpl.calculating: Boolean? by userData()
internal var LookupImpl.focusBehaviour: FocusBehaviour? by userData()
