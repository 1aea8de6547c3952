package ru.telrerex.app.features.home

import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.options
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess

/**
 * Minimal protocol client for WHEP: one `OPTIONS` request for ICE configuration, one `POST`
 * carrying the offer, and one `DELETE` to close a live media resource.
 *
 * The class keeps no per-session state. Callers own the returned [WhepSession] and are responsible
 * for passing its [WhepSession.resourceUrl] to [closeSession] when media negotiation ends.
 */
class WhepClient(private val client: HttpClient) {

    /**
     * Reads ICE configuration from an OPTIONS Link header.
     *
     * Entries without `rel=ice-server` are ignored. Multiple Link headers are concatenated in the
     * server order. Each ICE entry becomes one [WhepIceServer] carrying its `username` and
     * `credential` parameters.
     */
    suspend fun getIceServers(endpointUrl: String, accessToken: String): List<WhepIceServer> {
        val response: HttpResponse = client.options(endpointUrl) {
            bearerAuth(accessToken)
        }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("WHEP ICE configuration failed (${response.status.value})")
        }
        // With no Link header the result is an empty list, not an error.
        return parseIceServers(response.headers.getAll(HttpHeaders.Link).orEmpty())
    }

    /**
     * Posts [offerSdp] and creates the WHEP resource for that offer.
     *
     * Only HTTP 201 Created is accepted. The response body is returned unchanged as the SDP
     * answer. `Location` is resolved relative to [endpointUrl]; without it the session has a null
     * resource URL.
     */
    suspend fun createSession(endpointUrl: String, accessToken: String, offerSdp: String): WhepSession {
        val response: HttpResponse = client.post(endpointUrl) {
            bearerAuth(accessToken)
            accept(SdpContentType)
            setBody(TextContent(offerSdp, SdpContentType))
        }
        // Any other success code, including 200, is treated as a failed handshake.
        if (response.status != HttpStatusCode.Created) {
            // The error body is cut to MaxErrorBodyLength characters so the exception message
            // stays bounded.
            val body = response.bodyAsText().take(MaxErrorBodyLength)
            throw IllegalStateException("WHEP handshake failed (${response.status.value}): $body")
        }
        val answerSdp = response.bodyAsText()
        if (answerSdp.isBlank()) throw IllegalStateException("WHEP server returned an empty SDP answer")
        return WhepSession(
            answerSdp = answerSdp,
            resourceUrl = response.headers[HttpHeaders.Location]?.let { location ->
                resolveResourceUrl(endpointUrl, location)
            },
        )
    }

    /**
     * Closes one resource URL returned by [createSession].
     *
     * Throws when the server does not accept the close request.
     */
    suspend fun closeSession(resourceUrl: String, accessToken: String) {
        val response: HttpResponse = client.delete(resourceUrl) {
            bearerAuth(accessToken)
        }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("WHEP session cleanup failed (${response.status.value})")
        }
    }

    private fun resolveResourceUrl(endpointUrl: String, location: String): String = when {
        location.startsWith("http://") || location.startsWith("https://") -> location
        location.startsWith("/") && endpointUrl.indexOf("://") >= 0 -> {
            val schemeEnd = endpointUrl.indexOf("://")
            val pathStart = endpointUrl.indexOf('/', schemeEnd + 3)
            val origin = if (pathStart >= 0) endpointUrl.substring(0, pathStart) else endpointUrl
            origin + location
        }
        else -> endpointUrl.substringBeforeLast('/') + "/" + location
    }

    private companion object {
        val SdpContentType = ContentType("application", "sdp")
        const val MaxErrorBodyLength = 512
    }
}

/**
 * Group 2 accepts backslash-escaped characters, so an escaped quote does not end the value.
 */
private val LinkParameterRegex =
    Regex("""([A-Za-z-]+)\s*=\s*"((?:\\.|[^"])*)"""")

/**
 * Picks the WHEP endpoint from the exposed services.
 *
 * `whep` is preferred. Otherwise `/whep` is appended to the `webrtc` URL.
 */
internal fun whepUrl(streams: Map<String, String>): String? = streams["whep"]
    ?: streams["webrtc"]?.let { "${it.trimEnd('/')}/whep" }

/** Collects the ICE-server entries from all Link headers, skipping entries that are not ICE servers. */
internal fun parseIceServers(linkHeaders: List<String>): List<WhepIceServer> = linkHeaders
    .flatMap(::splitLinkHeader)
    .mapNotNull(::parseIceServerLink)

private fun splitLinkHeader(header: String): List<String> {
    val result = mutableListOf<String>()
    var start = 0
    var inQuotes = false
    var escaped = false
    var angleBracketDepth = 0

    // Commas split entries only outside quotes and angle brackets, so `<turn:h?a,b>;
    // rel="ice-server"` stays one entry. A backslash escapes the next character only inside
    // quotes.
    header.forEachIndexed { index, char ->
        if (escaped) {
            escaped = false
            return@forEachIndexed
        }
        when {
            // A backslash outside quotes is ordinary text.
            char == '\\' && inQuotes -> escaped = true
            char == '"' -> inQuotes = !inQuotes
            !inQuotes && char == '<' -> angleBracketDepth += 1
            !inQuotes && char == '>' -> angleBracketDepth -= 1
            !inQuotes && angleBracketDepth == 0 && char == ',' -> {
                result += header.substring(start, index).trim()
                start = index + 1
            }
        }
    }
    result += header.substring(start).trim()
    // Empty entries from ", ," or a trailing comma are dropped.
    return result.filter(String::isNotEmpty)
}

private fun parseIceServerLink(link: String): WhepIceServer? {
    val urlEnd = link.indexOf('>')
    // An entry must open with '<' and hold a non-empty URL, so "<>" and entries without angle
    // brackets give null.
    if (!link.startsWith('<') || urlEnd <= 1) return null

    // Parameter names are lowercased and only quoted values match. A repeated name keeps its last
    // value.
    val parameters = LinkParameterRegex.findAll(link.substring(urlEnd + 1)).associate { match ->
        match.groupValues[1].lowercase() to match.groupValues[2].unescapeQuotedValue()
    }
    if (parameters["rel"]?.lowercase() != "ice-server") return null
    return WhepIceServer(
        urls = listOf(link.substring(1, urlEnd)),
        username = parameters["username"].orEmpty(),
        credential = parameters["credential"].orEmpty(),
    )
}

private fun String.unescapeQuotedValue(): String = buildString(this@unescapeQuotedValue.length) {
    var escaped = false
    this@unescapeQuotedValue.forEach { char ->
        if (escaped) {
            append(char)
            escaped = false
        } else if (char == '\\') {
            escaped = true
        } else {
            append(char)
        }
    }
    // A trailing lone backslash has nothing to escape and is kept as is.
    if (escaped) append('\\')
}
