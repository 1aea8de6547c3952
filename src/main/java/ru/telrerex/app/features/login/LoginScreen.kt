/*
 * Renders a login flow that is driven entirely by a LoginController. LoginScreen picks one of
 * three steps from controller.step. Every field value, enabled flag, error and status text is read
 * from the controller, and every user action is forwarded to one of its handler methods. Apart
 * from focus, URI handling and one remembered phone transformation, nothing is stored locally, so
 * the user moves between phone entry, verification and profile only when the controller's state
 * changes and the UI recomposes. Verification splits further into an outgoing-call screen or a
 * code-entry screen according to controller.verificationType. Across the steps, inputs and
 * secondary buttons are disabled while controller.isLoading is true, and each keyboard Done action
 * re-checks the condition that enables the primary button before it calls the handler.
 */
package ru.telrerex.app.features.login

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.telrerex.app.ui.components.TelreRexBrandMark
import ru.telrerex.app.ui.components.TelreRexErrorMessage
import ru.telrerex.app.ui.components.TelreRexPrimaryButton
import ru.telrerex.app.ui.components.TelreRexScreenTitle
import ru.telrerex.app.ui.components.TelreRexTextField
import ru.telrerex.app.ui.theme.TelreRexDimens
import ru.telrerex.app.utils.RuPhoneVisualTransformation

/**
 * Opened through the platform URI handler by the policy link button in ProfileStep; it is the only
 * destination on this screen that the controller does not supply.
 */
private const val PRIVACY_POLICY_URL = "https://company.example/privacy-policy"

/**
 * Holds no state of its own, so whichever LoginStep the controller reports is what gets drawn, and
 * a step change swaps the whole lower section on the next recomposition.
 */
@Composable
fun LoginScreen(controller: LoginController) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // Modifier order matters here: verticalScroll comes before the insets and padding, so the
        // status bar, navigation bar and keyboard insets are applied inside the scrolling content,
        // and imePadding lets the user scroll the fields and buttons above the soft keyboard
        // instead of having them covered.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(TelreRexDimens.screenPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // fillMaxWidth followed by widthIn caps the content at contentMaxWidth on wide
            // screens, and the outer column's CenterHorizontally keeps that capped block centred
            // while its children stay start-aligned.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = TelreRexDimens.contentMaxWidth),
                horizontalAlignment = Alignment.Start,
            ) {
                TelreRexBrandMark()

                Spacer(Modifier.height(72.dp))

                // The when is exhaustive over LoginStep, so adding a step value will not compile
                // until a branch is added here.
                when (controller.step) {
                    LoginStep.Phone -> PhoneStep(controller = controller)
                    LoginStep.Verification -> VerificationStep(controller = controller)
                    LoginStep.Profile -> ProfileStep(controller = controller)
                }
            }
        }
    }
}

@Composable
private fun PhoneStep(controller: LoginController) {
    val focusManager = LocalFocusManager.current
    // remember keeps a single transformation instance across recompositions; it only changes how
    // the phone is displayed, so controller.phone holds the raw text that onPhoneChanged stores,
    // and the "+7" prefix is drawn separately as leadingText.
    val phoneTransformation = remember { RuPhoneVisualTransformation() }

    TelreRexScreenTitle(title = "Номер телефона")

    Spacer(Modifier.height(TelreRexDimens.sectionSpacing))

    TelreRexTextField(
        value = controller.phone,
        onValueChange = controller::onPhoneChanged,
        placeholder = "(999) 999-99-99",
        enabled = !controller.isLoading,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                focusManager.clearFocus()
                if (controller.isPhoneSupported) {
                    // The Done key mirrors the Continue button: it sends only when
                    // isPhoneSupported is true, the same flag that enables the button, so the
                    // keyboard cannot get past the button's gate; focus is cleared first either
                    // way, so the keyboard closes even when nothing is sent.
                    controller.onSendCodeClicked()
                }
            },
        ),
        visualTransformation = phoneTransformation,
        leadingText = "+7",
    )

    TelreRexErrorMessage(message = controller.error)

    Spacer(Modifier.height(20.dp))

    // The enabled state depends only on isPhoneSupported, while isLoading is passed separately for
    // the button's loading display.
    TelreRexPrimaryButton(
        text = "Продолжить",
        onClick = controller::onSendCodeClicked,
        isLoading = controller.isLoading,
        enabled = controller.isPhoneSupported,
    )
}

@Composable
private fun VerificationStep(controller: LoginController) {
    // Only OutgoingCall gets the call screen; every other verification type, including
    // Notification and any value added later, falls through to code entry.
    when (controller.verificationType) {
        VerificationType.OutgoingCall -> OutgoingCallStep(controller = controller)
        else -> CodeStep(controller = controller)
    }
}

@Composable
private fun OutgoingCallStep(controller: LoginController) {
    val uriHandler = LocalUriHandler.current
    // Read once into a local so the click lambda and the enabled check see the same value from
    // this composition; a null URI keeps the call button disabled and makes its click do nothing.
    val outgoingCallUri = controller.outgoingCallUri

    // Step-based auto-size shrinks the single-line title in 1 sp steps, from the headlineLarge
    // size down to 20 sp, so it fits the available width instead of wrapping.
    Text(
        text = "Подтверждение номера",
        style = MaterialTheme.typography.headlineLarge,
        color = MaterialTheme.colorScheme.onSurface,
        textAlign = TextAlign.Center,
        maxLines = 1,
        modifier = Modifier.fillMaxWidth(),
        autoSize = TextAutoSize.StepBased(
            minFontSize = 20.sp,
            maxFontSize = MaterialTheme.typography.headlineLarge.fontSize,
            stepSize = 1.sp,
        ),
    )

    Spacer(Modifier.height(10.dp))

    Text(
        text = "Позвоните с номера ${controller.formattedPhone} на номер",
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )

    Spacer(Modifier.height(20.dp))

    Text(
        text = controller.outgoingCallPhonePretty,
        style = MaterialTheme.typography.headlineLarge,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )

    Spacer(Modifier.height(10.dp))

    Text(
        text = "Сервис автоматически отклонит звонок — ответить никто не будет",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )

    Spacer(Modifier.height(28.dp))

    // isLoading is fixed to false because progress for this flow is shown by the spinner row
    // below. The button is enabled only when a URI exists, the controller is awaiting the call and
    // no confirmation is running; for example, once isConfirmingOutgoingCall turns true the button
    // greys out even though isAwaitingOutgoingCall is still true.
    TelreRexPrimaryButton(
        text = "Позвонить",
        onClick = { outgoingCallUri?.let(uriHandler::openUri) },
        isLoading = false,
        enabled = outgoingCallUri != null &&
            controller.isAwaitingOutgoingCall &&
            !controller.isConfirmingOutgoingCall,
    )

    Spacer(Modifier.height(18.dp))

    // The spinner and status text depend only on isAwaitingOutgoingCall, not on isLoading.
    if (controller.isAwaitingOutgoingCall) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = controller.outgoingCallStatusMessage,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }

    TelreRexErrorMessage(message = controller.error)

    Spacer(Modifier.height(8.dp))

    TextButton(
        onClick = controller::onChangePhoneClicked,
        enabled = !controller.isLoading,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(text = "Изменить номер")
    }

    // Shown whenever isAwaitingOutgoingCall is false, so the user can start call verification;
    // while a call is awaited, the Call button above is the action instead.
    if (!controller.isAwaitingOutgoingCall) {
        TextButton(
            onClick = controller::onOutgoingCallVerificationClicked,
            enabled = !controller.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = "Подтвердить номер")
        }
    }
}

@Composable
private fun CodeStep(controller: LoginController) {
    val focusManager = LocalFocusManager.current

    TelreRexScreenTitle(title = "Код подтверждения")

    Spacer(Modifier.height(10.dp))

    // The explanatory text comes from the controller, so it can differ by verification type
    // without changes here.
    Text(
        text = controller.verificationCodeMessage,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Spacer(Modifier.height(8.dp))

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = controller.formattedPhone,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TextButton(
            onClick = controller::onChangePhoneClicked,
            enabled = !controller.isLoading,
        ) {
            Text(text = "Изменить")
        }
    }

    Spacer(Modifier.height(24.dp))

    // The same verificationCodeLength both sets how many boxes CodeField draws and serves as the
    // completeness test below; CodeField itself leaves any limit on input length to onCodeChanged.
    CodeField(
        value = controller.code,
        onValueChange = controller::onCodeChanged,
        length = controller.verificationCodeLength,
        enabled = !controller.isLoading,
        onDone = {
            focusManager.clearFocus()
            if (controller.code.length == controller.verificationCodeLength) {
                // Login fires from the keyboard only when the code has exactly
                // verificationCodeLength characters, which matches the button's enabled rule; with
                // a length of 4 and "123" typed, Done only closes the keyboard.
                controller.onLoginClicked()
            }
        },
    )

    TelreRexErrorMessage(message = controller.error)

    Spacer(Modifier.height(20.dp))

    TelreRexPrimaryButton(
        text = "Войти",
        onClick = controller::onLoginClicked,
        isLoading = controller.isLoading,
        enabled = controller.code.length == controller.verificationCodeLength,
    )

    Spacer(Modifier.height(8.dp))

    // Switching to call verification is offered only while a Notification code is pending; other
    // code types show only the resend button.
    if (controller.verificationType == VerificationType.Notification) {
        TextButton(
            onClick = controller::onOutgoingCallVerificationClicked,
            enabled = !controller.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = "Подтвердить через звонок")
        }
    }

    // Resend reuses onSendCodeClicked from the phone step; for Notification the label names a
    // notification rather than a code.
    TextButton(
        onClick = controller::onSendCodeClicked,
        enabled = !controller.isLoading,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = if (controller.verificationType == VerificationType.Notification) {
                "Отправить уведомление ещё раз"
            } else {
                "Отправить код ещё раз"
            },
        )
    }
}

@Composable
private fun ProfileStep(controller: LoginController) {
    val focusManager = LocalFocusManager.current
    val uriHandler = LocalUriHandler.current

    TelreRexScreenTitle(title = "Имя и фамилия")

    Spacer(Modifier.height(TelreRexDimens.sectionSpacing))

    // The last name comes first: Next moves focus down to the first-name field, which then
    // finishes with Done.
    TelreRexTextField(
        value = controller.lastName,
        onValueChange = controller::onLastNameChanged,
        placeholder = "Фамилия",
        enabled = !controller.isLoading,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(
            onNext = { focusManager.moveFocus(FocusDirection.Down) },
        ),
    )

    Spacer(Modifier.height(TelreRexDimens.itemSpacing))

    TelreRexTextField(
        value = controller.firstName,
        onValueChange = controller::onFirstNameChanged,
        placeholder = "Имя",
        enabled = !controller.isLoading,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                focusManager.clearFocus()
                if (controller.firstName.isNotBlank() &&
                    controller.lastName.isNotBlank() &&
                    controller.privacyPolicyAccepted
                ) {
                    // Uses the same three-part condition as the Continue button below: both names
                    // non-blank (whitespace-only counts as blank) and the policy accepted;
                    // otherwise Done only hides the keyboard.
                    controller.onSaveProfileClicked()
                }
            },
        ),
    )

    Spacer(Modifier.height(TelreRexDimens.itemSpacing))

    // The whole row toggles acceptance, not just the checkbox, which gives a larger tap target; it
    // passes the negation of the current value, so repeated taps alternate only if the controller
    // updates privacyPolicyAccepted.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !controller.isLoading) {
                controller.onPrivacyPolicyAcceptanceChanged(!controller.privacyPolicyAccepted)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox and the row call the same handler, so acceptance has a single source in the
        // controller.
        Checkbox(
            checked = controller.privacyPolicyAccepted,
            onCheckedChange = controller::onPrivacyPolicyAcceptanceChanged,
            enabled = !controller.isLoading,
        )
        Text(
            text = "Я ознакомился(-ась) с Политикой обработки персональных данных",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 8.dp),
        )
    }

    // Kept separate from the checkbox row so that opening the policy never toggles acceptance.
    TextButton(
        onClick = { uriHandler.openUri(PRIVACY_POLICY_URL) },
        enabled = !controller.isLoading,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(text = "Политика обработки персональных данных")
    }

    TelreRexErrorMessage(message = controller.error)

    Spacer(Modifier.height(20.dp))

    TelreRexPrimaryButton(
        text = "Продолжить",
        onClick = controller::onSaveProfileClicked,
        isLoading = controller.isLoading,
        enabled = controller.firstName.isNotBlank() &&
            controller.lastName.isNotBlank() &&
            controller.privacyPolicyAccepted,
    )
}

/**
 * A segmented code input: one real BasicTextField receives keyboard input, while its decoration
 * draws length boxes that each show one character of value.
 */
@Composable
private fun CodeField(
    value: String,
    onValueChange: (String) -> Unit,
    length: Int,
    enabled: Boolean,
    onDone: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // NumberPassword requests a digit keyboard; the visible digits are drawn by the boxes in
    // decorationBox, not by the field's own text.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(color = colors.onSurface),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        cursorBrush = SolidColor(colors.primary),
        modifier = Modifier.fillMaxWidth(),
        decorationBox = { innerTextField ->
            Box {
                // Each box takes an equal share of the width through weight, with 8 dp between
                // boxes.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // For each index, getOrNull yields that character, or an empty string past the
                    // end of value, so boxes beyond the typed text stay blank.
                    repeat(length) { index ->
                        val char = value.getOrNull(index)?.toString().orEmpty()
                        // The highlight marks the next box to fill rather than real focus: with
                        // value "12" and a length of 4, box 2 gets the 2 dp primary border, boxes
                        // 0 and 1 get the outline colour and box 3 gets outlineVariant. Once every
                        // box is filled, no index equals value.length, so no box is highlighted,
                        // and a disabled field highlights none either.
                        val isFocused = index == value.length && enabled
                        // The order of the branches matters: the next-to-fill box always wins, and
                        // the filled colour applies only to the other boxes.
                        val borderColor = when {
                            isFocused -> colors.primary
                            char.isNotEmpty() -> colors.outline
                            else -> colors.outlineVariant
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(60.dp)
                                .border(
                                    width = if (isFocused) 2.dp else 1.dp,
                                    color = borderColor,
                                    shape = RoundedCornerShape(16.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = char,
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                // Невидимое поле ввода — принимает ввод с клавиатуры.
                Box(modifier = Modifier.size(1.dp).alpha(0f)) {
                    // The real field stays in the composition at 1 dp and fully transparent, so it
                    // still takes focus, cursor and keyboard input; without innerTextField there
                    // would be nothing to type into.
                    innerTextField()
                }
            }
        },
    )
}
