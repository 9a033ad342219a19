package com.cybefen.qorabektv

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Test stand-in for the device's audio output. Robolectric's ShadowAudioTrack reports every written
 * frame as played at once, so playback would end at once; here the playback head follows the
 * (paused) clock while the track plays, up to the frames written.
 */
@Implements(AudioTrack::class)
class ClockedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var startedAt = -1L

    @Implementation protected fun native_start() { startedAt = SystemClock.uptimeMillis() }

    @Implementation protected fun native_pause() {
        if (startedAt >= 0) playedMs += SystemClock.uptimeMillis() - startedAt
        startedAt = -1
    }

    @Implementation protected fun native_stop() = native_pause()

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val ms = playedMs + if (startedAt >= 0) SystemClock.uptimeMillis() - startedAt else 0
        return minOf(super.getPlaybackHeadPosition().toLong(), ms * track.sampleRate / 1000).toInt()
    }
}
