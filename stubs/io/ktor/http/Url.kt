// Stand-in of the host platform's URL parser, over java.net.URI.
package io.ktor.http

import java.net.URI
import java.net.URLDecoder

class Parameters(private val values: Map<String, String>) {
  operator fun get(name: String): String? = values[name]
}

class Url(val uri: URI) {
  val parameters: Parameters = Parameters(
    uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
      val (k, v) = (part.split('=', limit = 2) + "").take(2).map { URLDecoder.decode(it, Charsets.UTF_8) }
      k to v
    })
}

/** Null when [text] is not an absolute URL. */
fun parseUrl(text: String): Url? = runCatching { URI(text) }.getOrNull()?.takeIf { it.scheme != null }?.let(::Url)
