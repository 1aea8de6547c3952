/*
 * Draws the intercom call screen entirely from `controller.state`, keeping no state of its own. An
 * optional live video stream sits at the bottom, under a dark scrim. On top are the phase title, a
 * card with the house, entrance and apartment, any error, a door-opening button, and call controls
 * that change with the phase. Each button only forwards to a controller method (openDoor, reject,
 * answer, toggleMicrophone or hangup). `RoundCallButton` gives the circular call buttons one
 * shared size and shape.
 */
package ru.telrerex.app.features.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.DoorFront
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.telrerex.app.features.home.VideoPlayer
import ru.telrerex.app.features.home.WhepClient
import ru.telrerex.app.ui.theme.TelreRexDimens

@Composable
fun CallScreen(
    controller: TelephonyController,
    accessToken: String?,
    whepClient: WhepClient
) {
    // The state is read once here, and every branch below uses this same value.
    val state = controller.state
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF10151D))
    ) {
        // The video is composed only while a stream URL exists. A null access token is passed to
        // the player as an empty string.
        state.streamUrl?.let {
            VideoPlayer(
                url = it,
                accessToken = accessToken.orEmpty(),
                whepClient = whepClient
            )
        }
        // The scrim lies above the video. Its alpha is 0.18 with no stream and 0.35 with one, so
        // the white text is dimmed against a darker backdrop when video plays.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(if (state.streamUrl == null) .18f else .35f)))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = TelreRexDimens.screenPadding, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                when(state.phase){
                    CallPhase.INCOMING -> "Входящий вызов"
                    CallPhase.PREPARING -> "Входящий вызов"
                    CallPhase.CONNECTING -> "Соединение"
                    CallPhase.ACTIVE -> "Разговор"
                    CallPhase.IDLE -> ""
                },
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(18.dp))
            Surface(shape = RoundedCornerShape(24.dp), color = Color.Black.copy(.5f)) {
                Column(
                    modifier = Modifier.padding(horizontal = TelreRexDimens.screenPadding, vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Copied into a local val so that the null check on the next lines can
                    // smart-cast it.
                    val call = state.call
                    // With no call, a generic intercom label replaces the house name, and the
                    // entrance/apartment line is left out.
                    Text(call?.house ?: "Домофон", color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    if (call != null) Text("Подъезд ${call.entrance} · квартира ${call.apartmentNumber}", color = Color.White.copy(.8f), style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
                }
            }
            // The weighted spacer takes all free height, which pushes the error, the door button
            // and the call controls to the bottom of the screen.
            Spacer(Modifier.weight(1f))
            state.error?.let { Text(it, color = Color(0xFFFFB4AB), style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, modifier = Modifier.padding(bottom = 18.dp)) }
            // The door button needs both a call and a non-IDLE phase, so it can appear during
            // PREPARING, INCOMING, CONNECTING or ACTIVE.
            if (state.call != null && state.phase != CallPhase.IDLE) {
                // While `isOpeningDoor` is true, the button is disabled and shows a spinner in
                // place of its content. After that, the label follows `doorOpened`.
                Button(
                    onClick = controller::openDoor,
                    enabled = !state.isOpeningDoor,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(18.dp)
                ) {
                    if (state.isOpeningDoor) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    else {
                        Icon(Icons.Rounded.DoorFront, null)
                        Text(if (state.doorOpened) "Дверь открыта" else "Открыть дверь", Modifier.padding(start = 10.dp), fontWeight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
            // During PREPARING a progress indicator replaces the call buttons, so the user can
            // neither answer nor hang up in that phase.
            if (state.phase == CallPhase.PREPARING) {
                CircularProgressIndicator(modifier = Modifier.size(42.dp), color = Color.White, strokeWidth = 3.dp)
                Text("Подключение к домофону…", color = Color.White.copy(.8f), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(top = 14.dp, bottom = 8.dp))
            } else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // INCOMING shows reject on the left and answer on the right. Every other phase
                // reaching this branch, IDLE included, gets the microphone toggle and hangup.
                if (state.phase == CallPhase.INCOMING) {
                    RoundCallButton(Color(0xFFD32F2F), { Icon(Icons.Rounded.CallEnd, null) }, controller::reject)
                    RoundCallButton(Color(0xFF2E7D32), { Icon(Icons.Rounded.Call, null) }, controller::answer)
                } else {
                    // The content description names the action a tap will perform, so it reads
                    // "turn on" while muted and "turn off" otherwise.
                    RoundCallButton(
                        color = Color.White.copy(.2f),
                        icon = {
                            Icon(
                                if (state.isMicrophoneMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                                if (state.isMicrophoneMuted) "Включить микрофон" else "Выключить микрофон",
                                tint = Color.White
                            )
                        },
                        onClick = controller::toggleMicrophone
                    )
                    RoundCallButton(Color(0xFFD32F2F), { Icon(Icons.Rounded.CallEnd, null) }, controller::hangup)
                }
            }
        }
    }
}

/**
 * This is a fixed 72dp circle. The 22dp padding on each side leaves 28dp for the icon, and only
 * the container colour overrides the button defaults.
 */
@Composable
private fun RoundCallButton(color: Color, icon: @Composable () -> Unit, onClick: () -> Unit) =
    Button(onClick = onClick, modifier = Modifier.size(72.dp), shape = CircleShape, contentPadding = PaddingValues(22.dp), colors = ButtonDefaults.buttonColors(containerColor = color)) { icon() }
