/*
 * Auth and version endpoints of the server stand-in (see StandInServer.kt): app/version, the login by
 * code or by outgoing call, and the token refresh. users/me is served by HomeRoutes (GET) and
 * ProfileRoutes (PATCH).
 */
package standin.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

internal fun Route.authRoutes(state: ServerState) {
    val auth = state.auth

    get("app/version") {
        val version = call.request.queryParameters["version"].orEmpty()
        call.respondJson(buildJsonObject {
            put("update_required", compareVersions(version, auth.minimumVersion) < 0)
            put("update_url", auth.updateUrl)
        })
    }

    post("users/send-code") {
        val body = call.receiveJson()
        val phone = body.text("phone")
        if (phone == null || !phone.matches(Regex("\\d{10}"))) {
            return@post call.respondJson(detail("invalid phone"), HttpStatusCode.BadRequest)
        }
        val forceCall = (body["force_outgoing_call"] as? JsonPrimitive)?.booleanOrNull == true
        if (forceCall || auth.codeType == "outgoing_call") {
            val verification = auth.startCall(phone)
            call.respondJson(buildJsonObject {
                put("type", "outgoing_call")
                put("verification_id", verification.id)
                put("call_phone", auth.callPhone)
                put("call_phone_pretty", prettyPhone(auth.callPhone))
            })
        } else {
            auth.issueCode(phone)
            call.respondJson(buildJsonObject {
                put("type", auth.codeType)
                put("length", auth.codeLength)
            })
        }
    }

    post("users/verify-code") {
        val body = call.receiveJson()
        val phone = body.text("phone")
        val code = body.text("code")
        if (phone == null || code == null || !auth.takeCode(phone, code)) {
            return@post call.respondJson(detail("invalid code"), HttpStatusCode.BadRequest)
        }
        val user = state.userByPhone(phone)
        call.respondJson(authJson(state.issueTokens(user), user))
    }

    post("users/outgoing-call/status") {
        val verification = call.receiveJson().text("verification_id")?.let(auth::call)
            ?: return@post call.respondJson(detail("verification not found"), HttpStatusCode.NotFound)
        val answer = synchronized(auth) {
            when {
                verification.callReceived -> {
                    val user = state.userByPhone(verification.phone)
                    val tokens = verification.tokens ?: state.issueTokens(user).also { verification.tokens = it }
                    buildJsonObject {
                        put("status", "verified")
                        put("call_received", true)
                        put("auth", authJson(tokens, user))
                    }
                }
                System.currentTimeMillis() > verification.deadline ->
                    buildJsonObject { put("status", "expired"); put("call_received", false) }
                else -> buildJsonObject { put("status", "pending"); put("call_received", false) }
            }
        }
        call.respondJson(answer)
    }

    post("users/refresh") {
        val tokens = call.receiveJson().text("refresh")?.let(state::rotate)
            ?: return@post call.respondJson(detail("invalid refresh token"), HttpStatusCode.Unauthorized)
        call.respondJson(buildJsonObject {
            put("access", tokens.first)
            put("refresh", tokens.second)
        })
    }
}

private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

private fun detail(text: String) = buildJsonObject { put("detail", text) }

private fun authJson(tokens: Pair<String, String>, user: ServerState.User) = buildJsonObject {
    put("access", tokens.first)
    put("refresh", tokens.second)
    put("user", userJson(user))
}

/** Compares dotted versions number by number ("1.1.25" < "1.2"); a missing part counts as 0. */
private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

/** "+79001112233" → "+7 (900) 111-22-33". */
private fun prettyPhone(phone: String): String {
    val d = phone.filter(Char::isDigit).takeLast(10)
    return "+7 (${d.take(3)}) ${d.substring(3, 6)}-${d.substring(6, 8)}-${d.substring(8)}"
}
