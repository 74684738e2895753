/*
 * Tests GenericParser.execute on JSON text held under the configured input key. An array or a
 * single object becomes a list of maps, parseFields keeps only the listed fields, and a missing
 * input key fails with BadRequest.
 */
package com.brivabex.money_transfer.plugins

import java.util

import com.brivabex.money_transfer.commons.StatusCodes
import com.brivabex.money_transfer.plugins.utils.PluginException
import org.junit.Assert._
import org.junit.Test

class GenericParserTest {
  val config = Map("parserInputKey" -> "response", "parserOutputKey" -> "parsed")

  @Test def arrayWithParseFieldsGivesFilteredMaps(): Unit = {
    val args = collection.mutable.Map[String, Any]("response" -> """[{"id":"1","name":"a"},{"id":"2","name":"b"}]""")
    val result = GenericParser.execute(args, config + ("parseFields" -> util.Arrays.asList("name")))
    assertEquals(List(Map("name" -> "a"), Map("name" -> "b")), result("parsed"))
    // execute must leave the caller's mutable argsMap unchanged and return the parsed list in a
    // different map.
    assertFalse(args.contains("parsed"))
  }

  @Test def singleObjectGivesOneElementList(): Unit = {
    val result = GenericParser.execute(Map("response" -> """{"id":"1","name":"a"}"""), config)
    assertEquals(List(Map("id" -> "1", "name" -> "a")), result("parsed"))
  }

  @Test def missingInputThrowsBadRequest(): Unit = {
    // The message must name the missing key, which is response here.
    val e = assertThrows(classOf[PluginException], () => GenericParser.execute(Map(), config))
    assertEquals(StatusCodes.BadRequest, e.errorCode)
    assertTrue(e.getMessage.contains("response"))
  }
}
