/*
 * Holds three composable lambdas, each drawing a white rounded Material icon with a Russian
 * content description, for the call screen's reject, answer and hang-up buttons.
 */
package ru.telrerex.app.features.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsCallScreen {
  /**
   * Reject and hang-up both draw the CallEnd icon and differ only in the content description that
   * accessibility services announce.
   */
  @JvmField
  val rejectIcon: @Composable () -> Unit = { ->
    Icon(imageVector = Icons.Rounded.CallEnd, contentDescription = "Отклонить",
        tint = Color.White)
  }

  @JvmField
  val answerIcon: @Composable () -> Unit = { ->
    Icon(imageVector = Icons.Rounded.Call, contentDescription = "Ответить", tint = Color.White)
  }

  @JvmField
  val hangupIcon: @Composable () -> Unit = { ->
    Icon(imageVector = Icons.Rounded.CallEnd, contentDescription = "Завершить", tint = Color.White)
  }
}
