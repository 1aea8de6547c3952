package ru.telrerex.app.features.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each lambda is built once when the object loads, so callers always receive the same instance.
 */
internal object ComposableSingletonsCallScreenKt {
  /**
   * The content description is what screen readers announce for the icon.
   */
  @JvmField
  val `lambda-1299415116`: @Composable () -> Unit = { ->
    Icon(imageVector = Icons.Rounded.CallEnd, contentDescription = "Отклонить",
        tint = Color.White)
  }

  @JvmField
  val `lambda-1607049955`: @Composable () -> Unit = { ->
    Icon(imageVector = Icons.Rounded.Call, contentDescription = "Ответить", tint = Color.White)
  }

  @JvmField
  val lambda_264034868: @Composable () -> Unit = { ->
    Icon(imageVector = Icons.Rounded.CallEnd, contentDescription = "Завершить", tint = Color.White)
  }
}
