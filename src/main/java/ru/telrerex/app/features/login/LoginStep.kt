/*
 * Names the three login stages, declared in order: phone, verification, profile.
 */
package ru.telrerex.app.features.login

enum class LoginStep {
    Phone,
    Verification,
    Profile,
}
