/*
 * Plays a recorded MPEG-TS stream over authenticated HTTP in a Compose screen, using a Media3
 * ExoPlayer inside a PlayerView. A new player is built whenever the URL, token or restart key
 * changes, and a disposable effect releases the previous one. A launched effect applies the
 * playing flag and speed, then polls the position. Callbacks report the end of playback, errors
 * and progress.
 */
package ru.telrerex.app.features.home

import android.util.Log
import android.view.LayoutInflater
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.telrerex.app.R

val RecordedPlaybackFormat: String = "mpegts"

@OptIn(UnstableApi::class)
@Composable
fun RecordedVideoPlayer(
    url: String,
    accessToken: String,
    playing: Boolean,
    restartKey: Int,
    speed: Float,
    onProgress: (Long) -> Unit,
    onEnded: () -> Unit,
    onError: (String?) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Wrapping the callbacks lets the listener and polling loop call the latest lambdas without
    // rebuilding the player.
    val currentOnProgress = rememberUpdatedState(onProgress)
    val currentOnEnded = rememberUpdatedState(onEnded)
    val currentOnError = rememberUpdatedState(onError)
    // Changing restartKey alone forces a fresh player from position zero, even with the same URL
    // and token.
    val player = remember(url, accessToken, restartKey) {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(PlaybackConnectTimeoutMillis)
            .setReadTimeoutMs(PlaybackReadTimeoutMillis)
            .setDefaultRequestProperties(mapOf("Authorization" to "Bearer $accessToken"))
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context).setDataSourceFactory(httpFactory),
            )
            .build()
            .apply {
                // Passing true lets the player handle audio focus itself.
                setAudioAttributes(AudioAttributes.DEFAULT, true)
                setMediaItem(
                    MediaItem.Builder()
                        .setUri(url)
                        .setMimeType(MimeTypes.VIDEO_MP2T)
                        .build(),
                )
                prepare()
                setPlayWhenReady(playing)
            }
    }

    // Keyed on player, so onDispose runs when a replacement player is remembered or the composable
    // leaves. Listener removal and release happen there.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) currentOnEnded.value()
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e(PlaybackLogTag, "Recorded video playback failed", error)
                // Passes Media3's symbolic error code name to the caller, not the message.
                currentOnError.value(error.errorCodeName)
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // Restarts on every play/pause or speed change. It reapplies both settings, then reports the
    // position every 250 ms, about four times a second. A negative position is clamped to 0.
    LaunchedEffect(player, playing, speed) {
        player.setPlaybackParameters(PlaybackParameters(speed))
        player.setPlayWhenReady(playing)
        while (isActive) {
            currentOnProgress.value(player.currentPosition.coerceAtLeast(0))
            delay(ProgressUpdateMillis)
        }
    }

    // The factory runs only once per view. The update block re-attaches the view whenever a new
    // player instance is remembered.
    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            (LayoutInflater.from(viewContext)
                .inflate(R.layout.recorded_video, null) as PlayerView).apply {
                // Built-in controls are hidden, so playback is driven only by the playing and
                // speed parameters.
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                this.player = player
            }
        },
        update = { view -> view.player = player },
    )
}

private const val PlaybackConnectTimeoutMillis = 15_000
private const val PlaybackReadTimeoutMillis = 60_000
private const val ProgressUpdateMillis = 250L
private const val PlaybackLogTag = "RecordedVideoPlayer"
