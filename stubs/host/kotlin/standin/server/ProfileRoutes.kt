/*
 * Profile-tab endpoints of the server stand-in for the app's server (see StandInServer.kt): the profile
 * edit, invites to this user, account deletion with its confirming call, the support chat, legal
 * documents, and the billing service with a plain local payment page (it never takes money: payments
 * stay PENDING; only test code sets one PAID).
 */
package standin.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import java.math.BigDecimal
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** The profile area's part of the stand-in's memory (invites and addresses live in [HomeState]). */
class ProfileState(private val server: ServerState) {
    class Verification(val id: String, val userId: Long, val deadline: Long, var verified: Boolean = false)
    class Message(val id: Long, val userId: Long, val text: String, val fromStaff: Boolean, val clientId: String?, val eventId: Long?) {
        val createdAt: String = java.time.Instant.now().toString()
        var read = false
    }
    class Service(val id: Long, val service: String, val name: String, val amount: BigDecimal)
    class Invoice(
        val id: Long, val userId: Long, val apartmentId: Long, val address: String, val entranceNumber: String,
        val apartmentNumber: String, val periodStart: String, val periodEnd: String, val dueDate: String, val services: List<Service>,
    )
    class Payment(val id: Long, val userId: Long, val services: List<Service>, val addresses: List<String>) {
        val amount: BigDecimal = services.fold(BigDecimal.ZERO) { sum, it -> sum + it.amount }
        val createdAt: String = java.time.Instant.now().toString()
        var status = "PENDING"
        var paidAt: String? = null
    }
    class Document(val slug: String, val title: String, val available: Boolean = true)

    val verifications = mutableListOf<Verification>()
    val messages = mutableListOf<Message>()
    val invoices = mutableListOf<Invoice>()
    val payments = mutableListOf<Payment>()
    val documents = mutableListOf(Document("terms", "Пользовательское соглашение"), Document("privacy", "Политика конфиденциальности"))
    /** How long a deletion verification waits for its confirming call. */
    var verificationMillis = 10 * 60_000L
    val callPhone = "+78000000000"
    val callPhonePretty = "+7 800 000-00-00"

    /** A staff reply in [user]'s chat, announced by a support_reply event. */
    @Synchronized
    fun staffReply(user: ServerState.User, text: String): Message {
        val event = server.home.addEvent(user, "support_reply", "system", text)
        return Message(server.nextId(), user.id, text, true, null, event.id).also { messages += it }
    }

    /** An invoice of [apartment] for [user]: one service per (code, amount) pair, e.g. "INTERCOM" to "350.00". */
    @Synchronized
    fun invoice(user: ServerState.User, apartment: HomeState.Apartment, vararg services: Pair<String, String>) = Invoice(
        server.nextId(), user.id, apartment.id, server.home.houseOf(apartment.houseId).address, server.home.entranceOf(apartment.entranceId).number,
        apartment.number, "2025-01-01", "2025-01-31", "2025-02-10",
        services.map { (service, amount) -> Service(server.nextId(), service, if (service == "CAMERAS") "Видеонаблюдение" else "Домофон", BigDecimal(amount)) },
    ).also { invoices += it }

    /** The confirming call from [userId]'s phone came in: a verification still waiting for it is verified. */
    @Synchronized
    fun deletionCallReceived(userId: Long) = verifications
        .filter { it.userId == userId && System.currentTimeMillis() <= it.deadline }
        .forEach { it.verified = true }

    fun isPaid(service: Service) = payments.any { it.status == "PAID" && service in it.services }
}

private fun money(value: BigDecimal) = value.setScale(2).toPlainString()

private fun ApplicationCall.apiRoot() = "http://${request.host()}:${request.port()}/api/"

private suspend fun ApplicationCall.respondDetail(status: HttpStatusCode, detail: String) =
    respondJson(buildJsonObject { put("detail", detail) }, status)

private suspend fun ApplicationCall.respondPage(title: String, body: String) =
    respondText("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>", ContentType.Text.Html)

private fun messageJson(message: ProfileState.Message) = buildJsonObject {
    put("id", message.id)
    put("text", message.text)
    put("from_staff", message.fromStaff)
    put("created_at", message.createdAt)
}

private fun ProfileState.billingJson(userId: Long): JsonObject {
    fun status(service: ProfileState.Service) = if (isPaid(service)) "PAID" else "PENDING"
    val mine = invoices.filter { it.userId == userId }
    val due = mine.flatMap { it.services }.filter { status(it) == "PENDING" }
    return buildJsonObject {
        put("total_due", money(due.fold(BigDecimal.ZERO) { sum, it -> sum + it.amount }))
        put("can_pay", due.isNotEmpty())
        put("invoices", JsonArray(mine.map { invoice ->
            val pending = invoice.services.any { status(it) == "PENDING" }
            fun sum(code: String?) = money(invoice.services.filter { code == null || it.service == code }.fold(BigDecimal.ZERO) { s, it -> s + it.amount })
            buildJsonObject {
                put("id", invoice.id)
                put("apartment_id", invoice.apartmentId)
                put("address", invoice.address)
                put("entrance_number", invoice.entranceNumber)
                put("apartment_number", invoice.apartmentNumber)
                put("period_start", invoice.periodStart)
                put("period_end", invoice.periodEnd)
                put("due_date", invoice.dueDate)
                put("intercom", sum("INTERCOM"))
                put("cameras", sum("CAMERAS"))
                put("amount", sum(null))
                put("status", if (pending) "PENDING" else "PAID")
                put("can_pay", pending)
                put("services", JsonArray(invoice.services.map {
                    buildJsonObject {
                        put("id", it.id); put("service", it.service); put("name", it.name); put("amount", money(it.amount))
                        put("status", status(it)); put("can_pay", status(it) == "PENDING")
                    }
                }))
            }
        }))
        put("payments", JsonArray(payments.filter { it.userId == userId }.map {
            buildJsonObject {
                put("id", it.id); put("amount", money(it.amount)); put("status", it.status); put("created_at", it.createdAt)
                put("paid_at", it.paidAt); put("addresses", JsonArray(it.addresses.map(::JsonPrimitive)))
            }
        }))
    }
}

private fun JsonObject.verificationId() = this["verification_id"]?.jsonPrimitive?.content

internal fun Route.profileRoutes(state: ServerState) {
    val profile = state.profile

    patch("users/me") {
        val user = call.requireUser(state) ?: return@patch
        val body = call.receiveJson()
        synchronized(state) {
            body["first_name"]?.jsonPrimitive?.let { user.firstName = it.content }
            body["last_name"]?.jsonPrimitive?.let { user.lastName = it.content }
            body["avatar"]?.jsonPrimitive?.let { user.avatar = it.content }
        }
        call.respondJson(userJson(user))
    }

    // Invites to this user (listed by HomeRoutes): accepting one makes the user a resident of its apartment.
    for ((action, status) in listOf("accept" to "ACCEPTED", "decline" to "DECLINED")) {
        post("locations/invites/{id}/$action") {
            val user = call.requireUser(state) ?: return@post
            val id = call.parameters["id"]?.toLongOrNull()
            val home = state.home
            val invite = synchronized(home) {
                home.invitesFor(user).firstOrNull { it.id == id }?.also {
                    it.status = status
                    if (status == "ACCEPTED") home.addResident(user, home.apartmentOf(it.apartmentId), it.role)
                }
            }
            if (invite == null) call.respondDetail(HttpStatusCode.NotFound, "invite not found") else call.respond(HttpStatusCode.NoContent)
        }
    }

    post("users/me/deletion-verification") {
        val user = call.requireUser(state) ?: return@post
        val verification = synchronized(profile) {
            ProfileState.Verification(UUID.randomUUID().toString(), user.id, System.currentTimeMillis() + profile.verificationMillis)
                .also { profile.verifications += it }
        }
        call.respondJson(buildJsonObject {
            put("verification_id", verification.id)
            put("call_phone", profile.callPhone)
            put("call_phone_pretty", profile.callPhonePretty)
        })
    }
    // This stub never detects a call to callPhone: a verification turns "verified" only when
    // deletionCallReceived is invoked in-process, whereas a real confirmation by phone depends on
    // noticing the user's incoming call.
    post("users/me/deletion-verification/status") {
        val user = call.requireUser(state) ?: return@post
        val id = call.receiveJson().verificationId()
        val verification = synchronized(profile) { profile.verifications.firstOrNull { it.id == id && it.userId == user.id } }
            ?: return@post call.respondDetail(HttpStatusCode.NotFound, "verification not found")
        val status = when {
            verification.verified -> "verified"
            System.currentTimeMillis() > verification.deadline -> "expired"
            else -> "pending"
        }
        call.respondJson(buildJsonObject { put("status", status); put("call_received", verification.verified) })
    }
    delete("users/me/deletion-verification") {
        val user = call.requireUser(state) ?: return@delete
        val id = call.receiveJson().verificationId()
        synchronized(profile) { profile.verifications.removeAll { it.id == id && it.userId == user.id } }
        call.respond(HttpStatusCode.NoContent)
    }
    delete("users/me") {
        val user = call.requireUser(state) ?: return@delete
        val id = call.receiveJson().verificationId()
        val verified = synchronized(profile) {
            profile.verifications.removeAll { it.id == id && it.userId == user.id && it.verified }
        }
        if (!verified) return@delete call.respondDetail(HttpStatusCode.Forbidden, "phone not verified")
        synchronized(state) { state.users.remove(user) }
        synchronized(state.home) { state.home.residencies.removeAll { it.userId == user.id } }
        call.respond(HttpStatusCode.NoContent)
    }

    get("portal/support") {
        val user = call.requireUser(state) ?: return@get
        val afterId = call.request.queryParameters["after_id"]?.toLongOrNull() ?: 0L
        val page = synchronized(profile) {
            profile.messages.filter { it.userId == user.id && it.id > afterId }.sortedBy { it.id }.take(100).map(::messageJson)
        }
        call.respondJson(JsonArray(page))
    }
    post("portal/support") {
        val user = call.requireUser(state) ?: return@post
        val body = call.receiveJson()
        val text = body["text"]?.jsonPrimitive?.content?.trim().orEmpty()
        val clientId = body["client_id"]?.jsonPrimitive?.content
        if (text.isEmpty()) return@post call.respondDetail(HttpStatusCode.UnprocessableEntity, "text is empty")
        // A resend with the same client id gets the message already stored.
        val message = synchronized(profile) {
            profile.messages.firstOrNull { it.userId == user.id && clientId != null && it.clientId == clientId }
                ?: ProfileState.Message(state.nextId(), user.id, text, false, clientId, null).also { profile.messages += it }
        }
        call.respondJson(messageJson(message), HttpStatusCode.Created)
    }
    post("portal/support/read") {
        val user = call.requireUser(state) ?: return@post
        val ids = call.receiveJson()["message_ids"]?.jsonArray?.map { it.jsonPrimitive.long }.orEmpty()
        val eventIds = synchronized(profile) {
            profile.messages.filter { it.userId == user.id && it.fromStaff && it.id in ids }
                .onEach { it.read = true }
                .mapNotNull { it.eventId }
        }
        synchronized(state.home) { state.home.events.filter { it.id in eventIds }.forEach { it.viewed = true } }
        call.respondJson(buildJsonObject { put("event_ids", JsonArray(eventIds.map(::JsonPrimitive))) })
    }

    get("portal/legal") {
        call.requireUser(state) ?: return@get
        val root = call.apiRoot()
        call.respondJson(JsonArray(synchronized(profile) {
            profile.documents.map {
                buildJsonObject { put("slug", it.slug); put("title", it.title); put("url", root + "legal/" + it.slug); put("available", it.available) }
            }
        }))
    }
    get("legal/{slug}") {
        val document = synchronized(profile) { profile.documents.firstOrNull { it.slug == call.parameters["slug"] } }
            ?: return@get call.respond(HttpStatusCode.NotFound)
        // The served page holds only the document's title and no text, unlike a real legal
        // document page, which carries the document itself.
        call.respondPage(document.title, "")
    }

    get("payments/billing") {
        val user = call.requireUser(state) ?: return@get
        call.respondJson(synchronized(profile) { profile.billingJson(user.id) })
    }
    post("payments/checkout") {
        val user = call.requireUser(state) ?: return@post
        val requested = call.receiveJson()["service_ids"]?.let { ids -> (ids as? JsonArray)?.map { it.jsonPrimitive.long } }
        val payment = synchronized(profile) {
            val invoices = profile.invoices.filter { it.userId == user.id }
            val services = invoices.flatMap { it.services }
                .filter { !profile.isPaid(it) && (requested == null || it.id in requested) }
            if (services.isEmpty()) null
            else ProfileState.Payment(state.nextId(), user.id, services, invoices.filter { i -> i.services.any { it in services } }.map { it.address }.distinct())
                .also { profile.payments += it }
        } ?: return@post call.respondDetail(HttpStatusCode.BadRequest, "Нет услуг к оплате")
        call.respondJson(buildJsonObject {
            put("payment_id", payment.id)
            put("payment_url", call.apiRoot() + "pay/" + payment.id)
            put("amount", money(payment.amount))
        })
    }
    get("payments/{id}") {
        val user = call.requireUser(state) ?: return@get
        val id = call.parameters["id"]?.toLongOrNull()
        val payment = synchronized(profile) { profile.payments.firstOrNull { it.id == id && it.userId == user.id } }
            ?: return@get call.respondDetail(HttpStatusCode.NotFound, "payment not found")
        call.respondJson(buildJsonObject { put("id", payment.id); put("amount", money(payment.amount)); put("status", payment.status) })
    }
    // The payment page. It takes no money: "pay" and "cancel" only lead to the success or failure
    // address, which the app's payment view watches for (a path ending in /success or /fail).
    get("pay/{id}") {
        val id = call.parameters["id"]?.toLongOrNull()
        val payment = synchronized(profile) { profile.payments.firstOrNull { it.id == id } }
            ?: return@get call.respond(HttpStatusCode.NotFound)
        call.respondPage("Payment ${payment.id}", "<p>${money(payment.amount)} RUB</p>" +
            "<p><a id=\"pay\" href=\"${payment.id}/success\">Pay</a> <a id=\"cancel\" href=\"${payment.id}/fail\">Cancel</a></p>")
    }
    get("pay/{id}/{result}") {
        call.respondPage("Payment ${call.parameters["id"]}: ${call.parameters["result"]}", "")
    }
}
