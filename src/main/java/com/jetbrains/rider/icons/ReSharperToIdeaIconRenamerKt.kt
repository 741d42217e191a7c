/*
 * Entry point taking a source and a target folder; both must already exist as directories,
 * otherwise an error goes to stderr and nothing is copied.
 */
@file:JvmName("ReSharperToIdeaIconRenamerKt")

package com.jetbrains.rider.icons

import java.io.File

fun main(args: Array<String>) {
  if (args.size != 2) {
    printError("Invalid arguments")
    printError("Use format: source_path target_path")
    return
  }

  val source = File(args[0])
  if (!source.exists() || !source.isDirectory) {
    printError("Source should be an existing folder")
    return
  }

  val target = File(args[1])
  if (!target.exists() || !target.isDirectory) {
    printError("Target should be an existing folder")
    return
  }

  // Uses the default override, so existing target subfolders are emptied.
  ReSharperToIdeaIconRenamer.renameRecursive(source, target)
}

internal fun printError(message: String) = System.err.println(message)
