/*
 * Carries the status code, message, source name and the argsMap from the moment of failure in one
 * exception, which throwException raises.
 */
package com.brivabex.money_transfer.plugins.utils

class PluginException(val argsMap: collection.Map[String, Any], val errorCode: Int, errorMessage: String, val source: String)
  extends Exception(errorMessage)

object ExceptionUtils {
  def throwException(argsMap: collection.Map[String, Any], errorCode: Int, errorMessage: String, source: String): Unit = {
    throw new PluginException(argsMap, errorCode, errorMessage, source)
  }
}
