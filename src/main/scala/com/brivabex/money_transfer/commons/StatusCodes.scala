/*
 * Holds the numeric HTTP status codes that plugins return, throw and compare.
 */
package com.brivabex.money_transfer.commons

object StatusCodes {
  final val OK = 200
  final val Created = 201
  final val BadRequest = 400
  final val NotFound = 404
  final val InternalServerError = 500
  final val GatewayTimeout = 504
}
