/*
 * Tests ProcessApp.execute against a local HTTP server that serves stubs/applications.json, and
 * tests getApplicationDetailsBody on responses built by hand. config builds the Java map under
 * processAppDb that the plugin reads, with the URL, timeouts and an optional parseFields list, and
 * failure captures the PluginException that a call throws. Known ids store the body and the status
 * codes, unknown or malformed ids give NotFound, and other error statuses map to 500 or 504.
 */
package com.brivabex.money_transfer.plugins

import java.util

import com.brivabex.money_transfer.commons.StatusCodes
import com.brivabex.money_transfer.plugins.utils.PluginException
import org.junit.Assert._
import org.junit.Test
import scalaj.http.HttpResponse

object ProcessAppTest {
  /**
   * Port 0 takes any free port, which is read back here; the server starts when the object is
   * first used.
   */
  val port: Int = stubs.ProcessAppDb.start(0, "stubs/applications.json").getAddress.getPort

  def config(parseFields: String*): Map[String, Any] = {
    val processAppDb = new util.HashMap[String, AnyRef]()
    Seq("processAppDbUrl" -> s"http://localhost:$port/applications", "connTimeout" -> "2000", "readTimeout" -> "5000",
      "apiVersion" -> "1").foreach(e => processAppDb.put(e._1, e._2))
    if (parseFields.nonEmpty) processAppDb.put("parseFields", util.Arrays.asList(parseFields: _*))
    Map("processAppDb" -> processAppDb)
  }

  def failure(call: => Any): PluginException = assertThrows(classOf[PluginException], () => call)
}

class ProcessAppTest {
  import ProcessAppTest._

  @Test def knownIdStoresBodyAndCode(): Unit = {
    val result = ProcessApp.execute(Map("applicationReferenceId" -> "1001"), config())
    assertEquals(StatusCodes.OK, result("ProcessAppDb_code"))
    assertEquals(StatusCodes.OK, result("code"))
    assertTrue(result("application_details").toString.contains("\"lastName\":\"Silva\""))
  }

  @Test def parseFieldsReturnsOnlyThoseApplicantFields(): Unit = {
    // The id here is an Int rather than a String, so execute must accept either form.
    val result = ProcessApp.execute(Map("applicationReferenceId" -> 1002), config("firstName", "country"))
    // With parseFields set, the whole result is just those fields and holds no code keys.
    assertEquals(Map("firstName" -> "Jonas", "country" -> "SE"), result)
  }

  @Test def unknownIdThrowsNotFoundWithTheStatus(): Unit = {
    val e = failure(ProcessApp.execute(Map("applicationReferenceId" -> "4242"), config()))
    assertEquals(StatusCodes.NotFound, e.errorCode)
    assertEquals(StatusCodes.NotFound, e.argsMap("ProcessAppDb_code"))
  }

  @Test def missingOrMalformedIdThrowsNotFoundBeforeAnyRequest(): Unit = {
    // Covers an absent, non-numeric, empty and fractional id; config is empty, so the id check has
    // to fail before any config is read.
    for (args <- Seq[Map[String, Any]](Map(), Map("applicationReferenceId" -> "12a"), Map("applicationReferenceId" -> ""),
      Map("applicationReferenceId" -> 12.5))) {
      assertEquals(StatusCodes.NotFound, failure(ProcessApp.execute(args, Map())).errorCode)
    }
  }

  @Test def errorStatusesAreMapped(): Unit = {
    // Each pair is the received status and the expected errorCode: 500 and 504 pass through
    // unchanged, while any other status, such as 503, becomes 500.
    for ((code, expected) <- Seq(500 -> 500, 504 -> 504, 503 -> 500)) {
      val statusLine = s"HTTP/1.1 $code Error"
      // The Status header holds the full status line, which becomes the exception message for 503.
      val response = HttpResponse("", code, Map("Status" -> IndexedSeq(statusLine)))
      val e = failure(ProcessApp.getApplicationDetailsBody(response, collection.mutable.Map()))
      assertEquals(expected, e.errorCode)
      assertEquals(code, e.argsMap("ProcessAppDb_code"))
      if (code == 503) assertEquals(statusLine, e.getMessage)
    }
  }
}
