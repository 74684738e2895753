/*
 * Checks that every required key is present and throws a single BadRequest PluginException that
 * names all missing keys.
 */
package com.brivabex.money_transfer.plugins.utils

import com.brivabex.money_transfer.commons.StatusCodes

object InputValidation {
  def validateMap(requiredFields: List[String], inputMap: collection.Map[String, Any], argsMap: collection.Map[String, Any], source: String): Unit = {
    // For example, required List(a, b) with only a present gives the message "Missing required
    // fields: b".
    val missingFields = requiredFields.filterNot(inputMap.contains)
    if (missingFields.nonEmpty) {
      ExceptionUtils.throwException(argsMap, StatusCodes.BadRequest, s"Missing required fields: ${missingFields.mkString(", ")}", source)
    }
  }
}
