/*
 * Compares each inbound video stats sample with the one before to decide whether the video should
 * be restarted. It counts consecutive samples of high per-frame jitter-buffer delay and
 * consecutive samples where packets arrive but no frames are decoded. Samples must be passed in
 * time order, since the state carries over between calls.
 */
package ru.telrerex.app.features.home

internal class VideoLatencyGuard(
    private val maxRecentJitterSeconds: Double = 0.5,
    private val laggedSamplesBeforeRestart: Int = 2,
    private val stalledSamplesBeforeRestart: Int = 2,
) {
    private var previous: InboundVideoStats? = null
    private var laggedSamples = 0
    private var stalledSamples = 0

    fun shouldRestart(current: InboundVideoStats): Boolean {
        val old = previous
        previous = current
        // The first sample only sets the baseline and never triggers a restart.
        if (old == null) return false

        val emittedDelta = current.jitterBufferEmittedCount - old.jitterBufferEmittedCount
        val delaySecondsDelta = current.jitterBufferDelaySeconds - old.jitterBufferDelaySeconds
        // Example: a delay rise of 1.2 s over 2 emitted frames gives 0.6 s, above the 0.5 default.
        // No new frames or a falling delay count as 0.
        val recentJitterSeconds = if (emittedDelta > 0L && delaySecondsDelta >= 0.0) {
            delaySecondsDelta / emittedDelta
        } else {
            0.0
        }
        laggedSamples = if (recentJitterSeconds > maxRecentJitterSeconds) laggedSamples + 1 else 0

        val frameDelta = current.framesDecoded - old.framesDecoded
        val packetDelta = current.packetsReceived - old.packetsReceived
        // A stall means the packet count grew while the decoded frame count did not.
        stalledSamples = if (frameDelta <= 0L && packetDelta > 0L) stalledSamples + 1 else 0

        // With the defaults, two bad samples in a row return true. The counters are not reset
        // here.
        return laggedSamples >= laggedSamplesBeforeRestart || stalledSamples >= stalledSamplesBeforeRestart
    }
}
