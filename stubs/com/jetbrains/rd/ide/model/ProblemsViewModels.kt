// Stand-in for the IDE's problems view models: how much attention a problem needs and the actions a problem offers (run a command, open a link).
package com.jetbrains.rd.ide.model

enum class RdProblemsViewItemAttentionKind { Error, Warning, Info }

abstract class RdProblemsViewActionBase(val title: String)

/** Runs the command (its parts), with administrator rights when [sudo], asking with [sudoPrompt] (else the title). */
class RdProblemsViewExecuteCommandAction(title: String, val commandParts: List<String>, val sudo: Boolean, val sudoPrompt: String?) :
  RdProblemsViewActionBase(title)

/** Opens the page at [url]. */
class RdProblemsViewWebLink(val url: String, title: String) : RdProblemsViewActionBase(title)
