/*
 * HTTP failure whose message is safeCode, or http_<status> if blank.
 */
package com.galdaren.androidclient.net

internal class ProxyHttpException(
  val httpStatus: Int,
  val safeCode: String,
) : IllegalStateException(safeCode.ifBlank { "http_$httpStatus" })
