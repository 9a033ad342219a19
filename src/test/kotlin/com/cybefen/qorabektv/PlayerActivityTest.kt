/*
 * Drives PlayerActivity under Robolectric against a local HTTP server that returns the same
 * 25-second silent WAV for any path. The tests cover loading, playback controls, seeking,
 * resizing, picture-in-picture, downloads, auto-hiding controls and release on stop. Each test
 * opens an activity through `open`, which stores it in `activity`; `player`, `view` and `text`
 * then read from that instance. The main looper runs on a paused clock, so tests move time forward
 * with `idle` or `idleUntil`. The `gate` latch lets a test hold back the server response to keep
 * the player loading.
 */
package com.cybefen.qorabektv

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * The ClockedAudioTrack shadow ties the playback position to the looper clock, so a 25 s file
 * keeps playing as the clock advances.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class PlayerActivityTest {

    /** Held shut, the server keeps the player loading. */
    private var gate = CountDownLatch(0)

    /** 25 s of silent 8 kHz mono 16-bit PCM WAV at any path, served over HTTP on this machine. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The data size in bytes is 25 s times 8000 samples per second times 2 bytes per sample,
        // which gives 400 000.
        val data = 25 * 16_000
        // The buffer holds a 44-byte header followed by all-zero sample data. The RIFF size field
        // is 36 + data, the file length minus its first 8 bytes.
        val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
        // The context at "/" matches every path. Each request first waits on whichever latch
        // `gate` holds when it arrives, and the default count of 0 lets it through at once.
        createContext("/") { exchange ->
            gate.await()
            exchange.sendResponseHeaders(200, wav.size.toLong())
            exchange.responseBody.use { it.write(wav) }
        }
        // Port 0 in the address lets the system choose a free port, which `base` reads back from
        // `server.address`.
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/films"

    /** Frames follow the paused clock, so a looping logo pulse costs one frame per 16 ms idled. */
    @Before fun asyncFrames() = ShadowChoreographer.setPostFrameCallbackDelay(16)

    /**
     * The player is released first, and only when a test opened an activity. The gate is then
     * opened so that any handler thread blocked in `await` can finish before the server stops.
     */
    @After fun releasePlayerAndStopServer() {
        if (::activity.isInitialized) activity.findViewById<PlayerView>(R.id.playerView).player?.release()
        gate.countDown()
        server.stop(0)
    }

    private lateinit var activity: PlayerActivity
    /**
     * This throws once the activity has released its player and cleared the view's player.
     */
    private val player get() = activity.findViewById<PlayerView>(R.id.playerView).player!!
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    /**
     * Each call builds and sets up a new activity and replaces `activity`, so later lookups go to
     * the newest one. It returns the controller so that tests can drive lifecycle steps.
     */
    private fun open(url: String?) =
        Robolectric.buildActivity(PlayerActivity::class.java, Intent().putExtra("VIDEO_URL", url)).setup()
            .also { activity = it.get() }

    /** Opens the media and waits until it plays. */
    private fun openPlaying() = open("$base/25.wav").also { idleUntil { player.isPlaying } }

    /** Advances the main looper in bounded steps until [done]; the logo pulse may loop forever. */
    private fun idleUntil(done: () -> Boolean) {
        // Each round sleeps 2 ms of real time, giving the loader and server threads room to run,
        // then advances the clock 10 ms. This allows at most about 20 s of looper time before
        // failing.
        repeat(2000) {
            if (done()) return
            Thread.sleep(2)
            idle(10)
        }
        fail("condition not reached")
    }

    /**
     * This advances the paused main-looper clock by `ms` and runs every task that falls due within
     * it.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Presses [code] through the window, as the host does; true when the press was handled. */
    private fun key(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        .also { activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }

    /**
     * Sends two taps 100 ms apart at `x` as a fraction of the root's width, at a y of 5 px.
     */
    private fun doubleTap(x: Float) {
        idle(20) // a frame, so that the root is laid out
        val root = view<View>(R.id.rootPlayer)
        val t = SystemClock.uptimeMillis()
        for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 10L to MotionEvent.ACTION_UP,
                100L to MotionEvent.ACTION_DOWN, 110L to MotionEvent.ACTION_UP)) {
            // Both events of the second tap share the down time t + 100, which marks them as a
            // gesture separate from the first tap.
            val down = if (at < 100) t else t + 100
            root.dispatchTouchEvent(MotionEvent.obtain(down, t + at, action, x * root.width, 5f, 0))
        }
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * The gate is shut before opening, so the server blocks and the player stays loading while the
     * logo is checked.
     */
    @Test fun opensTheUrlWithTheLogoPulsingUntilItPlays() {
        gate = CountDownLatch(1)
        open("$base/25.wav")
        val playerView = view<PlayerView>(R.id.playerView)
        val logo = view<View>(R.id.imgLogo)
        assertEquals("$base/25.wav", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertFalse(playerView.useController)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.resizeMode)
        assertEquals(1f, player.volume)
        assertEquals(View.VISIBLE, logo.visibility)
        // A scale above 1 shows that the logo pulse is running during loading.
        idleUntil { logo.scaleX > 1f }
        gate.countDown()
        idleUntil { player.isPlaying }
        // The duration must match the 25 s of served audio, to within 1 ms.
        assertEquals(25_000.0, player.duration.toDouble(), 1.0)
        assertEquals(View.GONE, logo.visibility)
    }

    /**
     * With a null `VIDEO_URL` the activity toasts this exact text and finishes during setup.
     */
    @Test fun missingUrlToastsAndFinishes() {
        open(null)
        assertEquals("Video topilmadi", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    /**
     * The button, DPAD_CENTER and ENTER each toggle play and pause, and the logo shows only while
     * paused.
     */
    @Test fun playPauseByButtonAndKeys() {
        openPlaying()
        val logo = view<View>(R.id.imgLogo)
        view<View>(R.id.btnPlayPause).performClick()
        idleUntil { !player.isPlaying }
        assertEquals(View.VISIBLE, logo.visibility)
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER))
        idleUntil { player.isPlaying }
        assertEquals(View.GONE, logo.visibility)
        assertTrue(key(KeyEvent.KEYCODE_ENTER))
        idleUntil { !player.isPlaying }
    }

    /**
     * Playback is paused first so that the position stays fixed between seeks.
     */
    @Test fun skipsTenSecondsClampedToTheMedia() {
        openPlaying()
        val end = player.duration
        view<View>(R.id.btnPlayPause).performClick()
        // At 0, a 10 s back skip clamps to 0 instead of going negative.
        view<View>(R.id.btnBack10).performClick()
        assertEquals(0L, player.currentPosition)
        view<View>(R.id.btnForward10).performClick()
        assertEquals(10_000L, player.currentPosition)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(20_000L, player.currentPosition)
        // From 20 000 a 10 s skip would pass the 25 000 ms end, so the position clamps to the
        // duration.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        val atEnd = player.currentPosition
        assertEquals(end.toDouble(), atEnd.toDouble(), 1.0)
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(atEnd - 10_000, player.currentPosition)
        // A double tap at the left quarter seeks back 10 s, and one at the right quarter seeks
        // forward 10 s.
        doubleTap(0.25f)
        assertEquals(atEnd - 20_000, player.currentPosition)
        doubleTap(0.75f)
        assertEquals(atEnd - 10_000, player.currentPosition)
    }

    /**
     * The mode starts at FILL, so three clicks step through ZOOM, FIT and back to FILL.
     */
    @Test fun resizeCyclesFillZoomFit() {
        openPlaying()
        val playerView = view<PlayerView>(R.id.playerView)
        for (mode in listOf(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIT,
                AspectRatioFrameLayout.RESIZE_MODE_FILL)) {
            view<View>(R.id.btnResize).performClick()
            assertEquals(mode, playerView.resizeMode)
        }
    }

    /**
     * The picture-in-picture feature is off by default, so the button is hidden. A second activity
     * opened after the feature is enabled shows it.
     */
    @Test fun pipButtonFollowsTheDeviceFeature() {
        openPlaying()
        assertEquals(View.GONE, view<View>(R.id.btnPip).visibility)
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        openPlaying()
        assertEquals(View.VISIBLE, view<View>(R.id.btnPip).visibility)
        view<View>(R.id.btnPip).performClick()
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test fun downloadsIntoCybefenTvUnlessM3u8() {
        openPlaying()
        view<View>(R.id.btnDownload).performClick()
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse("$base/25.wav"), request.uri)
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "CybefenTV/25.wav").path, request.destination.path)
        assertEquals("Yuklanmoqda...", ShadowToast.getTextOfLatestToast())

        // For an m3u8 URL the button is hidden, and a click only toasts, so the request count
        // stays at 1.
        open("$base/list.m3u8")
        assertEquals(View.GONE, view<View>(R.id.btnDownload).visibility)
        view<View>(R.id.btnDownload).performClick()
        assertEquals("M3U8 yuklanmaydi", ShadowToast.getTextOfLatestToast())
        assertEquals(1, manager.requestCount)
    }

    @Test fun progressFollowsThePlayerAndTheSeekBarSeeks() {
        openPlaying()
        view<View>(R.id.btnPlayPause).performClick()
        view<View>(R.id.btnForward10).performClick()
        idleUntil { text(R.id.txtCurrentTime) == "00:10" }
        assertEquals("00:25", text(R.id.txtDuration))
        val seekBar = view<SeekBar>(R.id.seekBar)
        player.seekTo(6_250)
        // A position of 6250 ms is 25% of 25 000, so the bar reads 25 and the time label shows
        // 00:06.
        idleUntil { seekBar.progress == 25 }
        assertEquals("00:06", text(R.id.txtCurrentTime))

        // A touch at 60% of the track width, inside the padding, gives a progress near 60. The
        // player then seeks to that share of 25 000, for example 60 gives 15 000 ms.
        val x = seekBar.paddingLeft + (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight) * 0.6f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, seekBar.height / 2f, 0))
        }
        assertTrue(seekBar.progress in 55..65)
        assertEquals(25_000L * seekBar.progress / 100, player.currentPosition)
    }

    /**
     * The controls hide 3 s after the last touch. The resize click at 2000 ms restarts the timer,
     * so at 4000 ms they still show and at 5100 ms they are hidden.
     */
    @Test fun controlsHideThreeSecondsAfterTheLastTouch() {
        openPlaying()
        val center = view<View>(R.id.centerControls)
        val bar = view<View>(R.id.controlBar)
        idle(3100)
        assertEquals(View.GONE, center.visibility)
        assertEquals(View.GONE, bar.visibility)
        view<View>(R.id.rootPlayer).performClick()
        assertEquals(View.VISIBLE, center.visibility)
        idle(2000)
        view<View>(R.id.btnResize).performClick()
        idle(2000)
        assertEquals(View.VISIBLE, bar.visibility)
        idle(1100)
        assertEquals(View.GONE, center.visibility)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test fun returningAfterStopPlaysOnWhereItStood() {
        val controller = openPlaying()
        view<View>(R.id.btnPlayPause).performClick()
        view<View>(R.id.btnForward10).performClick()
        // Pausing, stopping, restarting and resuming the activity must resume playback near the 10
        // s mark where it was paused.
        controller.pause().stop().restart().resume()
        idleUntil { player.isPlaying }
        view<View>(R.id.btnPlayPause).performClick()
        val at = player.currentPosition
        // The range allows for the time played between resuming and the pause click.
        assertTrue(at in 10_000..11_000)
        view<View>(R.id.btnForward10).performClick()
        assertEquals(at + 10_000, player.currentPosition)
        idleUntil { text(R.id.txtCurrentTime) == "00:20" }
    }

    /**
     * Back is reported as handled and finishes the activity. Stopping it then clears the view's
     * player and leaves the old player idle.
     */
    @Test fun backFinishesAndStopReleasesThePlayer() {
        val controller = open("$base/25.wav")
        val released = player
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        controller.pause().stop()
        assertNull(view<PlayerView>(R.id.playerView).player)
        assertEquals(Player.STATE_IDLE, released.playbackState)
    }
}
