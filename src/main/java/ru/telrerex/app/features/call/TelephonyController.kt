package ru.telrerex.app.features.call

// Takes the user part of a SIP URI (between "sip:" and '@' or ';') and reads it as a numeric call id.
internal fun parseSipCallId(peerUri: String): Long? =
    peerUri
        .substringAfter("sip:", peerUri)
        .substringBefore('@')
        .substringBefore(';')
        .trim('<', '>', ' ')
        .toLongOrNull()
