package com.brivabex.money_transfer.plugins.utils

import java.util

import org.json4s.{DefaultFormats, JArray}
import org.json4s.native.JsonMethods

import scala.collection.JavaConverters._

object GenericResponseParserUtils {
  implicit val formats = DefaultFormats

  // Parses the JSON text stored under parserInputKey: an array gives one map per element, a single
  // object a one-element list; parseFields, when set, keeps only those top-level fields.
  def genericParser(argsMap: collection.Map[String, Any], configMap: collection.Map[String, Any]): List[Map[String, Any]] = {
    val inputKey = configMap("parserInputKey").toString
    InputValidation.validateMap(List(inputKey), argsMap, argsMap, getClass.getSimpleName)
    val parseFields = configMap.getOrElse("parseFields", new util.ArrayList[String]()).asInstanceOf[util.Collection[String]].asScala.toList

    val parsedObjects = JsonMethods.parse(argsMap(inputKey).toString) match {
      case JArray(elements) => elements
      case single => List(single)
    }
    parsedObjects.map(_.extract[Map[String, Any]]).map(fields =>
      if (parseFields.isEmpty) fields else fields.filter(e => parseFields.contains(e._1)))
  }
}
