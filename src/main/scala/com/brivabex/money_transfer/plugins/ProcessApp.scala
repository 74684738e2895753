/*
 * Fetches application details for a reference id from an HTTP service configured under
 * processAppDb and returns them with the arguments. execute checks the id, reads the URL, timeouts
 * and API version from config, then calls getApplicationDetailsResponse followed by
 * getApplicationDetailsBody. getApplicationDetailsBody records the status and either stores the
 * body or reports the failure through ExceptionUtils. When parseFields is configured, execute
 * returns only the named applicant fields instead of the argument map.
 */
package com.brivabex.money_transfer.plugins

import java.util

import com.brivabex.money_transfer.commons.StatusCodes
import com.brivabex.money_transfer.plugins.decorators.{Criticality, Skippability}
import com.brivabex.money_transfer.plugins.utils.ExceptionUtils
import org.json4s.DefaultFormats
import org.json4s.native.JsonMethods
import scalaj.http.{Http, HttpResponse}

import scala.collection.JavaConverters._

sealed trait processAppHelper {
  def getApplicationDetailsResponse(applicationReferenceId: String, processApplicationUrl: String, oAuthAccessToken: String, processAppApiConnTimeout: Int, processAppApiReadTimeout: Int, apiVersion: String) : HttpResponse[String]
  def getApplicationDetailsBody(httpResponse: HttpResponse[String], mutableArgs: collection.mutable.Map[String, Any]) : collection.Map[String, Any]
}

object ProcessApp extends Plugin with processAppHelper with Criticality with Skippability {

  /**
   * Needed by extract to turn the parsed JSON into a Scala map.
   */
  implicit  val formats = DefaultFormats

  val codeKey = "ProcessAppDb_code"
  val applicationDetailsKey = "application_details"
  val applicantDetailsKey = "applicant"

  @throws(classOf[Exception])
  override def execute(argsMap: collection.Map[String, Any], configMap: collection.Map[String, Any]): collection.Map[String, Any] = {
    logger.debug(s"${getClass.getSimpleName} -- on EXECUTE received argsMap with keys ${argsMap.keySet}")

    val mutableArgs = collection.mutable.Map() ++ argsMap

    //Input Param Validation
    if (!mutableArgs.contains("applicationReferenceId")) {
      ExceptionUtils.throwException(mutableArgs, StatusCodes.NotFound, "Application Reference ID not provided", getClass.getSimpleName)
    }
    // Runs only after the presence check, so the lookup cannot fail on a missing key.
    if (!isValidApplicationReferenceId(mutableArgs("applicationReferenceId"))) {
      ExceptionUtils.throwException(mutableArgs, StatusCodes.NotFound, "Application Reference ID is invalid format", getClass.getSimpleName)
    }

    // Numeric ids are accepted by the validation, so turn them into their text form
    val applicationReferenceId = mutableArgs("applicationReferenceId") match {
      case number: Number => number.toString
      case other => other.asInstanceOf[String]
    }

    val oAuthAccessToken = "abcd" // Placeholder access token

    // The config holds a Java map here, so the lookups below use get and getOrDefault rather than
    // Scala accessors.
    val processAppDbMap = configMap("processAppDb").asInstanceOf[util.HashMap[String, AnyRef]]
    val processAppApiUrl = processAppDbMap.get("processAppDbUrl").asInstanceOf[String]
    // Timeouts are stored as strings; a non-numeric value makes toInt throw NumberFormatException.
    // scalaj treats both as milliseconds.
    val processAppApiConnTimeout = processAppDbMap.get("connTimeout").asInstanceOf[String].toInt
    val processAppApiReadTimeout = processAppDbMap.get("readTimeout").asInstanceOf[String].toInt
    val apiVersion = processAppDbMap.get("apiVersion").asInstanceOf[String]

    val processAppResponse = getApplicationDetailsResponse(applicationReferenceId, processAppApiUrl, oAuthAccessToken, processAppApiConnTimeout, processAppApiReadTimeout, apiVersion)

    // The returned map is ignored because the call writes the status and body into mutableArgs
    // itself.
    getApplicationDetailsBody(processAppResponse, mutableArgs)

    // Getting Parsing Keys from config
    val parsingKeys = processAppDbMap.getOrDefault("parseFields", new util.ArrayList[String]()).asInstanceOf[util.Collection[String]].asScala.toList

    // Retrieving the applicant details and filtering the fields mentioned in config
    if (parsingKeys.nonEmpty) {
      // The body stored under application_details is parsed as JSON. Its applicant object is then
      // filtered to the configured keys. For example, parseFields ["name"] with applicant
      // {"name":"A","age":"3"} yields Map(name -> A), which becomes the result.
      val applicationDetailsMap = JsonMethods.parse(mutableArgs(applicationDetailsKey).asInstanceOf[String]).extract[Map[String, Any]]
      applicationDetailsMap(applicantDetailsKey).asInstanceOf[Map[String, String]].filter(e => parsingKeys.contains(e._1))
    } else mutableArgs
  }

  /**
   * Doubles are rejected, so 12.0 gives false, while other Numbers give true. A String must be
   * non-empty and all digits, so "00123" passes and "12a" or "" fail.
   */
  def isValidApplicationReferenceId(applicationReferenceId: Any): Boolean = applicationReferenceId match {
    case _: Double => false
    case _: Number => true
    case id: String => if (id.length == 0 || !id.forall(_.isDigit)) false else true
    case _ => false
  }

  def getApplicationDetailsResponse(applicationReferenceId: String, processApplicationUrl: String, oAuthAccessToken: String, processAppApiConnTimeout: Int, processAppApiReadTimeout: Int, apiVersion: String): HttpResponse[String] = {
    // Builds the URL as base/id, so base ".../apps" and id "123" give ".../apps/123". The API
    // version goes into the Accept media type.
    Http(s"""${processApplicationUrl}/${applicationReferenceId}""").headers(Seq(
      "Authorization" -> s"""Bearer ${oAuthAccessToken}""",
      "Accept" -> s"""application/json;v=${apiVersion}""")).timeout(connTimeoutMs = processAppApiConnTimeout, readTimeoutMs = processAppApiReadTimeout).asString
  }

  def getApplicationDetailsBody(httpResponse: HttpResponse[String], mutableArgs: collection.mutable.Map[String, Any]): collection.Map[String, Any] = {
    // The raw status is kept under ProcessAppDb_code before branching, so it is present on
    // failures too.
    mutableArgs(codeKey) = httpResponse.code
    httpResponse.code match {
      case StatusCodes.OK =>
        // Only a successful response sets the generic "code" entry.
        mutableArgs("code") = StatusCodes.OK
        mutableArgs(applicationDetailsKey) = httpResponse.body
      case StatusCodes.NotFound =>
        // Each failure branch blanks application_details before handing mutableArgs to
        // ExceptionUtils.
        mutableArgs(applicationDetailsKey) = ""
        ExceptionUtils.throwException(mutableArgs, StatusCodes.NotFound, "Not found. The server has not found anything matching the Request-URI. Likely invalid Application Reference ID.", getClass.getSimpleName)
      case StatusCodes.InternalServerError =>
        mutableArgs(applicationDetailsKey) = ""
        ExceptionUtils.throwException(mutableArgs, StatusCodes.InternalServerError, "Received Internal Server Error from from Process App DB", getClass.getSimpleName)
      case StatusCodes.GatewayTimeout =>
        mutableArgs(applicationDetailsKey) = ""
        ExceptionUtils.throwException(mutableArgs, StatusCodes.GatewayTimeout, "Received Gateway Timeout from Process App DB", getClass.getSimpleName)
      case _ =>
        mutableArgs(applicationDetailsKey) = ""
        // Unlisted statuses are reported as InternalServerError, with the response's status line
        // as the message.
        ExceptionUtils.throwException(mutableArgs, StatusCodes.InternalServerError, httpResponse.statusLine, getClass.getSimpleName)
    }
    mutableArgs
  }

}
