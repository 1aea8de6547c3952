/*
 * Holds the Compose-observable state of the home portal (objects, events, support chat, legal
 * documents, connection requests and the address catalog) and loads it through HomeApi on the
 * given scope. Nearly every network call runs through task, which tracks the job and turns any
 * failure other than cancellation into the shared error text. Event history, the catalog and the
 * support chat each capture a generation counter, so a response from a superseded call or from
 * before reset is dropped. load chooses the selected object and then calls loadEvents, and most
 * event and equipment lookups depend on that selection.
 */
package ru.telrerex.app.features.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PortalController(
    private val api: HomeApi,
    private val scope: CoroutineScope
) {
    /**
     * Jobs started by task that are still running. Each job removes itself on completion, so reset
     * cancels only in-flight work.
     */
    private val tasks = mutableSetOf<Job>()
    private var historyJob: Job? = null
    /**
     * Incremented by every loadEvents call and by reset. A history response is applied only while
     * its captured value is still current.
     */
    private var historyGeneration = 0
    private var catalogJob: Job? = null
    private var catalogGeneration = 0

    var objects by mutableStateOf<List<ObjectDto>>(emptyList())
        private set
    var selectedObjectId by mutableStateOf<Long?>(null)
        private set
    var initialized by mutableStateOf(false)
        private set
    var events by mutableStateOf(EventsDto())
        private set
    var selectedEvent by mutableStateOf<EventDto?>(null)
        private set
    var messages by mutableStateOf<List<SupportMessageDto>>(emptyList())
        private set
    var documents by mutableStateOf<List<LegalDto>>(emptyList())
        private set
    var requests by mutableStateOf<List<ConnectionRequestDto>>(emptyList())
        private set
    var addressCatalog by mutableStateOf<List<AddressCatalogHouse>>(emptyList())
        private set
    var catalogLoading by mutableStateOf(false)
        private set
    var catalogError by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf<String?>(null)
    var sending by mutableStateOf(false)
        private set
    var historyLoading by mutableStateOf(false)
        private set
    var busyObjectIds by mutableStateOf<Set<Long>>(emptySet())
        private set

    val selectedObject: ObjectDto?
        get() = objects.firstOrNull { it.id == selectedObjectId }

    /**
     * Rethrows cancellation so the coroutine still stops. Any other Exception overwrites error
     * with a generic message, and the caller is not told.
     */
    private fun task(block: suspend () -> Unit): Job {
        val job = scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                this@PortalController.error = "Не удалось связаться с сервером. Попробуйте ещё раз"
            }
        }
        tasks += job
        // If the job has already finished, the handler runs at once, so the set never keeps a
        // completed job.
        job.invokeOnCompletion { tasks -= job }
        return job
    }

    /**
     * Bumping supportGeneration makes a running refreshSupport return without writing state. The
     * tasks are copied with toList because their completion handlers remove them from the set
     * during cancellation.
     */
    fun reset() {
        supportGeneration += 1
        supportAfterId = 0
        readSupportMessageIds.clear()
        catalogGeneration += 1
        tasks.toList().forEach { it.cancel() }
        tasks.clear()
        historyGeneration += 1
        objects = emptyList()
        selectedObjectId = null
        initialized = false
        events = EventsDto()
        selectedEvent = null
        messages = emptyList()
        documents = emptyList()
        requests = emptyList()
        error = null
        addressCatalog = emptyList()
        catalogLoading = false
        catalogError = null
        sending = false
        historyLoading = false
        busyObjectIds = emptySet()
        pendingMessage = null
    }

    fun load() = task {
        objects = api.getObjects()
        // && binds tighter than ||. The selection is recomputed on the first load, or when the
        // selected id vanished from the list (selected 5, new ids [3, 4] → primary or 3). A null
        // selection after initialization is kept, and an empty list yields null.
        if (!initialized || selectedObjectId != null && selectedObject == null) {
            selectedObjectId =
                objects.firstOrNull { it.primary }?.id ?: objects.firstOrNull()?.id
        }
        documents = api.getLegalDocuments()
        requests = api.getConnectionRequests()
        initialized = true
        // Runs after the selection is set, so the first event page matches it.
        loadEvents()
    }

    fun loadAddressCatalog(search: String) {
        catalogJob?.cancel()
        // A response is written only if no newer call or reset has happened since. The finally
        // block clears the spinner only for the current call, so a newer search keeps its loading
        // state.
        val generation = ++catalogGeneration
        catalogLoading = true
        catalogError = null
        catalogJob = task {
            try {
                val catalog = api.getAddressCatalog(search)
                if (generation == catalogGeneration) addressCatalog = catalog
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == catalogGeneration) {
                    catalogError = "Не удалось загрузить адреса"
                }
            } finally {
                if (generation == catalogGeneration) catalogLoading = false
            }
        }
    }

    fun selectObject(id: Long?) {
        // Unknown ids are ignored. Null is accepted and is passed as the object to getEvents.
        if (id != null && objects.none { it.id == id }) return
        selectedObjectId = id
        selectedEvent = null
        loadEvents()
    }

    fun updateObject(id: Long, update: ObjectUpdateDto) = updateObjects(listOf(id), update)

    fun updateHouse(houseId: Long, update: ObjectUpdateDto) {
        val group = objects.filter { it.houseId == houseId }
        // When primary is set, only one object of the house is updated: its current primary, or
        // else the first. Otherwise every object in the house is. A house with no objects gives an
        // empty list, and updateObjects then does nothing.
        val objectIds = (if (update.primary == true) {
            listOfNotNull(group.firstOrNull { it.primary } ?: group.firstOrNull())
        } else group)
            .map { it.id }

        updateObjects(objectIds, update)
    }

    private fun updateObjects(ids: List<Long>, update: ObjectUpdateDto) {
        // The whole batch is refused if any of its ids is still being updated.
        if (ids.isEmpty() || ids.any { it in busyObjectIds }) return
        error = null
        busyObjectIds += ids
        task {
            try {
                try {
                    // Updates run one by one. The first failure skips the rest, and the exception
                    // reaches task's handler after the list is re-read.
                    ids.forEach { objectId ->
                        api.updateObject(objectId, update)
                    }
                } finally {
                    // Список перечитывается и после ошибки, чтобы показать уже применённые изменения.
                    objects = api.getObjects()
                }
            } finally {
                // Ids are released even if re-reading the list also fails.
                busyObjectIds -= ids.toSet()
            }
        }
    }

    fun loadEvents(older: Boolean = false) {
        // An older-page request is dropped while any load is running. A fresh load instead cancels
        // the running one and supersedes it.
        if (older && historyLoading) return
        historyJob?.cancel()
        val generation = ++historyGeneration
        historyLoading = true
        // Captured so the page is discarded if the selection changes before it arrives.
        val objectId = selectedObjectId
        historyJob = task {
            try {
                val page = api.getEvents(objectId, if (older) events.items.lastOrNull()?.id else null)
                if (generation == historyGeneration && objectId == selectedObjectId) {
                    events = if (older) {
                        // The last item's id is the paging cursor. Merging keeps the first copy of
                        // each id: [10, 9, 8] plus [8, 7] gives [10, 9, 8, 7].
                        page.copy(items = (events.items + page.items).distinctBy { it.id })
                    } else page
                }
            } finally {
                if (generation == historyGeneration) historyLoading = false
            }
        }
    }

    fun openEvent(id: Long, onLoaded: (EventDto) -> Unit = {}) {
        selectedEvent = null
        error = null
        task {
            val event = api.getEvent(id)
            // The selection follows the event's object only if that object is in the loaded list.
            if (event.objectId != null && objects.any { it.id == event.objectId }) {
                selectedObjectId = event.objectId
            }
            selectedEvent = event
            loadEvents()
            onLoaded(event)
        }
    }

    /**
     * Changed only by reset. refreshSupport reads it before waiting on the mutex.
     */
    private var supportGeneration = 0
    /**
     * Id of the last received message, sent as the cursor for the next page. An empty page leaves
     * it unchanged.
     */
    private var supportAfterId = 0L
    /**
     * Trimmed text and client id of the last message that was not confirmed as sent.
     */
    private var pendingMessage: Pair<String, String>? = null
    private val supportRefreshMutex = Mutex()
    /**
     * Staff message ids already passed to readSupport, so they are not sent again.
     */
    private val readSupportMessageIds = mutableSetOf<Long>()

    /** Догружает новые сообщения поддержки постранично и отмечает сообщения сотрудников прочитанными. */
    suspend fun refreshSupport() {
        val generation = supportGeneration
        supportRefreshMutex.withLock {
            if (generation != supportGeneration) return
            error = null
            try {
                // Keeps paging while a full page of 100 arrives: 230 new messages take pages of
                // 100, 100 and 30. Exactly 100 costs one more call that returns nothing.
                do {
                    val incoming = api.getSupport(supportAfterId)
                    if (generation != supportGeneration) return
                    messages = (messages + incoming).distinctBy { it.id }.sortedBy { it.id }
                    incoming.lastOrNull()?.id?.let { supportAfterId = it }
                } while (incoming.size == 100)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == supportGeneration) {
                    this@PortalController.error = "Не удалось обновить чат"
                }
            }

            if (generation != supportGeneration) return
            var readChanged = false
            try {
                // Sends the ids in chunks of 100, and a failure stops the remaining chunks.
                messages
                    .filter { it.fromStaff && it.id !in readSupportMessageIds }
                    .map { it.id }
                    .chunked(100)
                    .forEach { messageIds ->
                        val result = api.readSupport(messageIds)
                        if (generation != supportGeneration) return
                        readSupportMessageIds += messageIds
                        acknowledgeSupportNotifications(result.eventIds)
                        val acknowledged = result.eventIds.toSet()
                        // Only unviewed matching events lower the counter: unread 3 with two such
                        // events becomes 1. It is never allowed below 0.
                        val removed = events.items.count { it.id in acknowledged && !it.viewed }
                        events = events.copy(
                            unread = (events.unread - removed).coerceAtLeast(0),
                            items = events.items.map {
                                if (it.id in acknowledged) it.copy(viewed = true) else it
                            }
                        )
                        readChanged = true
                    }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == supportGeneration) {
                    this@PortalController.error = "Не удалось отметить сообщения прочитанными"
                }
            } finally {
                // Reloads events if any chunk succeeded, even when a later chunk failed.
                if (readChanged && generation == supportGeneration) loadEvents()
            }
        }
    }

    fun sendMessage(text: String, onSent: () -> Unit) {
        if (sending || text.isBlank()) return
        sending = true
        error = null
        val body = text.trim()
        // Retrying the same trimmed text reuses its client id. " hi " after a failed "hi" keeps
        // the id, while different text gets a new one made from the time and a random number.
        val clientId = pendingMessage?.takeIf { it.first == body }?.second
            ?: "${Clock.System.now().toEpochMilliseconds()}-${Random.nextLong()}"
        pendingMessage = body to clientId
        task {
            try {
                val message = api.sendSupport(SupportMessageRequest(body, clientId))
                messages = (messages + message).distinctBy { it.id }.sortedBy { it.id }
                pendingMessage = null
                onSent()
            } finally {
                // Cleared even on failure. pendingMessage then remains, so a retry can reuse its
                // id.
                sending = false
            }
        }
    }

    fun requestConnection(
        address: String,
        apartment: String,
        comment: String,
        houseId: Long? = null,
        entranceId: Long? = null,
        onSent: () -> Unit
    ) = task {
        error = null
        api.requestConnection(
            ConnectionRequestBody(address.trim(), apartment.trim(), comment.trim(), houseId, entranceId)
        )
        // The list is fetched again rather than updated locally. onSent runs only if both calls
        // succeed.
        requests = api.getConnectionRequests()
        onSent()
    }

    fun cameraLabel(id: Long, address: String) = equipmentLabel(id, address, true)

    fun intercomLabel(id: Long, address: String) = equipmentLabel(id, address, false)

    /**
     * Finds the object holding the camera or intercom, preferring the primary one. Name "Home"
     * with address "Main St 1" gives "Home · Main St 1". A missing or blank name, or one equal to
     * the address, gives only the address.
     */
    private fun equipmentLabel(id: Long, address: String, camera: Boolean): String {
        val holdingObject = objects.filter { id in (if (camera) it.cameraIds else it.intercomIds) }.let { group ->
            group.firstOrNull { it.primary } ?: group.firstOrNull()
        }
        val name = holdingObject?.name
        return if (name.isNullOrBlank() || name == address) address
        else "$name · $address"
    }
}
