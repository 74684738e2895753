/*
 * Holds HTTP method names as plain String constants for request calls.
 */
package com.brivabex.money_transfer.commons

object HttpMethods {
  final val GET = "GET"
  final val POST = "POST"
  final val PUT = "PUT"
  final val DELETE = "DELETE"
}
