/*
 * Holds the Compose-observable state of the home screen and drives most of its server work through
 * HomeApi, launching each request on the injected scope. Loaders set a loading flag before
 * launching, replace their value on success or fall back to empty, and clear the flag in finally.
 * Per-item actions add an id to a guard set before launching, remove it in finally, and report the
 * outcome through actionMessage. Checkout and account deletion span several calls, so they keep
 * private ids and jobs between them. reset() returns the state to its starting values.
 */
package ru.telrerex.app.features.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.telrerex.app.core.AppPreferences
import ru.telrerex.app.core.TokenStorage
import ru.telrerex.app.features.login.UserDto
import ru.telrerex.app.utils.RussianPhoneNumber

/**
 * onLogout defaults to clearing tokenStorage, and onAccountDeleted defaults to whatever onLogout
 * is. If no separate handler is passed, a completed account deletion runs the same callback as
 * logout.
 */
class HomeController(
    private val api: HomeApi,
    val whepClient: WhepClient,
    val tokenStorage: TokenStorage,
    val snapshotRepository: SnapshotPreviewRepository,
    private val scope: CoroutineScope,
    val preferences: AppPreferences,
    private val onLogout: () -> Unit = { tokenStorage.clear() },
    private val onAccountDeleted: () -> Unit = onLogout
) {
    // Shares this controller's api and scope. Its objects and selectedObjectId feed houses and
    // openDoor's object lookup. loadProfile and a confirmed payment reload it, and reset() clears
    // it.
    val portal = PortalController(api, scope)
    var selectedTab by mutableStateOf(HomeTab.Doors)
    // Exposes the very same scope, so work launched through it is cancelled together with this
    // controller's own coroutines.
    val mediaScope get() = scope
    var archiveSeekMillis by mutableStateOf<Long?>(null)

    // --- State ---
    var user by mutableStateOf<UserDto?>(null)
    var showAvatarDialog by mutableStateOf(false)
    // Only updateProfile sets this flag, around its request. It also serves as that method's guard
    // against repeat calls.
    var isProfileUpdating by mutableStateOf(false)
        private set
    var profileUpdateError by mutableStateOf<String?>(null)
        private set
    var intercoms by mutableStateOf<List<IntercomDto>>(emptyList())
    var cameras by mutableStateOf<List<CameraDto>>(emptyList())
    // These start as true so the screen shows loading before the first request finishes. reset()
    // sets them back to true.
    var isIntercomsLoading by mutableStateOf(true)
        private set
    var isCamerasLoading by mutableStateOf(true)
        private set

    var selectedIntercom by mutableStateOf<IntercomDto?>(null)
    var selectedCamera by mutableStateOf<CameraDto?>(null)
    var selectedInviteApartment by mutableStateOf<ApartmentDto?>(null)
    var isInviteSending by mutableStateOf(false)
        private set
    var inviteError by mutableStateOf<String?>(null)
        private set
    // The id sets are replaced with new sets (set + id, set - id) instead of being changed in
    // place. mutableStateOf then sees a different value and recomposes. Each set marks items with
    // a request in flight, which blocks repeat taps on the same item.
    var openingIntercomIds by mutableStateOf<Set<Long>>(emptySet())
        private set
    var testCallingIntercomIds by mutableStateOf<Set<Long>>(emptySet())
        private set
    var removingResidentIds by mutableStateOf<Set<Long>>(emptySet())
        private set
    var cancelingInviteIds by mutableStateOf<Set<Long>>(emptySet())
        private set
    var incomingInvites by mutableStateOf<List<ApartmentInviteDto>>(emptyList())
        private set
    var processingIncomingInviteIds by mutableStateOf<Set<Long>>(emptySet())
        private set
    var showAccountDeletionDialog by mutableStateOf(false)
        private set
    var accountDeletionStage by mutableStateOf(AccountDeletionStage.Starting)
        private set
    // The raw number feeds accountDeletionCallUri. The pretty form is stored next to it exactly as
    // the server returned it.
    var accountDeletionCallPhone by mutableStateOf("")
        private set
    var accountDeletionCallPhonePretty by mutableStateOf("")
        private set
    var accountDeletionCallReceived by mutableStateOf(false)
        private set
    var accountDeletionError by mutableStateOf<String?>(null)
        private set
    var isAccountDeletionLoading by mutableStateOf(false)
        private set
    var locations by mutableStateOf<List<LocationDto>>(emptyList())
    var isLocationsLoading by mutableStateOf(true)
        private set
    var billing by mutableStateOf<BillingDto?>(null)
        private set
    var isBillingLoading by mutableStateOf(true)
        private set
    var isCheckoutCreating by mutableStateOf(false)
        private set
    // Holds the ids passed to the checkout that is running, and is cleared in finally. It is also
    // null when a checkout runs with no ids, so it cannot tell "idle" from "all services" alone.
    // Read isCheckoutCreating together with it.
    var checkoutServiceIds by mutableStateOf<List<Long>?>(null)
        private set
    var billingError by mutableStateOf<String?>(null)
        private set
    var paymentUrl by mutableStateOf<String?>(null)
        private set
    var actionMessage by mutableStateOf<String?>(null)

    // Makes loadProfile fetch locations only the first time it gets that far. The flag is set as
    // soon as loadLocations launches, so a failed request still counts as loaded and locations
    // stay empty until something calls loadLocations again. reset() clears the flag.
    private var isLocationsLoaded = false
    // createCheckout sets this. paymentFlowFinished, closePaymentFlow and reset clear it. While it
    // is null, paymentFlowFinished does nothing.
    private var paymentId: Long? = null

    // The polling loop keeps running only while this still equals the id it was started with.
    // Setting it to null or to a new id stops an older loop at its next check.
    private var accountDeletionVerificationId: String? = null
    private var accountDeletionStartJob: Job? = null
    private var accountDeletionPollingJob: Job? = null

    // Rebuilt from four lists on every read, with no caching, so it always reflects the current
    // state values.
    internal val houses: List<HouseEquipment> get() = groupHouseEquipment(locations, portal.objects, cameras, intercoms)


    // --- API Delegates ---
    suspend fun fetchCameraInfo(id: Long) = api.getCameraInfo(id)
    suspend fun fetchIntercomInfo(id: Long) = api.getIntercomInfo(id)
    suspend fun getVideoEvents(start: Long, end: Long, intercomId: Long? = null, cameraId: Long? = null) =
        api.getVideoEvents(start, end, intercomId, cameraId)

    // Keeps only the digits and accepts exactly 11 that begin with 7. For example, "+7 (900)
    // 123-45-67" becomes "tel:+79001234567". "8 900 123 45 67" starts with 8, and a 10-digit
    // number is too short, so both give null.
    val accountDeletionCallUri: String? get() {
        val digits = accountDeletionCallPhone.filter(Char::isDigit)
        return if (digits.length == 11 && digits.startsWith('7')) "tel:+$digits" else null
    }

    // --- Logic ---
    fun loadProfile() {
        // The steps run in order: the user, the portal, locations once, then invites. If getMe or
        // portal.load throws, the later steps are skipped and the error is swallowed.
        // loadLocations and loadInvites launch their own coroutines, so they handle their own
        // failures.
        scope.launch {
            try {
                user = api.getMe()
                portal.load()
                if (!isLocationsLoaded) {
                    loadLocations()
                    isLocationsLoaded = true
                }
                loadInvites()
            } catch (e: Exception) { /* ошибка загрузки профиля игнорируется */
            }
        }
    }

    fun loadBilling() {
        // The flag is set before launching so the screen switches at once. A successful load does
        // not clear billingError; only clearBillingError or createCheckout do that.
        isBillingLoading = true
        scope.launch {
            try {
                billing = api.getBilling()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                billingError = "Не удалось загрузить счета"
            } finally {
                isBillingLoading = false
            }
        }
    }

    fun createCheckout(serviceIds: List<Long>? = null, onReady: () -> Unit) {
        // Only one checkout may run at a time. A call made while one is in flight is dropped, and
        // its onReady never runs.
        if (isCheckoutCreating) return
        isCheckoutCreating = true
        checkoutServiceIds = serviceIds
        billingError = null
        scope.launch {
            try {
                val response = api.createCheckout(serviceIds)
                paymentId = response.paymentId
                paymentUrl = response.paymentUrl
                // onReady runs after paymentUrl and paymentId are set, so the callback can read
                // them. If onReady throws, the generic handler below reports it as a checkout
                // failure.
                onReady()
            } catch (e: CancellationException) {
                throw e
            } catch (e: CheckoutException) {
                billingError = e.message
                actionMessage = e.message
            } catch (e: Exception) {
                billingError = "Не удалось открыть оплату. Попробуйте ещё раз"
                actionMessage = billingError
            } finally {
                isCheckoutCreating = false
                checkoutServiceIds = null
            }
        }
    }

    fun paymentFlowFinished(success: Boolean) {
        // The payment fields are cleared before anything else, so a second call returns right
        // here. On failure the method only sets a message. On success it polls up to
        // PaymentStatusPollAttempts times, PaymentStatusPollIntervalMillis apart, which is about
        // 30 seconds plus request time.
        val currentPaymentId = paymentId ?: return
        paymentUrl = null
        paymentId = null
        if (!success) {
            actionMessage = "Оплата не завершена"
            return
        }
        scope.launch {
            repeat(PaymentStatusPollAttempts) {
                try {
                    val status = api.getPaymentStatus(currentPaymentId)
                    // Only the exact string "PAID" ends the loop. Any other status, or a failed
                    // request, counts as not paid yet.
                    if (status.status == "PAID") {
                        // These calls are inside the attempt's try. If getBilling throws after
                        // PAID, that attempt is treated as failed, and the loop waits and checks
                        // the status again.
                        billing = api.getBilling()
                        portal.load()
                        loadIntercoms()
                        loadCameras()
                        actionMessage = "Платёж подтверждён"
                        return@launch
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) { /* повторяем попытку */
                }
                // The delay also follows the last attempt, so the fallback below starts about one
                // interval after the thirtieth check.
                delay(PaymentStatusPollIntervalMillis)
            }
            // Reached only when no attempt saw PAID. The method reloads billing once and leaves
            // the outcome to the server.
            loadBilling()
            actionMessage = "Платёж обрабатывается. Счета обновятся автоматически"
        }
    }

    // Drops the payment without polling or a message. A later paymentFlowFinished then finds no
    // paymentId and returns.
    fun closePaymentFlow() {
        paymentUrl = null
        paymentId = null
    }

    fun clearBillingError() {
        billingError = null
    }

    fun loadIntercoms() {
        isIntercomsLoading = true
        scope.launch {
            try {
                // On failure the list is emptied instead of keeping stale entries. loadCameras and
                // loadLocations work the same way.
                intercoms = api.getIntercoms()
            } catch (e: Exception) {
                intercoms = emptyList()
            } finally {
                isIntercomsLoading = false
            }
        }
    }

    fun loadCameras() {
        isCamerasLoading = true
        scope.launch {
            try {
                cameras = api.getCameras()
            } catch (e: Exception) {
                cameras = emptyList()
            } finally {
                isCamerasLoading = false
            }
        }
    }

    fun loadIntercomInfo(id: Long) {
        scope.launch {
            try {
                // On failure selectedIntercom keeps its previous value. loadCameraInfo behaves the
                // same for selectedCamera.
                selectedIntercom = api.getIntercomInfo(id)
            } catch (e: Exception) { /* ошибка загрузки игнорируется */
            }
        }
    }

    fun loadCameraInfo(id: Long) {
        scope.launch {
            try {
                selectedCamera = api.getCameraInfo(id)
            } catch (e: Exception) { /* ошибка загрузки игнорируется */
            }
        }
    }

    // The raw recordings are converted with toRecordingSpans. Because these are suspend calls,
    // request errors reach the caller.
    suspend fun getCameraRecordings(id: Long, startMillis: Long, endMillis: Long) =
        api.getCameraRecordings(id, startMillis, endMillis).toRecordingSpans()

    suspend fun getIntercomRecordings(id: Long, startMillis: Long, endMillis: Long) =
        api.getIntercomRecordings(id, startMillis, endMillis).toRecordingSpans()

    fun loadLocations() {
        isLocationsLoading = true
        scope.launch {
            try {
                locations = api.loadLocations()
            } catch (e: Exception) {
                locations = emptyList()
            } finally {
                isLocationsLoading = false
            }
        }
    }

    fun loadInvites() {
        scope.launch {
            try {
                val invites = api.getInvites()
                // Only invites whose status is exactly "PENDING" are kept. A failed request
                // empties the list.
                incomingInvites = invites.filter { it.status == "PENDING" }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                incomingInvites = emptyList()
            }
        }
    }

    fun openDoor(id: Long) {
        if (openingIntercomIds.contains(id)) return
        openingIntercomIds = openingIntercomIds + id
        scope.launch {
            try {
                // The object id comes from the portal's objects and its current selection, so the
                // door request depends on what the portal has loaded.
                val objectId = intercomObjectId(portal.objects, portal.selectedObjectId, id)
                val ok = api.openDoor(id, objectId)
                // A false result and a thrown error get different messages: the server refused, or
                // there is no connection.
                actionMessage = if (ok) "Дверь открыта!" else "Не удалось открыть дверь"
            } catch (e: Exception) {
                actionMessage = "Ошибка подключения"
            } finally {
                openingIntercomIds = openingIntercomIds - id
            }
        }
    }

    fun startTestCall(id: Long) {
        // Returns silently when no user is loaded or the user is not a test account, so the call
        // only works after loadProfile has succeeded.
        val currentUser = user ?: return
        if (!currentUser.isTestAccount) return
        if (testCallingIntercomIds.contains(id)) return

        testCallingIntercomIds = testCallingIntercomIds + id
        scope.launch {
            try {
                val ok = api.startTestCall(id)
                actionMessage = if (ok) "Тестовый звонок запущен" else "Не удалось запустить тестовый звонок"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                actionMessage = "Нет связи с сервером. Попробуйте ещё раз"
            } finally {
                testCallingIntercomIds = testCallingIntercomIds - id
            }
        }
    }

    fun clearActionMessage() {
        actionMessage = null
    }

    fun clearInviteState() {
        isInviteSending = false
        inviteError = null
    }

    fun inviteResident(apartment: ApartmentDto, nationalPhone: String, role: String, onSuccess: () -> Unit) {
        // A number that fails the check sets inviteError and stops before isInviteSending is set.
        // A valid number is converted to E.164 before it is sent. Unlike the id-set actions,
        // nothing here returns early while a send is already running.
        if (!RussianPhoneNumber.isSupported(nationalPhone)) {
            inviteError = "Поддерживаются только российские номера"
            return
        }
        isInviteSending = true
        inviteError = null
        scope.launch {
            try {
                val ok = api.inviteResident(apartment.id, RussianPhoneNumber.toE164(nationalPhone), role)
                if (ok) {
                    actionMessage = "Приглашение создано"
                    loadLocations()
                    // onSuccess runs after loadLocations has only been launched, so fresh
                    // locations may not have arrived yet.
                    onSuccess()
                } else {
                    inviteError = "Не удалось создать приглашение"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                inviteError = "Нет связи с сервером. Попробуйте ещё раз"
            } finally {
                isInviteSending = false
            }
        }
    }

    fun removeResident(residentId: Long) {
        if (removingResidentIds.contains(residentId)) return
        removingResidentIds = removingResidentIds + residentId
        scope.launch {
            try {
                val ok = api.removeResident(residentId)
                if (ok) {
                    // The resident is removed from every apartment in the local copy, so the row
                    // disappears at once. The reload that follows then replaces the list with the
                    // server's version.
                    locations = locations.map { loc ->
                        loc.copy(apartments = loc.apartments.map { apt ->
                            apt.copy(residents = apt.residents.filter { it.id != residentId })
                        })
                    }
                    actionMessage = "Пользователь удалён из квартиры"
                    loadLocations()
                } else {
                    actionMessage = "Не удалось удалить пользователя"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                actionMessage = "Нет связи с сервером. Попробуйте ещё раз"
            } finally {
                removingResidentIds = removingResidentIds - residentId
            }
        }
    }

    fun cancelInvite(inviteId: Long) {
        if (cancelingInviteIds.contains(inviteId)) return
        cancelingInviteIds = cancelingInviteIds + inviteId
        scope.launch {
            try {
                val ok = api.cancelInvite(inviteId)
                if (ok) {
                    // Same pattern as removeResident: the invite is dropped locally, then
                    // locations are reloaded.
                    locations = locations.map { loc ->
                        loc.copy(invites = loc.invites.filter { it.id != inviteId })
                    }
                    actionMessage = "Приглашение отменено"
                    loadLocations()
                } else {
                    actionMessage = "Не удалось отменить приглашение"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                actionMessage = "Нет связи с сервером. Попробуйте ещё раз"
            } finally {
                cancelingInviteIds = cancelingInviteIds - inviteId
            }
        }
    }

    fun acceptIncomingInvite(inviteId: Long) {
        // Accepting also reloads locations, cameras and intercoms. Declining only drops the invite
        // from incomingInvites.
        processIncomingInvite(
            inviteId = inviteId,
            successMessage = "Приглашение принято",
            request = { api.acceptInvite(inviteId) },
            onSuccess = ::refreshAccessData
        )
    }

    private fun refreshAccessData() {
        loadLocations()
        loadCameras()
        loadIntercoms()
    }

    fun declineIncomingInvite(inviteId: Long) {
        processIncomingInvite(
            inviteId = inviteId,
            successMessage = "Приглашение отклонено",
            request = { api.declineInvite(inviteId) }
        )
    }

    private fun processIncomingInvite(
        inviteId: Long,
        successMessage: String,
        request: suspend () -> Boolean,
        onSuccess: () -> Unit = {}
    ) {
        // The shared path for accept and decline. It uses the id-set guard, runs the request
        // lambda, removes the invite locally on true, and runs onSuccess only in that case.
        if (processingIncomingInviteIds.contains(inviteId)) return
        processingIncomingInviteIds = processingIncomingInviteIds + inviteId
        scope.launch {
            try {
                val ok = request()
                if (ok) {
                    incomingInvites = incomingInvites.filter { it.id != inviteId }
                    actionMessage = successMessage
                    onSuccess()
                } else {
                    actionMessage = "Не удалось обработать приглашение"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                actionMessage = "Нет связи с сервером. Попробуйте ещё раз"
            } finally {
                processingIncomingInviteIds = processingIncomingInviteIds - inviteId
            }
        }
    }

    fun logout() {
        // Only runs the callback. It does not call reset(), so clearing this state is left to the
        // caller.
        onLogout()
    }

    fun startAccountDeletion() {
        // Returns early only while the dialog is open and a start or confirm request is in flight.
        // In any other case the flow restarts, and resetAccountDeletionState first cancels any old
        // polling loop.
        if (showAccountDeletionDialog && isAccountDeletionLoading) return
        resetAccountDeletionState()
        showAccountDeletionDialog = true
        accountDeletionStage = AccountDeletionStage.Starting
        isAccountDeletionLoading = true
        accountDeletionStartJob = scope.launch {
            try {
                val response = api.startAccountDeletionVerification()
                accountDeletionVerificationId = response.verificationId
                accountDeletionCallPhone = response.callPhone
                accountDeletionCallPhonePretty = response.callPhonePretty
                accountDeletionStage = AccountDeletionStage.AwaitingCall
                // Polling is launched as its own job. This start job finishes right after it, and
                // its finally clears the loading flag.
                startAccountDeletionPolling(response.verificationId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                accountDeletionError = "Не удалось начать подтверждение. Попробуйте ещё раз"
            } finally {
                isAccountDeletionLoading = false
            }
        }
    }

    fun cancelAccountDeletion() {
        // The id is read before resetAccountDeletionState sets it to null. The server is then told
        // in a separate coroutine, and errors there are ignored because the dialog is already
        // closed.
        val verificationId = accountDeletionVerificationId
        accountDeletionStartJob?.cancel()
        accountDeletionPollingJob?.cancel()
        accountDeletionPollingJob = null
        showAccountDeletionDialog = false
        resetAccountDeletionState()
        if (verificationId != null) {
            scope.launch {
                try {
                    api.cancelAccountDeletionVerification(verificationId)
                } catch (_: Exception) { /* локальное состояние уже закрыто */
                }
            }
        }
    }

    fun confirmAccountDeletion() {
        // Requires a verification id, the Verified stage and no request in flight. A false result
        // or a failure keeps the dialog open and shows an error.
        val verificationId = accountDeletionVerificationId ?: return
        if (accountDeletionStage != AccountDeletionStage.Verified || isAccountDeletionLoading) return
        isAccountDeletionLoading = true
        accountDeletionError = null
        scope.launch {
            try {
                val deleted = api.deleteAccount(verificationId)
                if (deleted) {
                    accountDeletionPollingJob?.cancel()
                    accountDeletionPollingJob = null
                    showAccountDeletionDialog = false
                    onAccountDeleted()
                } else {
                    accountDeletionError = "Не удалось удалить аккаунт"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                accountDeletionError = "Не удалось удалить аккаунт. Попробуйте ещё раз"
            } finally {
                isAccountDeletionLoading = false
            }
        }
    }

    private fun startAccountDeletionPolling(verificationId: String) {
        // Any earlier loop is cancelled first, so only one poll runs at a time.
        accountDeletionPollingJob?.cancel()
        accountDeletionPollingJob = scope.launch {
            while (isActive && accountDeletionVerificationId == verificationId) {
                // The wait comes before each check, so the first check happens about 3 seconds
                // after the call details arrive.
                delay(AccountDeletionPollIntervalMillis)
                try {
                    val response = api.checkAccountDeletionVerification(verificationId)
                    accountDeletionCallReceived = response.callReceived
                    when (response.status) {
                        AccountDeletionVerificationStatus.Verified -> {
                            accountDeletionStage = AccountDeletionStage.Verified
                            accountDeletionError = null
                            return@launch
                        }
                        // Clearing the id both ends the loop and makes confirmAccountDeletion
                        // return early. The user has to start over.
                        AccountDeletionVerificationStatus.Expired -> {
                            accountDeletionVerificationId = null
                            accountDeletionStage = AccountDeletionStage.Starting
                            accountDeletionError = "Время подтверждения истекло. Начните заново"
                            return@launch
                        }
                        AccountDeletionVerificationStatus.Pending -> {
                            accountDeletionError = null
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed check does not stop the loop. It sets an error, and the next
                    // Pending answer clears it.
                    accountDeletionError = "Не удалось проверить звонок. Повторяем попытку"
                }
            }
        }
    }

    // Leaves showAccountDeletionDialog and accountDeletionStartJob alone. Callers set the dialog
    // themselves, and cancelAccountDeletion cancels the start job.
    private fun resetAccountDeletionState() {
        accountDeletionPollingJob?.cancel()
        accountDeletionPollingJob = null
        accountDeletionVerificationId = null
        accountDeletionStage = AccountDeletionStage.Starting
        accountDeletionCallPhone = ""
        accountDeletionCallPhonePretty = ""
        accountDeletionCallReceived = false
        accountDeletionError = null
        isAccountDeletionLoading = false
    }

    // Also resets the portal and sets isLocationsLoaded to false, so the next loadProfile fetches
    // locations again.
    fun reset() {
        portal.reset()
        consumedEventSignal = null
        archiveSeekMillis = null
        resetAccountDeletionState()
        showAccountDeletionDialog = false
        selectedTab = HomeTab.Doors
        user = null
        showAvatarDialog = false
        isProfileUpdating = false
        profileUpdateError = null
        intercoms = emptyList()
        cameras = emptyList()
        isIntercomsLoading = true
        isCamerasLoading = true
        selectedIntercom = null
        selectedCamera = null
        selectedInviteApartment = null
        clearInviteState()
        openingIntercomIds = emptySet()
        testCallingIntercomIds = emptySet()
        removingResidentIds = emptySet()
        cancelingInviteIds = emptySet()
        incomingInvites = emptyList()
        processingIncomingInviteIds = emptySet()
        locations = emptyList()
        isLocationsLoading = true
        isLocationsLoaded = false
        actionMessage = null
        billing = null
        isBillingLoading = true
        isCheckoutCreating = false
        billingError = null
        paymentUrl = null
        paymentId = null
    }

    // Nothing in this controller reads it. reset() sets it back to null.
    var consumedEventSignal: Long? = null

    fun clearProfileUpdateError() {
        profileUpdateError = null
    }

    fun updateProfile(firstName: String, lastName: String, avatarKey: String, onSuccess: () -> Unit = {}) {
        // Both names are trimmed before checking. The last name is checked first, so when both are
        // blank the error asks for the last name.
        val normalizedFirstName = firstName.trim()
        val normalizedLastName = lastName.trim()
        if (normalizedLastName.isEmpty()) {
            profileUpdateError = "Введите фамилию"
            return
        }
        if (normalizedFirstName.isEmpty()) {
            profileUpdateError = "Введите имя"
            return
        }
        // This guard comes after validation, so invalid input still shows an error while a save is
        // running.
        if (isProfileUpdating) return

        isProfileUpdating = true
        profileUpdateError = null
        scope.launch {
            try {
                user = api.updateProfile(normalizedFirstName, normalizedLastName, avatarKey)
                // onSuccess runs right after the profile is saved, before locations are refreshed.
                // A failed location refresh is ignored and does not undo the save.
                onSuccess()
                try {
                    locations = api.loadLocations()
                } catch (_: Exception) { /* ошибка обновления адресов не влияет на сохранение профиля */
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                profileUpdateError = "Не удалось сохранить профиль. Попробуйте ещё раз"
            } finally {
                isProfileUpdating = false
            }
        }
        // This runs synchronously right after the launch, whatever the request's outcome. It is
        // skipped only when validation or the guard returned early.
        showAvatarDialog = false
    }

    // Deletion checks run every 3 seconds. Payment checks run at most 30 times, 1 second apart.
    private companion object {
        const val AccountDeletionPollIntervalMillis = 3_000L
        const val PaymentStatusPollAttempts = 30
        const val PaymentStatusPollIntervalMillis = 1_000L
    }
}
