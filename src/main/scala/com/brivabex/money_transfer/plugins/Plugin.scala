package com.brivabex.money_transfer.plugins

import com.brivabex.money_transfer.commons.StatusCodes
import org.slf4j.{Logger, LoggerFactory}

// The plugin host merges what startup returns into the plugin's configMap before every later call.
trait Plugin {
  val logger: Logger = LoggerFactory.getLogger(getClass)

  def startup(configMap: collection.Map[String, Any]): collection.Map[String, Any] = Map()

  def execute(argsMap: collection.Map[String, Any], configMap: collection.Map[String, Any]): collection.Map[String, Any]

  def healthCheck(configMap: collection.Map[String, Any]): Int = StatusCodes.OK

  def shutdown(configMap: collection.Map[String, Any]): collection.Map[String, Any] = Map()
}
