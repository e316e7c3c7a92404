package com.example.gps_navigator

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logger em arquivo para diagnóstico do Android Auto.
 *
 * Grava em: /storage/emulated/0/Android/data/<pkg>/files/GPSBR/gpsbra.log
 * (ou no diretório interno do app, se não houver armazenamento externo).
 *
 * Cada chamada também faz Log.i no logcat.
 */
object AaFileLog {
    private const val TAG = "GPSBR_AA"
    /**
     * Checked only before a write, so the file can pass this size by one message before rotate()
     * halves it.
     */
    private const val MAX_FILE_BYTES = 200_000L  // ~200 KB, depois trunca

    private var logFile: File? = null

    /**
     * The File is cached, and rebuilt if its directory has gone (for example after app data is
     * cleared). Returns null if creation throws, and log() then writes to logcat only.
     */
    private fun ensureFile(context: Context): File? {
        val existing = logFile
        if (existing != null && existing.parentFile?.exists() == true) {
            return existing
        }
        return try {
            // /storage/emulated/0/Android/data/<pkg>/files/GPSBR/
            val baseDir = context.getExternalFilesDir(null) ?: context.filesDir
            val dir = File(baseDir, "GPSBR")
            if (!dir.exists()) dir.mkdirs()
            val f = File(dir, "gpsbra.log")
            logFile = f
            f
        } catch (e: Exception) {
            Log.e(TAG, "AaFileLog.ensureFile: ${e.message}", e)
            null
        }
    }

    fun log(context: Context, msg: String) {
        Log.i(TAG, msg)
        val f = ensureFile(context) ?: return
        try {
            // Trunca se passar do limite (mantém a segunda metade,
            // pois serve melhor pra diagnóstico).
            if (f.exists() && f.length() > MAX_FILE_BYTES) {
                rotate(f)
            }
            val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
            FileWriter(f, /* append */ true).use { w ->
                w.append("[$ts] $msg\n")
            }
        } catch (_: Exception) {
            // Não bloquear o fluxo só porque o disco quis cagar
        }
    }

    private fun rotate(f: File) {
        try {
            // Reads the whole file into memory. mid below is a character index, not a byte offset.
            val content = f.readText()
            val mid = content.length / 2
            // Cuts just after the first newline at or past the midpoint, so no partial line is
            // kept. Example: 300 chars, mid 150, newline at 162 → keep from 163. With no newline
            // after mid, it cuts at mid.
            val cut = content.indexOf('\n', mid).let { if (it >= 0) it + 1 else mid }
            val rotatedAt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
            f.writeText("--- [rotated at $rotatedAt] ---\n" + content.substring(cut))
            // f agora tem só a cauda
        } catch (_: Exception) {}
    }
}
