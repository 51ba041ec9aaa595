/*
 * Runs the TV screen. onCreate initialises the four managers, the player, the on-screen keyboard
 * and both remote hosts, then launches five observe coroutines in a main-thread scope. render
 * redraws every overlay from a QueueState and calls loadCurrent whenever the now-playing queue id
 * differs from loadedQueueId. loadCurrent either plays a cached stream at once or launches a load
 * job, and playMedia hands the chosen URLs to ExoPlayer. Player errors go through recover, which
 * retries with a growing delay or advances the queue, and a finished song goes through songEnded's
 * countdown. The search panel shows either TV search results or saved lists, and listsShown
 * records which.
 */
package io.r3al.ytkaraoke

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import io.r3al.ytkaraoke.databinding.ActivityMainBinding
import io.r3al.ytkaraoke.license.LicenseManager
import io.r3al.ytkaraoke.lists.PlaylistManager
import io.r3al.ytkaraoke.model.QueueState
import io.r3al.ytkaraoke.model.Song
import io.r3al.ytkaraoke.queue.QueueManager
import io.r3al.ytkaraoke.search.YouTubeStream
import io.r3al.ytkaraoke.server.BleRemoteHost
import io.r3al.ytkaraoke.server.KaraokeServer
import io.r3al.ytkaraoke.ui.OnScreenKeyboard
import io.r3al.ytkaraoke.util.PlaybackLog
import io.r3al.ytkaraoke.util.QrCode
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The TV screen: plays the queue, shows the overlays (licence, idle, loading, countdown, score),
 * runs the on-screen search and the saved lists, and hosts the phone remotes (LAN and Bluetooth).
 */
class MainActivity : Activity() {

    /**
     * MainScope runs on the main dispatcher, so every launched job may touch views and the player
     * directly. onDestroy cancels it first, before anything it uses is released.
     */
    private val scope = MainScope()

    lateinit var binding: ActivityMainBinding
    internal lateinit var keyboard: OnScreenKeyboard
    lateinit var player: ExoPlayer
    /**
     * Keyed by videoId. render checks it before prefetching the up-next song, and loadCurrent
     * plays straight from it, with no loading overlay, on a hit.
     */
    internal val streamCache = StreamCache()
    /**
     * Queue id of the entry loadCurrent last started, or null when nothing plays. loadCurrent sets
     * it before any load finishes, so the renders that arrive while a stream is loading do not
     * start the same song again.
     */
    var loadedQueueId: String? = null
    /**
     * VideoId of the up-next stream being prefetched. It stops render from launching a second
     * prefetch for the same video while the first is still running.
     */
    var prefetchingId: String? = null
    /**
     * Failures counted for the current song. recover raises it and sets it back to 0 when it
     * skips. Each STATE_READY starts resetAttemptsAfterDelay through readyJob.
     */
    var attempts = 0

    private lateinit var server: KaraokeServer
    private lateinit var ble: BleRemoteHost
    /**
     * Replaced on every loadCurrent and cancelled first, so a slow load for an earlier song cannot
     * start playing after the queue has moved on.
     */
    private var loadJob: Job? = null
    private var readyJob: Job? = null
    private var countdownJob: Job? = null
    /**
     * Queue id and position in ms to restart from after a player error. loadCurrent uses it at
     * most once, and only for the same queue id. recover clears it when it skips.
     */
    private var resume: Pair<String, Long>? = null
    /**
     * When true, search appends " karaoke" to the typed query. The toggle's selected state mirrors
     * it.
     */
    private var karaokeOn = true
    /**
     * True while the search panel holds saved lists rather than search results. toggleSearchPanel
     * and onListsChanged branch on it.
     */
    private var listsShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // All four managers are initialised before any observer coroutine is launched at the end
        // of onCreate.
        PlaybackLog.init(this)
        LicenseManager.init(this)
        QueueManager.init(this)
        PlaylistManager.init(this)

        player = ExoPlayer.Builder(this).build()
        player.addListener(playerListener)
        binding.playerView.player = player

        // These callbacks only edit searchInput. Backspace on empty text does nothing, and the
        // keyboard's search key runs the same search as elsewhere.
        keyboard = OnScreenKeyboard(
            binding.keyboard,
            onText = { binding.searchInput.append(it) },
            onBackspace = { binding.searchInput.text.let { if (it.isNotEmpty()) it.delete(it.length - 1, it.length) } },
            onClear = { binding.searchInput.setText("") },
            onSearch = { search() },
        )
        keyboard.build()
        wireControls()

        // The server starts before showAddresses, which builds the URL from server.port.
        server = KaraokeServer(assets)
        server.start()
        ble = BleRemoteHost(this)
        // Bluetooth starts at once only when the permissions are already held. Otherwise
        // onRequestPermissionsResult starts it after the user grants them.
        if (ble.hasPermissions()) startBle()
        else PermissionRequests.request(this, BLE_PERMISSIONS, REQUEST_BLE)
        showAddresses()

        // The five collectors share the main-thread scope, so none of them runs concurrently with
        // another or with the view callbacks.
        scope.launch { observeQueueState() }
        scope.launch { observeLicensed() }
        scope.launch { observeLists() }
        scope.launch { observeQueueControls() }
        scope.launch { observeQueueProgress() }
    }

    override fun onDestroy() {
        // The scope is cancelled before the server, Bluetooth host and player are stopped, so no
        // pending job can reach a released player.
        scope.cancel()
        server.stop()
        ble.stop()
        player.release()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Bluetooth starts only if every permission in the result was granted. An empty result, as
        // Android reports for an interrupted request, leaves it off.
        if (requestCode == REQUEST_BLE && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        ) startBle()
    }

    // ---- queue and playback ----

    fun render(state: QueueState) {
        // The licence overlay follows LicenseManager at the moment of rendering, not a field of
        // the queue state.
        val licensed = LicenseManager.licensed.value
        binding.licenseOverlay.show(!licensed)
        val now = state.nowPlaying
        binding.idleOverlay.show(now == null)
        val next = state.upNext.firstOrNull()
        // With three songs up next, the ticker reads "Up next: <first title>  (+2 more)". With one
        // song the suffix is dropped, and with none the ticker is empty.
        binding.queueTicker.text = next?.let {
            "Up next: ${it.title}" + if (state.upNext.size > 1) "  (+${state.upNext.size - 1} more)" else ""
        } ?: ""
        // The countdown and score overlays appear only for positive values, so 0 hides them.
        binding.countdownOverlay.show(state.countdown > 0)
        binding.countdownSeconds.text = state.countdown.toString()
        binding.countdownNext.text = next?.title ?: ""
        binding.scoreOverlay.show(state.score > 0)
        binding.scoreValue.text = state.score.toString()
        // The button shows the action it would take: the play icon while paused and the pause icon
        // while playing.
        binding.playPauseButton.setImageResource(
            if (state.paused) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause,
        )
        // Reloads only when the now-playing queue id changes. When both ids are null, nothing is
        // called.
        if (now?.queueId != loadedQueueId) loadCurrent(state)
        // Prefetches the first up-next video once, when it is neither cached nor already being
        // prefetched.
        if (next != null && !streamCache.containsKey(next.videoId) && prefetchingId != next.videoId) {
            prefetchingId = next.videoId
            scope.launch { prefetchStream(next.videoId) }
        }
    }

    fun loadCurrent(state: QueueState) {
        val song = state.nowPlaying
        // Recorded first, so renders arriving during the load compare equal and do not call
        // loadCurrent again.
        loadedQueueId = song?.queueId
        // Cancels both jobs so a previous song's load or countdown cannot act on the new song.
        loadJob?.cancel()
        countdownJob?.cancel()
        // With nothing playing, the player is stopped and emptied and the loading overlay is
        // hidden.
        if (song == null) {
            player.stop()
            player.clearMediaItems()
            binding.loadingOverlay.show(false)
            return
        }
        // Example: with resume = ("q7", 42000), song q7 starts at 42000 ms and song q8 starts at
        // 0. resume is cleared either way.
        val startAt = resume?.takeIf { it.first == song.queueId }?.second ?: 0L
        resume = null
        // On a cache hit, playback starts immediately, with no loading overlay and no job.
        val cached = streamCache[song.videoId]
        if (cached != null) {
            logStart(song, cached.label, startAt)
            playMedia(cached, startAt)
            return
        }
        binding.loadingLabel.text = "Loading \u201c${song.title}\u201d\u2026"
        binding.loadingOverlay.show(true)
        loadJob = scope.launch { loadCurrentStream(song, startAt) }
    }

    fun playMedia(media: YouTubeStream.Media, startAt: Long) {
        // Redirects that switch between http and https are followed.
        val factory = ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))
        val video = factory.createMediaSource(MediaItem.fromUri(media.videoUrl))
        // With a separate audio URL, the video-only and audio sources are merged. Without one, the
        // video URL is played alone as a muxed stream.
        val source = media.audioUrl?.let { MergingMediaSource(video, factory.createMediaSource(MediaItem.fromUri(it))) }
            ?: video
        // setMediaSource replaces whatever was loaded and starts at startAt ms.
        player.setMediaSource(source, startAt)
        player.prepare()
        player.play()
    }

    /**
     * Example: startAt 42500 appends " at 42s". A start of 0 adds nothing.
     */
    fun logStart(song: Song, label: String, startAt: Long) {
        PlaybackLog.log(
            "start ${song.queueId} \u201c${song.title}\u201d [${song.videoId}] $label" +
                if (startAt > 0) " at ${startAt / 1000}s" else "",
        )
    }

    /** Retries the current song after a failure, or skips it when unavailable or out of retries. */
    fun recover(detail: String, unavailable: Boolean) {
        // Does nothing when no song is playing. The detail is also shown on the loading overlay.
        val song = QueueManager.state.value.nowPlaying ?: return
        PlaybackLog.log("error on ${song.queueId} \u201c${song.title}\u201d: $detail")
        binding.loadingLabel.text = detail
        binding.loadingOverlay.show(true)
        // With RETRY_DELAY_MS 2000, the first three failures retry after 2000, 4000 and 6000 ms,
        // raising attempts to 3. The fourth failure skips the song. Unless a ready job resets the
        // count in between, an unavailable video is skipped at once.
        if (unavailable || attempts >= MAX_ATTEMPTS) {
            PlaybackLog.log("skipping ${song.queueId}" + if (unavailable) " (unavailable)" else " after $attempts retries")
            attempts = 0
            // The skipped song's saved position must not carry over, and the next song starts with
            // no attempts counted.
            resume = null
            QueueManager.advance()
        } else {
            attempts++
            scope.launch { scheduleRetry(RETRY_DELAY_MS * attempts, song) }
        }
    }

    fun updateProgress() {
        // An unknown or zero duration counts as 0, so the bar shows 0 and the label reads "0:00 /
        // 0:00".
        val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0L
        val position = if (duration > 0) player.currentPosition.coerceIn(0, duration) else 0L
        // Progress runs in thousandths of the duration. Example: 90000 ms of 180000 ms gives 500.
        binding.progressBar.progress = if (duration > 0) (position * 1000 / duration).toInt() else 0
        binding.timeLabel.text = "${clock(position)} / ${clock(duration)}"
        // The Bluetooth host stops and starts again with the radio, so its QR codes follow it here.
        binding.bleQrBox.show(ble.running)
        binding.qrPanelBle.show(ble.running)
    }

    /**
     * Only the player is touched here. SKIP goes to QueueManager, and the player changes only when
     * a later render sees a different now-playing id.
     */
    fun applyControl(control: QueueManager.Control) {
        when (control) {
            QueueManager.Control.PLAY -> player.play()
            QueueManager.Control.PAUSE -> player.pause()
            QueueManager.Control.RESTART -> { player.seekTo(0); player.play() }
            // STOP pauses and rewinds but keeps the media loaded, so PLAY resumes from the start.
            QueueManager.Control.STOP -> { player.pause(); player.seekTo(0) }
            QueueManager.Control.SKIP -> QueueManager.advance()
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Ready hides the loading overlay and replaces any pending readyJob, so only one
                // reset of attempts is ever waiting.
                Player.STATE_READY -> {
                    binding.loadingOverlay.show(false)
                    readyJob?.cancel()
                    readyJob = scope.launch { resetAttemptsAfterDelay() }
                }
                Player.STATE_ENDED -> songEnded()
            }
        }

        // Every playWhenReady change is mirrored into QueueManager's paused flag, whether it came
        // from the buttons, a remote or the player itself.
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            QueueManager.setPaused(!playWhenReady)
        }

        override fun onPlayerError(error: PlaybackException) {
            val song = QueueManager.state.value.nowPlaying ?: return
            // Saves the failing position so loadCurrent can resume there on the retry. Passing
            // false makes the failure count as a retry, not as unavailable.
            resume = song.queueId to player.currentPosition
            recover("player error: ${error.errorCodeName}: ${error.message}", false)
        }
    }

    /** With a next song, counts down before advancing to it; with none, advances at once. */
    private fun songEnded() {
        val state = QueueManager.state.value
        val ended = state.nowPlaying ?: return
        // With nothing up next, the queue advances at once without a countdown.
        if (state.upNext.isEmpty()) {
            QueueManager.advance()
            return
        }
        countdownJob?.cancel()
        countdownJob = scope.launch {
            // Publishes 5, 4, 3, 2, 1, one second apart. If a skip or another change replaces the
            // ended entry meanwhile, the loop stops without advancing.
            for (s in COUNTDOWN_SECONDS downTo 1) {
                if (QueueManager.state.value.nowPlaying?.queueId != ended.queueId) return@launch
                QueueManager.setCountdown(s)
                delay(1000)
            }
            // Advances only if the ended song is still the one playing after the last second.
            if (QueueManager.state.value.nowPlaying?.queueId == ended.queueId) QueueManager.advance()
        }
    }

    // ---- search and lists ----

    private fun wireControls() {
        binding.playPauseButton.setOnClickListener {
            // Play and pause go through QueueManager.control, which chooses by the player's
            // current playWhenReady.
            QueueManager.control(if (player.playWhenReady) QueueManager.Control.PAUSE else QueueManager.Control.PLAY)
        }
        binding.nextButton.setOnClickListener { QueueManager.control(QueueManager.Control.SKIP) }
        binding.searchButton.setOnClickListener { toggleSearchPanel() }
        binding.idleSearchButton.setOnClickListener { toggleSearchPanel() }
        binding.listsButton.setOnClickListener { showLists() }
        binding.qrButton.setOnClickListener { binding.qrPanel.show(binding.qrPanel.visibility != View.VISIBLE) }
        binding.karaokeToggle.isSelected = karaokeOn
        binding.karaokeToggle.setOnClickListener {
            karaokeOn = !karaokeOn
            binding.karaokeToggle.isSelected = karaokeOn
        }
        binding.keyboardSizeToggle.setOnClickListener {
            // Flips between COMPACT and LARGE and resizes the panel to the new width, converted
            // from dp to pixels.
            keyboard.size = if (keyboard.size == OnScreenKeyboard.Size.COMPACT) OnScreenKeyboard.Size.LARGE
            else OnScreenKeyboard.Size.COMPACT
            binding.searchPanel.layoutParams.width = dp(keyboard.size.panelWidthDp)
            binding.searchPanel.requestLayout()
        }
        binding.licenseActivateButton.setOnClickListener {
            // The status line reports whether tryActivate accepted the typed key.
            val ok = LicenseManager.tryActivate(binding.licenseKeyInput.text.toString())
            binding.licenseStatus.text = if (ok) "Activated \u2014 enjoy!" else "That key was refused. Check it and try again."
        }
        binding.licensePasteButton.setOnClickListener {
            val clip = getSystemService(ClipboardManager::class.java)?.primaryClip
            // Pastes only the first clip item, coerced to text. An empty or missing clipboard
            // leaves the input unchanged.
            if (clip != null && clip.itemCount > 0) binding.licenseKeyInput.setText(clip.getItemAt(0).coerceToText(this))
        }
        binding.licenseShareButton.setOnClickListener {
            // Sends the device code as plain text through the system chooser.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "YT Karaoke device code: ${LicenseManager.deviceCode}")
            startActivity(Intent.createChooser(send, "Share device code"))
        }
    }

    private fun toggleSearchPanel() {
        // Closes the panel only when it is open on search. When it is open on lists, or closed, it
        // opens on an empty search with the keyboard showing.
        if (binding.searchPanel.visibility == View.VISIBLE && !listsShown) {
            binding.searchPanel.show(false)
            return
        }
        listsShown = false
        binding.searchPanel.show(true)
        binding.searchResults.removeAllViews()
        setSearchStatus(null)
        setKeyboardVisible(true)
    }

    private fun search() {
        val trimmed = binding.searchInput.text.toString().trim()
        if (trimmed.isEmpty()) {
            setSearchStatus("Type a song or an artist first")
            return
        }
        // Example: "abba" is searched as "abba karaoke" while the toggle is on. The trimmed text
        // is passed alongside the query.
        val effective = if (karaokeOn) "$trimmed karaoke" else trimmed
        setSearchStatus("Searching\u2026")
        scope.launch { runTvSearch(effective, trimmed) }
    }

    fun setSearchStatus(text: String?) {
        binding.searchStatus.text = text ?: ""
        binding.searchStatus.show(text != null)
    }

    fun renderSearchResults(results: List<Song>) {
        // Clears listsShown so that a later list change cannot replace these results.
        listsShown = false
        binding.searchResults.removeAllViews()
        for (song in results) {
            addRow(song.title, song.channel, song) {
                QueueManager.add(song)
                setSearchStatus("Queued \u201c${song.title}\u201d")
            }
        }
    }

    fun setKeyboardVisible(visible: Boolean) {
        binding.keyboard.show(visible)
        // Focus is posted so it is requested after the keyboard has been laid out.
        if (visible) binding.keyboard.post(KeyboardFocusRunnable(this))
    }

    private fun showLists() {
        listsShown = true
        binding.searchPanel.show(true)
        setKeyboardVisible(false)
        renderLists()
    }

    fun onListsChanged() {
        // Redraws only while the lists are showing, so list changes do not replace search results.
        if (listsShown) renderLists()
    }

    private fun renderLists() {
        binding.searchResults.removeAllViews()
        val lists = PlaylistManager.state.value.lists
        setSearchStatus(if (lists.isEmpty()) "No saved lists yet \u2014 make one from your phone" else null)
        for (list in lists) {
            addRow(list.name, "${list.songs.size} songs", null) {
                PlaylistManager.play(list.id, false)
                setSearchStatus("Playing \u201c${list.name}\u201d")
            }
        }
        // Focuses the first row for D-pad use. With no lists there is no child, and nothing
        // happens.
        binding.searchResults.getChildAt(0)?.requestFocus()
    }

    private fun addRow(title: String, subtitle: String, song: Song?, onChoose: () -> Unit) {
        // Rows are focusable and clickable so a remote's D-pad can select them.
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            isFocusable = true
            isClickable = true
            background = getDrawable(R.drawable.search_item_bg)
            setPadding(dp(8), dp(6), dp(8), dp(6))
            setOnClickListener { onChoose() }
        }
        // Only song rows get a thumbnail. The placeholder shows until bindThumbnail replaces it.
        if (song != null) {
            val thumb = ImageView(this).apply {
                setImageResource(R.drawable.thumb_placeholder)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            row.addView(thumb, LinearLayout.LayoutParams(dp(96), dp(54)).apply { marginEnd = dp(8) })
            scope.launch { bindThumbnail(song, thumb) }
        }
        val texts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(TextView(this).apply { text = title; setTextColor(0xFFFFFFFF.toInt()); textSize = 15f })
        texts.addView(TextView(this).apply { text = subtitle; setTextColor(0xFFB0B6C8.toInt()); textSize = 12f })
        row.addView(texts)
        binding.searchResults.addView(
            row,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = dp(4) },
        )
    }

    // ---- remotes: addresses, QR codes and Bluetooth ----

    private fun showAddresses() {
        // One QR bitmap of the server URL is shown in the licence overlay, the connect box and the
        // QR panel.
        val url = "http://${lanAddress()}:${server.port}"
        val qr = QrCode.bitmap(url, 400)
        binding.licenseCode.text = LicenseManager.deviceCode
        binding.licenseUrl.text = url
        binding.licenseQr.setImageBitmap(qr)
        binding.connectUrl.text = url
        binding.qrImage.setImageBitmap(qr)
        binding.qrPanelUrl.text = url
        binding.qrPanelImage.setImageBitmap(qr)
    }

    /** Starts the Bluetooth host; updateProgress shows its QR codes while it runs. */
    private fun startBle() {
        // The QR codes are set only when the host starts. They encode the device code, not a URL.
        if (ble.start()) {
            val qr = QrCode.bitmap(LicenseManager.deviceCode, 300)
            binding.bleQrImage.setImageBitmap(qr)
            binding.qrPanelBleImage.setImageBitmap(qr)
        }
    }

    /** This box's address on the LAN, for the phone to reach the server. */
    private fun lanAddress(): String = try {
        // Takes the first IPv4 site-local address on an interface that is up and not loopback. Any
        // exception, or no match, gives "localhost".
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress
    } catch (e: Exception) {
        Log.w(TAG, "no LAN address", e)
        null
    } ?: "localhost"

    /**
     * Truncates toward zero. At density 2.0, dp(8) is 16 and dp(96) is 192.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun View.show(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Minutes are not wrapped into hours. Example: 125000 ms gives "2:05" and 3725000 ms gives
     * "62:05".
     */
    private fun clock(ms: Long): String {
        val s = ms / 1000
        return "%d:%02d".format(s / 60, s % 60)
    }

    private companion object {
        const val TAG = "MainActivity"
        const val MAX_ATTEMPTS = 3
        const val RETRY_DELAY_MS = 2_000L
        const val COUNTDOWN_SECONDS = 5
        const val REQUEST_BLE = 1
        /**
         * Both permissions are requested together, and startBle runs only when both are granted.
         */
        val BLE_PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    }
}
