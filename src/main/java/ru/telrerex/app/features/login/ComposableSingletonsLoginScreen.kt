/*
 * Defines five composable lambdas, each drawing one fixed Russian string in a single Text; the
 * RowScope receiver lets them go straight into content slots that supply that scope.
 */
package ru.telrerex.app.features.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed text labels used as TextButton content in the login screen.

internal val changePhoneNumberLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Изменить номер телефона",
    )
}

internal val retryVerificationLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Повторить проверку",
    )
}

internal val changeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Изменить",
    )
}

/**
 * Reads "Confirm with an outgoing call", the label for the outgoing-call check whose states
 * OutgoingCallStatus lists.
 */
internal val confirmByOutgoingCallLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Подтвердить исходящим звонком",
    )
}

internal val openPrivacyPolicyLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Открыть политику конфиденциальности",
    )
}
