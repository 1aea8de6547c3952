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
