/*
 * Lists three deletion stages, in order: starting, awaiting call, verified.
 */
package ru.telrerex.app.features.home

enum class AccountDeletionStage {
    Starting,
    AwaitingCall,
    Verified,
}
