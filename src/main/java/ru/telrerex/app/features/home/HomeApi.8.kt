package ru.telrerex.app.features.home

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess

class HomeApi(private val client: HttpClient) {

  /**
   * Any non-2xx status comes back as false rather than an exception.
   */
  suspend fun deleteAccount(verificationId: String): Boolean =
    client.delete("users/me") {
      setBody(AccountDeletionVerificationRequest(verificationId))
    }.status.isSuccess()

  suspend fun getBilling(): BillingDto = client.get("payments/billing").body()

  /**
   * A null serviceIds is still wrapped and sent in CheckoutRequest.
   */
  suspend fun createCheckout(serviceIds: List<Long>? = null): CheckoutResponse {
    val response = client.post("payments/checkout") { setBody(CheckoutRequest(serviceIds)) }
    // Only a 2xx response is decoded as CheckoutResponse; any other status throws
    // CheckoutException instead of returning.
    if (response.status.isSuccess()) return response.body()
    // Use the server's error detail when it can be read, otherwise a generic message
    val detail = runCatching { response.body<CheckoutErrorResponse>().detail }
      .getOrDefault("Не удалось открыть оплату. Попробуйте ещё раз")
    throw CheckoutException(detail)
  }

  suspend fun getPaymentStatus(paymentId: Long): PaymentStatusDto = client.get("payments/$paymentId").body()
}
