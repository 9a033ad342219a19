/*
 * Plays one video URL from the launching intent in a landscape activity that keeps the screen on,
 * using ExoPlayer with its own overlay controls in place of the built-in controller. onCreate
 * binds the views, builds the player, and then wires buttons, touch gestures, D-pad keys and a 500
 * ms progress loop. Every interaction goes through showControls, which restarts a single delayed
 * hide. A pulsing logo follows buffering and paused states through player callbacks and animation
 * end actions. onStop releases the player and onRestart rebuilds it at the saved position, so
 * every control handler must be wired again to the new instance.
 */
package com.cybefen.qorabektv

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * The opt-in covers the whole class, so any method below may use Media3 members marked unstable.
 */
@UnstableApi
class PlayerActivity : AppCompatActivity() {

    /* ================= ASOSIY SOZLAMALAR ================= */

    private val AUTO_PLAY = true
    private val DEFAULT_VOLUME = 1f
    /**
     * Shared by the skip buttons, double-tap and D-pad handlers, which each clamp the target
     * position.
     */
    private val SKIP_MS = 10_000L

    /**
     * initPlayer applies this again on every build, so after a stop and restart the resize cycle
     * starts from FILL again.
     */
    private val DEFAULT_RESIZE = AspectRatioFrameLayout.RESIZE_MODE_FILL

    private val ENABLE_PIP = true          // 🔥 PiP yoqilgan
    private val ENABLE_DOWNLOAD = true    // yuklash yoqilgan
    /**
     * The delay counts from the latest showControls call, because each call removes the pending
     * hide before posting a new one.
     */
    private val HIDE_DELAY = 3000L          // 3 sekunddan keyin button yo'qoladi

    /* ===================================================== */

    private lateinit var rootPlayer: FrameLayout
    private lateinit var playerView: PlayerView
    private lateinit var centerControls: View
    private lateinit var controlBar: LinearLayout

    private lateinit var seekBar: SeekBar
    private lateinit var imgLogo: ImageView
    private lateinit var txtCurrentTime: TextView
    private lateinit var txtDuration: TextView

    private lateinit var btnBack10: ImageButton
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnForward10: ImageButton
    private lateinit var btnResize: ImageButton
    private lateinit var btnPip: ImageButton
    private lateinit var btnDownload: ImageButton

    /**
     * Null before initPlayer and after onStop; the click handlers hold the instance that was
     * current when initControls ran.
     */
    private var player: ExoPlayer? = null
    private var videoUrl: String? = null
    /**
     * Written in onStop just before release and read by onRestart to seek the rebuilt player.
     */
    private var resumePosition = 0L

    private var currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL

    /**
     * Two handlers let onStop clear every uiHandler message at once without touching hideRunnable,
     * which it removes separately from hideHandler.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideHandler = Handler(Looper.getMainLooper())
    /**
     * Guards against a second pulse chain starting and is the flag each pulse step checks before
     * continuing.
     */
    private var isLogoAnimating = false

    /**
     * A single instance is kept so that removeCallbacks in showControls and onStop can match the
     * pending hide.
     */
    private val hideRunnable = Runnable {
        centerControls.visibility = View.GONE
        controlBar.visibility = View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)

        bindViews()

        // Focus starts on the root container and not on one of the overlay buttons.
        rootPlayer.isFocusable = true
        rootPlayer.isFocusableInTouchMode = true
        rootPlayer.requestFocus()

        videoUrl = intent.getStringExtra("VIDEO_URL")

        if (videoUrl.isNullOrEmpty()) {
            Toast.makeText(this, "Video topilmadi", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The check ignores case, so ".M3U8" also hides the download button; startDownload checks
        // again in case it is reached another way.
        if (videoUrl!!.contains(".m3u8", true)) {
            btnDownload.visibility = View.GONE
        }

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            btnPip.visibility = View.GONE
        }

        // Order matters: initControls returns early unless initPlayer has already set player.
        startLogoLoading()
        initPlayer(videoUrl!!)
        initControls()
        initGestures()
        startSeekUpdater()
        showControls()

        // This fires along with the gesture detector's single tap because the touch listener
        // returns false; calling showControls twice is harmless.
        rootPlayer.setOnClickListener {
            showControls()
        }
    }

    @SuppressLint("WrongViewCast")
    private fun bindViews() {
        rootPlayer = findViewById(R.id.rootPlayer)
        playerView = findViewById(R.id.playerView)
        centerControls = findViewById(R.id.centerControls)
        controlBar = findViewById(R.id.controlBar)
        seekBar = findViewById(R.id.seekBar)
        imgLogo = findViewById(R.id.imgLogo)
        txtCurrentTime = findViewById(R.id.txtCurrentTime)
        txtDuration = findViewById(R.id.txtDuration)
        btnBack10 = findViewById(R.id.btnBack10)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        btnForward10 = findViewById(R.id.btnForward10)
        btnResize = findViewById(R.id.btnResize)
        btnPip = findViewById(R.id.btnPip)
        btnDownload = findViewById(R.id.btnDownload)

        // The logo starts hidden and is raised above the player view, so the pulse shows over the
        // video.
        imgLogo.setImageResource(R.mipmap.logo)
        imgLogo.visibility = View.GONE
        imgLogo.bringToFront()
    }

    private fun initPlayer(url: String) {
        currentResizeMode = DEFAULT_RESIZE
        val p = ExoPlayer.Builder(this).build()
        playerView.player = p
        // The built-in controller is turned off so it cannot compete with the custom overlay for
        // taps.
        playerView.useController = false
        playerView.resizeMode = currentResizeMode

        p.volume = DEFAULT_VOLUME
        val mediaItem = MediaItem.fromUri(url.toUri())
        p.setMediaItem(mediaItem)
        p.prepare()

        if (AUTO_PLAY) p.play()

        player = p
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // Logo rule: show it while buffering, and hide it once ready and playing or
                    // when ended or idle. If the player is ready but paused, the logo stays up.
                    Player.STATE_BUFFERING -> startLogoLoading()
                    Player.STATE_READY -> {
                        if (player?.isPlaying == true) stopLogoLoading()
                    }
                    Player.STATE_ENDED, Player.STATE_IDLE -> stopLogoLoading()
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                val current = player ?: return
                // A pause while ready, such as from the play/pause button, brings the pulsing logo
                // back.
                if (current.playbackState == Player.STATE_READY && !isPlaying) startLogoLoading()
                if (isPlaying) stopLogoLoading()
            }
        })
    }

    private fun initControls() {
        // Each listener captures this instance, so onRestart must call this again after building a
        // new player; the new listeners replace the old ones.
        val p = player ?: return

        btnBack10.setOnClickListener {
            // Clamped at zero: at 4_000 ms a back skip seeks to 0, not to -6_000.
            p.seekTo((p.currentPosition - SKIP_MS).coerceAtLeast(0))
            showControls()
        }

        btnForward10.setOnClickListener {
            p.seekTo((p.currentPosition + SKIP_MS).coerceAtMost(p.duration))
            showControls()
        }

        btnPlayPause.setOnClickListener {
            if (p.isPlaying) p.pause() else p.play()
            showControls()
        }

        btnResize.setOnClickListener {
            // The cycle runs FIT to FILL to ZOOM and back to FIT; starting at the default FILL,
            // taps give ZOOM, FIT, FILL.
            currentResizeMode = when (currentResizeMode) {
                AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            playerView.resizeMode = currentResizeMode
            showControls()
        }

        // PictureInPictureParams requires API 26, so on older versions the button gets no
        // listener.
        if (ENABLE_PIP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btnPip.setOnClickListener {
                // The 16:9 ratio is fixed and does not follow the video's own aspect.
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build()
                enterPictureInPictureMode(params)
                showControls()
            }
        }

        btnDownload.setOnClickListener {
            videoUrl?.let { startDownload(it) }
            showControls()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initGestures() {
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                showControls()
                return true
            }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                val p = player ?: return true
                // The screen is split at half width: on a 1920 px wide view a double tap at x =
                // 900 skips back and one at x = 1000 skips forward.
                if (e.x < rootPlayer.width / 2) {
                    p.seekTo((p.currentPosition - SKIP_MS).coerceAtLeast(0))
                } else {
                    p.seekTo((p.currentPosition + SKIP_MS).coerceAtMost(p.duration))
                }
                showControls()
                return true
            }
        })
        // Returning false passes the events on, so the root's click listener still runs after the
        // detector has seen them.
        rootPlayer.setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            false
        }
    }

    private fun startSeekUpdater() {
        uiHandler.post(object : Runnable {
            override fun run() {
                // The positive-duration check skips the division while the length is still
                // unknown, which Media3 reports with a negative sentinel.
                player?.let { p ->
                    if (p.duration > 0) {
                        txtCurrentTime.text = formatTime(p.currentPosition)
                        txtDuration.text = formatTime(p.duration)
                        // The bar holds a percentage: 30_000 of 120_000 ms gives progress 25.
                        seekBar.progress = (p.currentPosition * 100 / p.duration).toInt()
                    }
                }
                // The loop posts itself again every 500 ms until onStop clears all uiHandler
                // messages.
                uiHandler.postDelayed(this, 500)
            }
        })

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && player != null && player!!.duration > 0) {
                    // This is the inverse of the updater's percentage: progress 25 of 120_000 ms
                    // seeks to 30_000. fromUser stops the updater's own progress writes from
                    // seeking, and an unknown duration leaves the position as it is.
                    player!!.seekTo(player!!.duration * progress / 100)
                }
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
    }

    private fun showControls() {
        centerControls.visibility = View.VISIBLE
        controlBar.visibility = View.VISIBLE
        // Removing before posting keeps at most one hide pending.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, HIDE_DELAY)
    }

    /* ================= LOGO LOADING ================= */

    private fun startLogoLoading() {
        if (isLogoAnimating) return
        isLogoAnimating = true
        imgLogo.visibility = View.VISIBLE
        imgLogo.bringToFront()
        pulseUp()
    }

    private fun pulseUp() {
        if (!isLogoAnimating) return
        // Each half pulse scales between 1 and 1.8 over 450 ms, so a full pulse takes 900 ms.
        imgLogo.animate().scaleX(1.8f).scaleY(1.8f).setDuration(450).withEndAction { pulseDown() }.start()
    }

    private fun pulseDown() {
        if (!isLogoAnimating) return
        imgLogo.animate().scaleX(1f).scaleY(1f).setDuration(450).withEndAction {
            // This loops while buffering or paused. With player null, both tests fail, so the
            // chain stops.
            if (player?.playbackState == Player.STATE_BUFFERING || player?.isPlaying == false) {
                pulseUp()
            } else {
                stopLogoLoading()
            }
        }.start()
    }

    private fun stopLogoLoading() {
        // The flag is cleared before cancel, so any end action that still runs returns early and
        // does not start a new pulse.
        isLogoAnimating = false
        imgLogo.animate().cancel()
        imgLogo.visibility = View.GONE
    }

    /* ================= DOWNLOAD ================= */

    private fun startDownload(url: String) {
        if (url.contains(".m3u8", true)) {
            Toast.makeText(this, "M3U8 yuklanmaydi", Toast.LENGTH_SHORT).show()
            return
        }
        // URLs without a path segment are saved as video.mp4.
        val fileName = url.toUri().lastPathSegment ?: "video.mp4"
        val request = DownloadManager.Request(url.toUri())
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "CybefenTV/$fileName")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        Toast.makeText(this, "Yuklanmoqda...", Toast.LENGTH_SHORT).show()
    }

    private fun formatTime(ms: Long): String {
        // Example: 3_725_000 ms is 3725 s, giving 01:02:05. 65_000 ms has no hours and gives
        // 01:05.
        val s = ms / 1000
        val sec = (s % 60).toInt()
        val min = (s / 60 % 60).toInt()
        val hr = (s / 3600).toInt()
        return if (hr > 0) String.format("%02d:%02d:%02d", hr, min, sec)
        else String.format("%02d:%02d", min, sec)
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Without a player, every key falls through to the default handling.
        val p = player ?: return super.onKeyDown(keyCode, event)
        when (keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                p.seekTo((p.currentPosition - SKIP_MS).coerceAtLeast(0))
                showControls()
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                p.seekTo((p.currentPosition + SKIP_MS).coerceAtMost(p.duration))
                showControls()
                return true
            }
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER -> {
                if (p.isPlaying) p.pause() else p.play()
                showControls()
                return true
            }
            android.view.KeyEvent.KEYCODE_BACK -> {
                // Back closes the activity directly, so it does not go through the default back
                // handling.
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The view is detached before the player is released. Clearing all uiHandler messages also
     * ends the seek updater loop. onRestart builds them again at the position kept here.
     */
    override fun onStop() {
        super.onStop()
        // The position is saved before release, since the released player is dropped just after.
        resumePosition = player?.currentPosition ?: 0L
        hideHandler.removeCallbacks(hideRunnable)
        uiHandler.removeCallbacksAndMessages(null)
        stopLogoLoading()
        playerView.player = null
        player?.release()
        player = null
    }

    override fun onRestart() {
        super.onRestart()
        val url = videoUrl ?: return
        startLogoLoading()
        initPlayer(url)
        // The seek runs after initPlayer has already called play, so playback resumes from the
        // saved position.
        player?.seekTo(resumePosition)
        // This must follow initPlayer so that the handlers capture the new player and not the
        // released one.
        initControls()
        startSeekUpdater()
        showControls()
    }
}
