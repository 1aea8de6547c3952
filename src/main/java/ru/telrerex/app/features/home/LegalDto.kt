package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

/** Карточка юр. документа. */
@Serializable
data class LegalDto(
    val slug: String,
    val title: String,
    val url: String,
    val available: Boolean = true,
)
