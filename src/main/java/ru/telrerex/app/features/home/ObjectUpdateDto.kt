/*
 * Serializable payload whose fields all default to null, letting callers set any subset.
 */
package ru.telrerex.app.features.home

import kotlinx.serialization.Serializable

@Serializable
data class ObjectUpdateDto(
    val name: String? = null,
    val primary: Boolean? = null,
    val categories: Map<String, Boolean>? = null,
)
