package ru.telrerex.app.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.telrerex.app.features.home.VideoPlayer

class LiveViewTest : VideoFixture() {
    @Test
    fun cameraLiveViewNegotiatesPlaysAndDeletesItsSession() {
        val url = server.baseUrl + "cameras/${camera.id}/whep"
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) VideoPlayer(url, tokens.accessToken!!, whep) }
        waitFor { video.sessions.size == 1 }
        val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        waitFor { compose.onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
        assertEquals("whep", video.sessions.values.single().stream)
        shown = false
        waitFor { video.sessions.isEmpty() }
    }
}
