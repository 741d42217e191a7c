package com.jetbrains.rider.protocol

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * One line per protocol log record: time, thread id, level, logger name and message, with the stack
 * trace of a thrown error after it.
 */
class ProtocolLogFormatter : Formatter() {
  private val time = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

  override fun format(record: LogRecord): String {
    val text = StringBuilder()
      .append(time.format(Instant.ofEpochMilli(record.millis))).append(" |").append(record.longThreadID)
      .append("| ").append(record.level.name).append(" | ").append(record.loggerName).append(" | ")
      .append(formatMessage(record)).append('\n')
    record.thrown?.let { text.append(it.stackTraceToString()) }
    return text.toString()
  }
}
