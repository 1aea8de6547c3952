/*
 * Registers this installation and its push token with the backend as a background WorkManager job,
 * and only while a user is signed in. enqueue queues one unique job that needs a network and backs
 * off exponentially from 30 seconds. doWork snapshots the refresh token, waits for any pending
 * logout, fetches a push token if notifications are available, rechecks the session, then posts
 * the device request. Any other exception asks WorkManager to retry, while cancellation is
 * rethrown.
 */
package ru.telrerex.app.features.call

import android.content.Context
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.russhwolf.settings.Settings

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import ru.telrerex.app.core.AppConfig
import ru.telrerex.app.core.InstallationId
import ru.telrerex.app.core.TokenStorage
import ru.telrerex.app.core.network.HttpClientFactory

/** Fetches a fresh Firebase token and registers this device in the background. */
class PushRegistrationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val settings = Settings()
        val storage = TokenStorage(settings)
        // Being signed out counts as success, so WorkManager never retries a job that has no
        // session.
        if (!storage.isAuthenticated.value) return Result.success()
        // This snapshot is compared later to detect a logout or a new login during the suspending
        // calls.
        val refreshToken = storage.refreshToken
        val temporaryHttp = HttpClientFactory.create(storage, AppConfig.BASE_URL)
        return try {
            // Wait for any pending logout before fetching/sending the device snapshot.
            TelephonyApi.awaitLogout()
            if (storage.refreshToken != refreshToken) return Result.success()
            // With notifications unavailable an empty token is sent, which the log reports as push
            // disabled.
            val pushToken = if (areNotificationsAvailable(applicationContext)) {
                fetchFirebasePushToken()
            } else {
                ""
            }
            // Rechecked because fetching the token can suspend while the session ends.
            if (!storage.isAuthenticated.value || storage.refreshToken != refreshToken) {
                return Result.success()
            }
            val api = TelephonyApi(temporaryHttp)
            val registration = RegisterDeviceRequest(
                installationId = InstallationId(settings).value,
                platform = "ANDROID",
                pushToken = pushToken,
            )
            api.registerDevice(registration)
            Log.i("PeriskopPush", if (pushToken.isEmpty()) "Push disabled for this installation" else "Push registration synchronized")
            Result.success()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.w("PeriskopPush", "Push registration will retry", exception)
            Result.retry()
        } finally {
            // Runs on every path, including the early returns inside try.
            temporaryHttp.close()
        }
    }

    companion object {
        private const val WorkName = "periskop-push-registration"

        fun enqueue(context: Context) {
            if (!TokenStorage(Settings()).isAuthenticated.value) return
            val request = OneTimeWorkRequestBuilder<PushRegistrationWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP drops this request while a job with the same name is pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WorkName,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WorkName)
        }
    }
}
