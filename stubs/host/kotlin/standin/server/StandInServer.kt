/*
 * Stand-in for the app's server (AppConfig.BASE_URL), which can't be reached here: an HTTP server on
 * 127.0.0.1 that holds its state in memory and computes every answer from it. Tests and the start
 * command run it in-process; the app reaches it through the `telrerex.baseUrl` system property.
 * Each area of the API lives in its own routes file and registers itself in [StandInServer.start].
 */
package standin.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class StandInServer(val state: ServerState = ServerState()) {
    private var engine: ApplicationEngine? = null
    var port: Int = 0
        private set

    /** The API root the app's `AppConfig.BASE_URL` is pointed at. */
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    fun start(): StandInServer {
        val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
            routing {
                route("/api") {
                    authRoutes(state)
                    profileRoutes(state)
                    homeRoutes(state)
                    callRoutes(state)
                    videoRoutes(state)
                }
            }
        }.start(wait = false)
        engine = server
        port = runBlocking { server.resolvedConnectors().first().port }
        System.setProperty(BASE_URL_PROPERTY, baseUrl)
        return this
    }

    fun stop() {
        engine?.stop(0, 0)
        engine = null
    }

    companion object {
        const val BASE_URL_PROPERTY = "telrerex.baseUrl"
    }
}

internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = true }

internal suspend fun ApplicationCall.receiveJson(): JsonObject =
    receiveText().takeIf { it.isNotBlank() }?.let { json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())

internal suspend fun ApplicationCall.respondJson(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(body.toString(), ContentType.Application.Json, status)

/** A user as the app's UserDto reads it. */
internal fun userJson(user: ServerState.User) = buildJsonObject {
    put("id", user.id)
    put("phone", user.phone)
    put("first_name", user.firstName)
    put("last_name", user.lastName)
    put("is_active", true)
    put("is_test_account", user.isTestAccount)
    put("avatar", user.avatar)
}

/** The user whose bearer token this call carries, or null after answering 401. */
internal suspend fun ApplicationCall.requireUser(state: ServerState): ServerState.User? {
    val token = request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
    val user = token?.let { state.userByAccessToken(it) }
    if (user == null) respondText("{\"detail\":\"unauthorized\"}", ContentType.Application.Json, HttpStatusCode.Unauthorized)
    return user
}
