/*
 * Holds one ICE server's URL list plus a username and credential, both optional.
 */
package ru.telrerex.app.features.home

data class WhepIceServer(
    val urls: List<String>,
    val username: String = "",
    val credential: String = "",
)
