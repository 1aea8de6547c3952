/*
 * Immutable value holder for four inbound video counters, compared field by field.
 */
package ru.telrerex.app.features.home

data class InboundVideoStats(
    val jitterBufferDelaySeconds: Double,
    val jitterBufferEmittedCount: Long,
    val framesDecoded: Long,
    val packetsReceived: Long,
)
