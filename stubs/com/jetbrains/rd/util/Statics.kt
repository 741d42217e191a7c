// Stand-in for the RPC framework's logging hook: the framework logs through the factory last pushed.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class LogLevel { Trace, Debug, Info, Warn, Error, Fatal }

interface Logger {
  fun log(level: LogLevel, message: Any?, throwable: Throwable?)
  fun isEnabled(level: LogLevel): Boolean
}

interface ILoggerFactory {
  fun getLogger(category: String): Logger
}

/** A stack of values of one type; the last pushed is the one in force. */
class Statics<T : Any>(private val type: Class<T>) {
  fun push(value: T) {
    stacks.getOrPut(type) { CopyOnWriteArrayList() }.add(value)
  }

  @Suppress("UNCHECKED_CAST")
  fun get(): T? = stacks[type]?.lastOrNull() as T?

  companion object {
    private val stacks = ConcurrentHashMap<Class<*>, CopyOnWriteArrayList<Any>>()

    inline operator fun <reified T : Any> invoke(): Statics<T> = Statics(T::class.java)
  }
}

fun getLogger(category: String): Logger? = Statics<ILoggerFactory>().get()?.getLogger(category)
