package ru.telrerex.app.features.home

/** Группа оборудования одного дома или точки, на которой не заведен дом. */
data class HouseEquipment(
    val key: String,
    val address: String,
    val objects: List<ObjectDto>,
    val cameras: List<CameraDto>,
    val intercoms: List<IntercomDto>,
) {
    /** Предпочитаемый объект дома. Основной, иначе первый доступный. */
    val preferredObject: ObjectDto? get() = objects.firstOrNull { it.primary } ?: objects.firstOrNull()

    /** Отображаемое имя дома. Берется из объекта, иначе из адреса. */
    val name: String get() = preferredObject?.name?.takeIf { it.isNotBlank() } ?: address
}

/**
 * Группирует объекты, камеры и домофоны по домам.
 * Сначала берет адреса домов и локаций, затем добавляет устройства без дома.
 */
fun groupHouseEquipment(
    locations: List<LocationDto>,
    objects: List<ObjectDto>,
    cameras: List<CameraDto>,
    intercoms: List<IntercomDto>,
): List<HouseEquipment> {
    // Insertion order sets the result order: locations, then objects, then device-only addresses.
    // An object's address replaces a location's for the same house.
    val addresses = linkedMapOf<String, String>()
    locations.forEach { addresses["house-${it.id}"] = it.address }
    objects.forEach { addresses["house-${it.houseId}"] = it.address }

    // A device linked to objects joins the first object's house, otherwise a house with the exact
    // same address, otherwise its own "address-" group.
    fun keyFor(address: String, related: List<ObjectDto>): String =
        related.firstOrNull()?.let { "house-${it.houseId}" }
            ?: addresses.entries.firstOrNull { it.value == address }?.key
            ?: "address-$address"

    val camerasByKey = cameras
        .distinctBy { it.id }
        .groupBy { camera ->
            val related = objects.filter { obj -> camera.id in obj.cameraIds }
            keyFor(camera.address, related)
        }
    val intercomsByKey = intercoms
        .distinctBy { it.id }
        .groupBy { intercom ->
            val related = objects.filter { obj -> intercom.id in obj.intercomIds }
            keyFor(intercom.house, related)
        }
    // groupBy never yields an empty list. Cameras run first, so their address wins over an
    // intercom's.
    camerasByKey.forEach { (key, value) -> if (!addresses.containsKey(key)) addresses[key] = value.first().address }
    intercomsByKey.forEach { (key, value) -> if (!addresses.containsKey(key)) addresses[key] = value.first().house }

    return addresses.map { (key, address) ->
        HouseEquipment(
            key = key,
            address = address,
            objects = objects.filter { "house-${it.houseId}" == key },
            cameras = camerasByKey[key].orEmpty(),
            intercoms = intercomsByKey[key].orEmpty(),
        )
    }
}

/**
 * Определяет объект, к которому привязан домофон.
 * Сначала используется активный объект, затем основной, затем первый привязанный объект.
 */
fun intercomObjectId(objects: List<ObjectDto>, selectedId: Long?, intercomId: Long): Long? {
    // A null or unrelated selectedId falls through to the primary object.
    val related = objects.filter { intercomId in it.intercomIds }
    return related.firstOrNull { it.id == selectedId }?.id
        ?: related.firstOrNull { it.primary }?.id
        ?: related.firstOrNull()?.id
}
