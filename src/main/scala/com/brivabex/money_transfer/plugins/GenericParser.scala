/*
 * Runs the shared generic response parser over the incoming arguments and returns a copy of them,
 * with the parser's result added under the key named by the config entry parserOutputKey.
 */
package com.brivabex.money_transfer.plugins

import com.brivabex.money_transfer.plugins.decorators.{Criticality, Skippability}
import com.brivabex.money_transfer.plugins.utils.GenericResponseParserUtils

object GenericParser extends Plugin with Criticality with Skippability {
  override def execute(argsMap: collection.Map[String, Any], configMap: collection.Map[String, Any]): collection.Map[String, Any] = {
    logger.debug( s"${getClass.getSimpleName} -- on EXECUTE received argsMap with keys ${argsMap.keySet}")

    // Copying leaves the caller's argsMap unchanged while the output entry is added.
    val mutableArgs = collection.mutable.Map() ++ argsMap

    val parsedResultsList = GenericResponseParserUtils.genericParser(argsMap, configMap)

    // Store the parsing output list in argsMap
    mutableArgs(configMap("parserOutputKey").toString) = parsedResultsList
    mutableArgs
  }
}
