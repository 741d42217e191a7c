// Stand-in for the outside error-report service: an HTTP server on this machine's loopback that answers the
// service's configuration and api/* calls (reports, file uploads in parts, versions, token logins), its sign-in
// page and account service, and keeps what it receives in a folder.
package standins.reports

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class ReportServerStandIn(private val storage: File, private val versions: List<String> = emptyList(), port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  /** The requests received, as "METHOD path?query", oldest first. */
  val requests: MutableList<String> = CopyOnWriteArrayList()

  /** The service address that the endpoint setting points at. */
  val endpoint: String get() = "http://${server.address.hostString}:${server.address.port}"

  init {
    storage.mkdirs()
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  override fun close() = server.stop(0)

  /** The file uploaded under [reportId] and [fileName], once its upload has ended. */
  fun uploaded(reportId: String, fileName: String): File = File(storage, "files/$reportId/$fileName")

  /** Every finished upload. */
  fun uploads(): List<File> = File(storage, "files").walk().filter { it.isFile && !it.name.endsWith(".part") }.toList()

  /** The reports received, in order. */
  fun reports(): List<String> = File(storage, "reports").listFiles()?.sortedBy { it.name }?.map { it.readText() } ?: emptyList()

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
      .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
    requests.add("${exchange.requestMethod} ${exchange.requestURI}")
    val body = exchange.requestBody.readBytes()
    fun file(suffix: String = ""): File? {
      val reportId = query["reportId"] ?: return null
      val fileName = query["fileName"] ?: return null
      if (reportId.contains('/') || fileName.contains('/') || reportId.startsWith('.') || fileName.startsWith('.')) return null
      return File(storage, "files/$reportId/$fileName$suffix")
    }
    when (path) {
      "/config/dotnet-ea-service.xml" -> reply(exchange, 200, "<service><status>ok</status><url>$endpoint</url></service>")
      "/api/handle_exception" -> {
        val reports = File(storage, "reports").apply { mkdirs() }
        val number = (reports.listFiles()?.size ?: 0) + 1
        File(reports, String.format("%04d.xml", number)).writeBytes(body)
        reply(exchange, 200, answerReport(body))
      }
      "/api/begin_file_upload" -> {
        val part = file(".part") ?: return reply(exchange, 400, "<html><title>Bad request</title></html>")
        part.parentFile.mkdirs()
        part.writeBytes(ByteArray(0))
        reply(exchange, 200, "ok")
      }
      "/api/upload_file_part" -> {
        val part = file(".part")?.takeIf { it.exists() } ?: return reply(exchange, 409, "<html><title>No upload begun</title></html>")
        part.appendBytes(body)
        reply(exchange, 200, "ok")
      }
      "/api/end_file_upload" -> {
        val part = file(".part")?.takeIf { it.exists() } ?: return reply(exchange, 409, "<html><title>No upload begun</title></html>")
        if (part.length() != query["bytesTransferred"]?.toLongOrNull()) return reply(exchange, 422, "<html><title>Size mismatch</title></html>")
        val target = file()!!
        part.renameTo(target)
        reply(exchange, 200, "$endpoint/files/${query["reportId"]}/${query["fileName"]}")
      }
      "/api/get_versions_list_for_project" -> reply(exchange, 200, versions.joinToString(";"))
      "/api/login_with_token" ->
        if (query["refreshToken"].isNullOrEmpty()) reply(exchange, 401, "<html><title>Unauthorized</title></html>")
        else reply(exchange, 200, "{\"access_token\": \"access-${query["refreshToken"]}\", \"refresh_token\": \"${query["refreshToken"]}\", \"expires_in\": 3600}")
      // the sign-in page: the user signs in, and the browser is sent back to the caller's port with the state and a refresh token
      "/authorize" -> {
        exchange.responseHeaders.add("Location", "http://127.0.0.1:${query["responsePort"]}/authorized?state=${java.net.URLEncoder.encode(query["state"].orEmpty(), Charsets.UTF_8)}&refresh_token=refresh-${signIns.incrementAndGet()}")
        reply(exchange, 302, "")
      }
      // the account service (RIDER_HUB_URL): who an access token signs in
      "/api/rest/users/me" -> {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (!token.startsWith("access-refresh-")) reply(exchange, 401, "{\"error\": \"unauthorized\"}")
        else reply(exchange, 200, "{\"login\": \"user${token.removePrefix("access-refresh-")}\", \"name\": \"User ${token.removePrefix("access-refresh-")}\"}")
      }
      else ->
        if (path.startsWith("/files/")) {
          val stored = File(storage, path.removePrefix("/"))
          if (stored.isFile) reply(exchange, 200, stored.readBytes()) else reply(exchange, 404, "<html><title>Not found</title></html>")
        }
        else reply(exchange, 404, "<html><title>Not found</title></html>")
    }
  }

  private val signIns = java.util.concurrent.atomic.AtomicInteger()

  /** Summary to issue key: a report of a summary seen before matches that issue. */
  private val issues = java.util.concurrent.ConcurrentHashMap<String, String>()

  /**
   * Answers a report request: per reported exception a new issue (code 0) or the issue its summary matched (code 1);
   * a request without credentials is an error of the whole request.
   */
  private fun answerReport(request: ByteArray): String {
    val document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request.inputStream())
    fun org.w3c.dom.Element.child(name: String) = getElementsByTagName(name).let { if (it.length > 0) it.item(0) as org.w3c.dom.Element else null }
    val results = StringBuilder()
    val actions = document.getElementsByTagName("RequestAction")
    for (i in 0 until actions.length) {
      val action = actions.item(i) as org.w3c.dom.Element
      val summary = action.child("Summary")?.textContent?.trim().orEmpty()
      var code = 1
      val key = issues.computeIfAbsent(summary) { code = 0; "EA-${issues.size + 1}" }
      results.append("<ActionResult><Issues><Issue><Key>$key</Key><Url>$endpoint/issue/$key</Url></Issue></Issues>")
        .append("<Actions><Action><Key>$key</Key><Code>$code</Code><Text>${if (code == 0) "created" else "matched"}</Text></Action></Actions></ActionResult>")
    }
    val errors = if (document.getElementsByTagName("Credentials").length == 0) "<Errors><string>no credentials</string></Errors>" else ""
    val result = if (errors.isEmpty()) "success" else "error"
    return "<response result=\"$result\"><body><ResponseBody>$errors<ActionResults>$results</ActionResults></ResponseBody></body></response>"
  }

  private fun reply(exchange: HttpExchange, status: Int, text: String) = reply(exchange, status, text.toByteArray())

  private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray) {
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  companion object {
    /** Serves [args]: a storage folder and optionally a port, until stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
      val server = ReportServerStandIn(File(args.getOrElse(0) { "reports-storage" }), port = args.getOrNull(1)?.toInt() ?: 0)
      println("Error-report service stand-in at ${server.endpoint} (RIDER_REPORTER_ENDPOINT=${server.endpoint})")
    }
  }
}
