/*
 * Stages of an intercom call; IDLE is the default in CallUiState.
 */
package ru.telrerex.app.features.call

enum class CallPhase { IDLE, PREPARING, INCOMING, CONNECTING, ACTIVE }
