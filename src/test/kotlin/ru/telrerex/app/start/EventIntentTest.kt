/*
 * Checks that launching MainActivity with an event_id extra for the first home event shows Home
 * with that event open. The test polls the screen until the "Смотреть видео" label appears, then
 * asserts that both that label and the event's title are present. The two texts overloads work
 * together: the first walks Android views down to each Compose root, and the second reads every
 * unmerged semantics node below that root.
 */
package ru.telrerex.app.start

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.telrerex.app.MainActivity
import standin.StartApp.Companion.runFor

/**
 * Without a compose test rule, so the app's coroutines resume on the main thread as on a device
 * (navigation from the event's load requires it).
 */
class EventIntentTest : LaunchedAppTest() {
    @Test
    fun eventIntentOpensThatEventOnHome() {
        val event = state.home.events.first()
        val scenario = launch(
            signedIn = true,
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("event_id", event.id),
        )
        var texts = emptyList<String>()
        // Polls up to 100 rounds, each adding 100 ms of run time, so about 10 s in all.
        // return@repeat only ends the current round, so once the label is found the remaining
        // rounds just re-read the texts without running the clock.
        repeat(100) {
            scenario.onActivity { texts = texts(it.window.decorView) }
            if ("Смотреть видео" in texts) return@repeat
            runFor(100)
        }
        // The failure message carries every collected text, so a failed run shows what the screen
        // actually held.
        assertTrue(texts.toString(), event.title in texts && "Смотреть видео" in texts)
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads the node's Text property, an empty list when it is absent, then recurses depth-first,
     * so a parent's texts come before its children's.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
