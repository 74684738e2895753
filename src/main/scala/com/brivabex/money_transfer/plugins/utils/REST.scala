/*
 * Wraps scalaj-http calls and turns their responses into strings. getHttpResponse builds and runs
 * a request for one of four methods. Its HttpResponse is meant for getResponseDetails, which
 * returns the body on a success code or else builds an error message and hands it to
 * ExceptionUtils.throwException. filterResponse parses a JSON body and keeps only the requested
 * top-level keys, so error messages can quote a field from the API's reply.
 */
package com.brivabex.money_transfer.plugins.utils

import com.brivabex.money_transfer.commons._
import org.json4s.native.JsonMethods._
import org.json4s.{ DefaultFormats, _ }
import scalaj.http.{ Http, HttpOptions, HttpResponse }

object REST {
  /**
   * The json4s extract call in filterResponse needs these implicit formats to turn parsed JSON
   * into a Map.
   */
  implicit val formats = DefaultFormats

  /**
    * HTTP methods - GET, POST, PUT, DELETE
    */
  def getHttpResponse(
    requestType: String,
    url: String,
    headers: Seq[(String, String)],
    body: String = "{}",
    connectionTimeout: Int = 10000,
    readTimeout: Int = 10000,
    options: Seq[HttpOptions.HttpOption] = Seq()
  ) = requestType match {
    // A requestType matching none of the four HttpMethods constants falls through the match and
    // raises a MatchError.
    case HttpMethods.GET ⇒
      Http(url)
        .headers(headers)
        .options(options)
        .timeout(connectionTimeout, readTimeout)
        .asString

    // POST adds a JSON Content-Type to the caller's headers, so body should be JSON text; it
    // defaults to "{}".
    case HttpMethods.POST ⇒
      Http(url)
        .postData(body)
        .headers(headers ++ Seq("Content-Type" → "application/json"))
        .options(options)
        .timeout(connectionTimeout, readTimeout)
        .asString

    case HttpMethods.PUT ⇒
      Http(url).method("PUT")
        .headers(headers)
        .options(options)
        .timeout(connectionTimeout, readTimeout)
        .asString

    case HttpMethods.DELETE ⇒
      Http(url).method("DELETE")
        .headers(headers)
        .options(options)
        .timeout(connectionTimeout, readTimeout)
        .asString
  }

  def getResponseDetails(
    response: HttpResponse[String],
    argsMap: collection.Map[String, Any],
    source: String,
    errorMessageKey: String = "",
    successCodes: List[Int] = List(StatusCodes.OK, StatusCodes.Created)
  ): String = {

    response match {
      // Option guards against a null body and yields "" instead.
      case _ if successCodes.contains(response.code) ⇒ Option(response.body).getOrElse("")
      case _ ⇒
        response.code match {
          case StatusCodes.NotFound ⇒
            // Suppose the key is "message" and the body is {"message":"no account"}: the result is
            // "Resource not found: message: no account". If the body lacks that key, getOrElse
            // echoes the key itself, giving "message: message".
            val errorMessage = if(errorMessageKey == "") "Resource not found"
            else "Resource not found: " +
              s"$errorMessageKey: ${ filterResponse(response.body, Set(errorMessageKey)).getOrElse(errorMessageKey, "") }"

            ExceptionUtils.throwException(
              argsMap = argsMap,
              errorCode = StatusCodes.NotFound,
              errorMessage = errorMessage,
              source = source
            )
            errorMessage

          case StatusCodes.InternalServerError ⇒
            val errorMessage = if(errorMessageKey == "") "Received Internal Server Error from API"
            else "Received Internal Server Error from API: " +
              s"$errorMessageKey: ${ filterResponse(response.body, Set(errorMessageKey)).getOrElse(errorMessageKey, "") }"

            ExceptionUtils.throwException(
              argsMap = argsMap,
              errorCode = StatusCodes.InternalServerError,
              errorMessage = errorMessage,
              source = source
            )
            errorMessage

          // Other failing codes carry the raw status, so 403 with no key gives "Received 403 from
          // API".
          case _ ⇒
            val errorMessage = if(errorMessageKey == "") s"Received ${ response.code } from API"
            else s"Received ${ response.code } from API: " +
              s"$errorMessageKey: ${ filterResponse(response.body, Set(errorMessageKey)).getOrElse(errorMessageKey, "") }"

            ExceptionUtils.throwException(
              argsMap = argsMap,
              errorCode = response.code,
              errorMessage = errorMessage,
              source = source
            )
            errorMessage
        }
    }
  }

  def filterResponse(responseBody: String, returnKeys: Set[String]): Map[String, Any] = {
    // Keys absent from the body just don't appear in the result. A body that isn't a JSON object
    // makes parse or extract throw.
    parse(responseBody).extract[Map[String, Any]].filter { case (k, _) ⇒ returnKeys.contains(k) }
  }
}
