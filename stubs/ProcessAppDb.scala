// Stand-in for the Process App DB, the maker's server, which can't be had here. It serves the
// application documents of a JSON file: GET <any path>/<id> answers 200 with that id's document,
// and 404 when the file has no such id. Start: ProcessAppDb <port> <applications file>.
package stubs

import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import com.sun.net.httpserver.HttpServer
import org.json4s.JNothing
import org.json4s.native.JsonMethods

object ProcessAppDb {
  def start(port: Int, applicationsFile: String): HttpServer = {
    val applications = JsonMethods.parse(new String(Files.readAllBytes(Paths.get(applicationsFile)), StandardCharsets.UTF_8))
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/", exchange => {
      val id = exchange.getRequestURI.getPath.split("/").lastOption.getOrElse("")
      applications \ id match {
        case JNothing => exchange.sendResponseHeaders(404, -1)
        case document =>
          val body = JsonMethods.compact(JsonMethods.render(document)).getBytes(StandardCharsets.UTF_8)
          exchange.getResponseHeaders.set("Content-Type", "application/json")
          exchange.sendResponseHeaders(200, body.length)
          exchange.getResponseBody.write(body)
      }
      exchange.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = start(args(0).toInt, args(1))
}
