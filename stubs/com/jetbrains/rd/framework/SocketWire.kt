// Stand-in for the RPC framework's socket wire: one side listens on a loopback port, the other connects to it.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IScheduler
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
   * out once one is. Ending [lifetime] closes the sockets.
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

    companion object {
      /** When a message last went or came over a socket wire of this process ([System.nanoTime]): those waiting for the peers to be still read it. */
      @JvmStatic @Volatile var lastActivity = System.nanoTime()
    }

    /** The largest message this side sends; a larger one is refused. */
    @Volatile var maxMessageLength: Int = 300_000_000

    override fun sendBytes(message: ByteArray) {
      require(message.size <= maxMessageLength) { "Message of ${message.size} bytes is longer than $maxMessageLength" }
      lastActivity = System.nanoTime()
      synchronized(sendLock) {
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
        val toSend = waiting.toList()
        waiting.clear()
        toSend.forEach(::sendBytes)
      }
      scheduler.queue { connected.set(true) }
      try {
        while (lifetime.isAlive) {
          val size = input.readInt()
          val message = ByteArray(size)
          input.readFully(message)
          lastActivity = System.nanoTime()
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
