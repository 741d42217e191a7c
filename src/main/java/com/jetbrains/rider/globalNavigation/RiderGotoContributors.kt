package com.jetbrains.rider.globalNavigation

import com.jetbrains.rd.ide.model.GotoKey

/** Go to class: the types the backend finds. */
class RiderGotoClassContributor : ProtocolGotoContributorBase(GotoKey.Class)

/** Go to symbol: the types and members the backend finds. */
class RiderGotoSymbolContributor : ProtocolGotoContributorBase(GotoKey.Symbol)

/** Go to file: the solution's files the backend finds. */
class RiderGotoFileContributor : ProtocolGotoContributorBase(GotoKey.File)
