/*
 * Invite roles, each with an API string and a user-facing title.
 */
package ru.telrerex.app.features.invite

internal enum class InviteRole(
    val apiValue: String,
    val title: String,
) {
    RESIDENT(apiValue = "RESIDENT", title = "Житель"),
    TENANT(apiValue = "TENANT", title = "Арендатор"),
}
