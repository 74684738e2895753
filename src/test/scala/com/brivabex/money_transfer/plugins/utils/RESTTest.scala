/*
 * Tests REST.getHttpResponse and REST.getResponseDetails against a loopback echo server that
 * replies with the request's method, Content-Type and body. The server starts once on a free port
 * when the object is first used. The tests pin down which methods send a JSON body and content
 * type, that 200 and 201 return the body or an empty string, and which messages other codes throw.
 */
package com.brivabex.money_transfer.plugins.utils

import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets.UTF_8

import com.brivabex.money_transfer.commons.HttpMethods
import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.Test
import scalaj.http.HttpResponse

object RESTTest {
  // Answers each request with its method, Content-Type and body.
  val server: HttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
  server.createContext("/", exchange => {
    val echo = Seq(exchange.getRequestMethod, exchange.getRequestHeaders.getFirst("Content-Type"),
      new String(exchange.getRequestBody.readAllBytes(), UTF_8)).mkString(" ").getBytes(UTF_8)
    // The length is the byte count of the UTF-8 echo, not its character count.
    exchange.sendResponseHeaders(200, echo.length)
    exchange.getResponseBody.write(echo)
    exchange.close()
  })
  server.start()
  val url = s"http://localhost:${server.getAddress.getPort}/echo"
}

class RESTTest {
  import RESTTest.url

  @Test def sendsEachMethod(): Unit = {
    // A missing Content-Type is joined as the text null, and an empty body leaves a trailing
    // space.
    assertEquals("GET null ", REST.getHttpResponse(HttpMethods.GET, url, Seq()).body)
    assertEquals("POST application/json {\"a\":1}", REST.getHttpResponse(HttpMethods.POST, url, Seq(), "{\"a\":1}").body)
    // PUT must send neither the given body nor a Content-Type, unlike POST.
    assertEquals("PUT null ", REST.getHttpResponse(HttpMethods.PUT, url, Seq(), "{\"a\":1}").body)
    assertEquals("DELETE null ", REST.getHttpResponse(HttpMethods.DELETE, url, Seq()).body)
  }

  def response(code: Int, body: String) = HttpResponse(body, code, Map[String, IndexedSeq[String]]())

  @Test def successCodesReturnTheBody(): Unit = {
    assertEquals("done", REST.getResponseDetails(response(200, "done"), Map(), "test"))
    // A null body with a success code comes back as an empty string.
    assertEquals("", REST.getResponseDetails(response(201, null), Map(), "test"))
  }

  @Test def otherCodesThrowWithTheirMessage(): Unit = {
    val body = """{"message":"bad id","id":1}"""
    for ((code, text) <- Seq(404 -> "Resource not found", 500 -> "Received Internal Server Error from API",
      403 -> "Received 403 from API"); (key, suffix) <- Seq("" -> "", "message" -> ": message: bad id")) {
      val e = assertThrows(classOf[PluginException], () => REST.getResponseDetails(response(code, body), Map("k" -> 1), "test", key))
      assertEquals(code, e.errorCode)
      assertEquals(text + suffix, e.getMessage)
      // The thrown exception must carry the caller's argsMap unchanged.
      assertEquals(Map("k" -> 1), e.argsMap)
    }
  }
}
