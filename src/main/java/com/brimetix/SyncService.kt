/*
 * Keeps watch-progress records in step between the local database and a remote server over HTTP,
 * with one shared OkHttp client and the same key header on every request. Push sends one record as
 * a one-element JSON array, delete removes one record by its URL, and pull downloads the full
 * list, merges it by timestamp and then passes the seen URLs to deleteExcept. Each call returns
 * false instead of throwing.
 */
package com.brimetix

import com.brimetix.data.AppDatabase
import com.brimetix.data.WatchProgress
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SyncService {

    private const val SERVER_URL = "https://sync-server.example"
    private const val API_KEY = "YOUR_API_KEY"

    /**
     * Built once and reused, so push, pull and delete share its connection pool and its 10 s
     * connect and 15 s read limits.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Any exception, such as a network or timeout error, yields false, as does a non-2xx response;
     * use closes the response either way.
     */
    suspend fun push(progress: WatchProgress): Boolean = try {
        val body = JSONArray().put(progress.toJson()).toString()
            .toRequestBody(JSON)
        val req = Request.Builder()
            .url("$SERVER_URL/sync/push")
            .header("X-Api-Key", API_KEY)
            .post(body)
            .build()
        client.newCall(req).execute().use { resp -> resp.isSuccessful }
    } catch (_: Exception) {
        false
    }

    /**
     * Pulls all progress from the server and upserts into local DB.
     * Returns true if successful.
     */
    suspend fun pull(db: AppDatabase): Boolean {
        return try {
            val req = Request.Builder()
                .url("$SERVER_URL/sync/pull")
                .header("X-Api-Key", API_KEY)
                .get()
                .build()
            val body = client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return false
                resp.body?.string() ?: return false
            }
            val arr = JSONArray(body)
            val dao = db.watchProgressDao()
            // Holds every URL in the payload, including those whose update was skipped because the
            // local row was newer, so those rows are kept.
            val remoteUrls = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped and add no URL.
                val obj = arr.optJSONObject(i) ?: continue
                val remote = obj.toProgress()
                remoteUrls += remote.watchUrl
                // If both timestamps are equal, for example 5000, the local row stays; only a
                // strictly newer remote value replaces it.
                val local = dao.getByUrl(remote.watchUrl)
                // Remote wins if it has a newer updatedAt
                if (local == null || remote.updatedAt > local.updatedAt) {
                    dao.upsert(remote)
                }
            }
            // Remove local entries that no longer exist on the server
            if (remoteUrls.isNotEmpty()) {
                dao.deleteExcept(remoteUrls)
            } else {
                // Server has no progress at all — clear everything local
                dao.deleteExcept(listOf(""))
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun delete(watchUrl: String): Boolean = try {
        // Encoding keeps characters such as & or ? inside the single watchUrl query parameter.
        val encoded = URLEncoder.encode(watchUrl, "UTF-8")
        val req = Request.Builder()
            .url("$SERVER_URL/sync/delete?watchUrl=$encoded")
            .header("X-Api-Key", API_KEY)
            .delete()
            .build()
        client.newCall(req).execute().use { resp -> resp.isSuccessful }
    } catch (_: Exception) {
        false
    }

    /**
     * These keys must match the ones toProgress reads, so a pushed record comes back intact
     * through pull.
     */
    private fun WatchProgress.toJson() = JSONObject().apply {
        put("watchUrl", watchUrl)
        put("animeId", animeId)
        put("animeTitle", animeTitle)
        put("episodeLabel", episodeLabel)
        put("positionMs", positionMs)
        put("durationMs", durationMs)
        put("updatedAt", updatedAt)
    }

    /**
     * Missing keys fall back to empty strings and 0, so a record without updatedAt never replaces
     * a local row whose timestamp is above 0.
     */
    private fun JSONObject.toProgress() = WatchProgress(
        watchUrl      = optString("watchUrl"),
        animeId       = optString("animeId"),
        animeTitle    = optString("animeTitle"),
        episodeLabel  = optString("episodeLabel"),
        positionMs    = optLong("positionMs"),
        durationMs    = optLong("durationMs"),
        updatedAt     = optLong("updatedAt")
    )
}
