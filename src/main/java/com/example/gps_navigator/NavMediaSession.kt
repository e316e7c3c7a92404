/*
 * Keeps one process-wide MediaSession that mirrors the voice guidance. start puts the spoken text
 * in the title metadata, publishes STATE_PLAYING and activates the session; stop publishes
 * STATE_STOPPED and deactivates it. initialize must run first, because start and stop return
 * without doing anything while no session exists. state and title hold the last values published,
 * so callers can read them without querying the framework. stop does not clear title.
 */
package com.example.gps_navigator

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.util.Log

/**
 * Sessão de mídia da orientação por voz.
 *
 * Enquanto o TTS do Dart fala, a sessão fica ativa e "tocando" com o texto
 * falado como título; ao fim da fala, parada e inativa.
 *
 * Uma instância por processo, criada sob demanda por `ensure`.
 */
class NavMediaSession private constructor(private val context: Context) {

    companion object {
        private const val TAG = "GPSBR_MEDIA"

        @Volatile private var instance: NavMediaSession? = null

        /**
         * Synchronized, so two threads cannot build two instances. The application context is
         * kept, so the single instance never holds an activity.
         */
        @Synchronized
        fun ensure(context: Context): NavMediaSession =
            instance ?: NavMediaSession(context.applicationContext).also { instance = it }
    }

    private var session: MediaSession? = null

    /** Último estado e título publicados na sessão. */
    var state = PlaybackState.STATE_NONE
        private set
    var title: String? = null
        private set

    val isActive: Boolean get() = session?.isActive == true

    fun initialize() {
        // A repeated call keeps the first session, so state and title are never split across two
        // sessions.
        if (session != null) return
        session = MediaSession(context, "GPSBR_NAV")
        AaFileLog.log(context, "NavMediaSession.initialize ✓")
    }

    fun start(text: String?) {
        // Before initialize this is a no-op, and title and state stay unchanged.
        val s = session ?: return
        title = text
        s.setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, text).build())
        publish(s, PlaybackState.STATE_PLAYING)
        s.isActive = true
        Log.i(TAG, "start: \"$text\"")
    }

    fun stop() {
        val s = session ?: return
        publish(s, PlaybackState.STATE_STOPPED)
        s.isActive = false
        Log.i(TAG, "stop")
    }

    private fun publish(s: MediaSession, newState: Int) {
        state = newState
        s.setPlaybackState(PlaybackState.Builder()
            .setState(newState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
            .build())
    }
}
