package com.intellij.xdebugger.impl.parallelStacks.threads.view

import app.nodes.GraphObject
import app.nodes.NodeStyle

/** A frame of a stack box; the heavier its priority weight, the further left its subtree goes. */
data class ThreadsViewFrame(val name: String, val priorityWeight: Double)

/** A thread that runs through a stack box, and the name it is shown by. */
data class ThreadsViewStack(val threadId: Long, val name: String = "")

/** What a stack box of the threads view shows: its frames and the threads that share them. */
data class ThreadsViewNode(val frames: List<ThreadsViewFrame>, val stacks: List<ThreadsViewStack>)

/** The canvas object of a stack box, carrying its data; its labels are the frames' names. */
class ThreadsViewNodeRealizer(val data: ThreadsViewNode) : GraphObject() {
  init {
    for (frame in data.frames) addLabel(NodeStyle(frame.name))
  }

  override fun createCopy(context: GraphObject?): GraphObject = ThreadsViewNodeRealizer(data)
}
