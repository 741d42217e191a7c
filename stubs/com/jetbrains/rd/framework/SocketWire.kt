// Stand-in for the RPC framework's socket wire: one side listens on a loopback port, the other connects to it.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

object SocketWire {
  /**
   * Messages go as a length and the bytes. What is sent while no socket is connected waits and goes
   * out once one is. Ending [lifetime] closes the sockets. A side waiting for the two to be done pings
   * the other ([isStill]).
   */
  abstract class Base(val id: String, protected val lifetime: Lifetime, protected val scheduler: IScheduler) : WireBase() {
    private val sendLock = Any()
    private var output: DataOutputStream? = null
    private val waiting = ArrayList<ByteArray>()
    @Volatile protected var socket: Socket? = null

    init {
      lifetime.onTermination {
        synchronized(sendLock) { output = null }
        try { socket?.close() } catch (e: IOException) { }
      }
    }

    // what went and came over this wire, and the pings this side sent: the peer answers a ping once it has handled all that came before it
    private var sent = 0L
    @Volatile private var received = 0L
    private var pinged = 0L
    private var sentBeforePing = 0L
    @Volatile private var answered = 0L
    @Volatile private var receivedBeforeAnswer = 0L
    @Volatile private var caughtUp = 0L

    /**
     * Whether the two sides are done with what went over this wire: a ping sent after the last message this side sent was answered
     * by the peer once it had handled all that came before it (and what that set going on its scheduler), nothing came after the
     * answer, and this side's scheduler has run what came before it. When not, a ping goes out (once the last one is answered);
     * asked again, it tells anew. True while no peer is connected.
     */
    fun isStill(): Boolean {
      synchronized(sendLock) {
        val out = output ?: return true
        if (answered != pinged) return false
        if (pinged != 0L && sent == sentBeforePing && received == receivedBeforeAnswer) return caughtUp == pinged
        sentBeforePing = sent
        writeControl(out, PING, ++pinged)
        return false
      }
    }

    /** Whether the peer is at what came before this side's last ping: its answer has not come yet (and the peer is connected). */
    val peerBusy: Boolean get() = synchronized(sendLock) { output != null && answered != pinged }

    private fun writeControl(out: DataOutputStream, kind: Int, number: Long) {
      try {
        out.writeInt(kind)
        out.writeLong(number)
        out.flush()
      } catch (e: IOException) {
        // the peer went away: nothing to wait for
      }
    }

    /** Answers ping [number] once this side's scheduler has nothing else to run: what came before the ping is handled. */
    private fun answerPing(number: Long) {
      scheduler.queue {
        if (((scheduler as? SingleThreadScheduler)?.tasksInQueue?.get() ?: 0) > 1) answerPing(number)
        else synchronized(sendLock) { output?.let { writeControl(it, PONG, number) } }
      }
    }

    private companion object {
      // a ping and its answer go as these in the place of a message's length, with the ping's number after them
      const val PING = -1
      const val PONG = -2
    }

    /** The largest message this side sends; a larger one is refused. */
    @Volatile var maxMessageLength: Int = 300_000_000

    override fun sendBytes(message: ByteArray) {
      require(message.size <= maxMessageLength) { "Message of ${message.size} bytes is longer than $maxMessageLength" }
      synchronized(sendLock) {
        sent++
        val out = output
        if (out == null) {
          waiting.add(message)
          return
        }
        try {
          out.writeInt(message.size)
          out.write(message)
          out.flush()
        } catch (e: IOException) {
          waiting.add(message)
        }
      }
    }

    /** Reads messages from [s] until it closes; meanwhile sends go to it. */
    protected fun serve(s: Socket) {
      s.tcpNoDelay = true
      socket = s
      val input = DataInputStream(s.getInputStream().buffered())
      synchronized(sendLock) {
        val out = DataOutputStream(s.getOutputStream().buffered())
        output = out
        // the pings of a connection before are answered no more
        pinged = 0
        answered = 0
        val toSend = waiting.toList()
        waiting.clear()
        toSend.forEach(::sendBytes)
      }
      scheduler.queue { connected.set(true) }
      try {
        while (lifetime.isAlive) {
          val size = input.readInt()
          if (size == PING) {
            answerPing(input.readLong())
            continue
          }
          if (size == PONG) {
            val number = input.readLong()
            receivedBeforeAnswer = received
            answered = number
            scheduler.queue { caughtUp = number }
            continue
          }
          val message = ByteArray(size)
          input.readFully(message)
          received++
          receive(message)
        }
      } catch (e: IOException) {
        // the peer went away or the lifetime ended
      } finally {
        synchronized(sendLock) { output = null }
        try { s.close() } catch (e: IOException) { }
        scheduler.queue { connected.set(false) }
      }
    }

    protected fun thread(name: String, body: () -> Unit) = Thread(body, "$id $name").apply { isDaemon = true; start() }
  }

  /** Listens on loopback at [port] (a free one when null, see [Server.port]) and serves the peers that connect, one at a time. */
  class Server(lifetime: Lifetime, scheduler: IScheduler, port: Int?, optId: String? = null) : Base(optId ?: "ServerSocket", lifetime, scheduler) {
    private val serverSocket = ServerSocket().apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port ?: 0)) }
    val port: Int get() = serverSocket.localPort

    init {
      lifetime.onTermination { serverSocket.close() }
      thread("acceptor") {
        while (lifetime.isAlive) {
          val s = try { serverSocket.accept() } catch (e: IOException) { break }
          serve(s)
        }
      }
    }
  }

  /** Connects to loopback at [port], trying again until the server is there, and again after the connection drops. */
  class Client(lifetime: Lifetime, scheduler: IScheduler, port: Int, optId: String? = null) : Base(optId ?: "ClientSocket", lifetime, scheduler) {
    init {
      thread("connector") {
        while (lifetime.isAlive) {
          val s = try {
            Socket(InetAddress.getLoopbackAddress(), port)
          } catch (e: IOException) {
            Thread.sleep(100)
            continue
          }
          serve(s)
        }
      }
    }
  }
}
