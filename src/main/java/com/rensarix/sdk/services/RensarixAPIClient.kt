/*
 * Turns each SDK operation into an HTTP call against BASE_URL and converts the JSON reply into a
 * response model. Each public suspend method builds a path, query map or JSON body and passes it
 * to one of four transport helpers: get, post, delete or multipartUpload. Those helpers run on
 * Dispatchers.IO, add the shared headers from Rensarix state, read the body from the input or
 * error stream, and throw a RensarixError built by parseHTTPError for any status outside 200..299.
 * Rensarix.token, Rensarix.userId and the mutable BASE_URL are read again on every request, so
 * changes apply to the next call.
 */
package com.rensarix.sdk.services

import android.util.Log
import com.rensarix.sdk.Rensarix
import com.rensarix.sdk.models.RensarixClaim
import com.rensarix.sdk.models.safeString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Raw HTTP client for all SDK API calls.
 *
 * Handles authentication headers, JSON parsing, and error mapping.
 */
object RensarixAPIClient {

    private const val TAG = "RensarixSDK"
    /** The backend; a setting, so tests and the example can point it at a local server. */
    internal var BASE_URL = "https://sdk.service.example/v1/"
    /**
     * Used as both the connect timeout and the read timeout for get, post and delete;
     * multipartUpload sets its own 60-second values instead.
     */
    private const val TIMEOUT_MS = 15_000

    // ── Public API ──────────────────────────────────────────────────────────

    suspend fun fetchMapGiveaways(
        latitude: Double,
        longitude: Double,
        latitudeDelta: Double,
        longitudeDelta: Double,
        userLatitude: Double? = null,
        userLongitude: Double? = null,
    ): MapGiveawayResponse {
        // Values are sent using Double.toString, so 37.5 is sent as "37.5"; get URL-encodes the
        // keys and values.
        val params = mutableMapOf(
            "latitude" to latitude.toString(),
            "longitude" to longitude.toString(),
            "latitude_delta" to latitudeDelta.toString(),
            "longitude_delta" to longitudeDelta.toString(),
        )
        // The user position is sent only when both coordinates are given; a latitude without a
        // longitude is dropped without any message.
        if (userLatitude != null && userLongitude != null) {
            params["user_latitude"] = userLatitude.toString()
            params["user_longitude"] = userLongitude.toString()
        }
        val data = get("map/giveaways", params)
        // JSONObject throws a JSONException if the body is not a JSON object, and that includes
        // the empty string that readResponse returns when there is no stream.
        return MapGiveawayResponse.fromJson(JSONObject(data))
    }

    suspend fun fetchGiveawayDetail(giveawayId: Int): GiveawayDetailResponse {
        val data = get("giveaways/$giveawayId")
        return GiveawayDetailResponse.fromJson(JSONObject(data))
    }

    suspend fun claimGiveaway(giveawayId: Int): ClaimResponse {
        // requireUserId only logs a warning, so the claim is still posted, just without an
        // X-User-Id header.
        requireUserId()
        val data = post("giveaways/$giveawayId/claim")
        return ClaimResponse.fromJson(JSONObject(data))
    }

    suspend fun fetchClaim(id: String): RensarixClaim {
        val data = get("giveaway_claims/$id")
        val json = JSONObject(data)
        // getJSONObject throws if the reply has no "giveaway_claim" object, instead of returning
        // null.
        return RensarixClaim.fromJson(json.getJSONObject("giveaway_claim"))
    }

    suspend fun fetchUserClaims(page: Int = 1): ClaimsListResponse {
        requireUserId()
        // The page number goes in the query string, so the default request ends in "?page=1".
        val data = get("giveaway_claims", mapOf("page" to page.toString()))
        return ClaimsListResponse.fromJson(JSONObject(data))
    }

    suspend fun markClaimAsUsed(id: String) {
        requireUserId()
        // The response body is ignored; success is signalled only by the lack of an exception.
        post("giveaway_claims/$id/use")
    }

    suspend fun createPendingClaim(giveawayId: Int): PendingClaimResponse {
        requireUserId()
        val data = post("giveaways/$giveawayId/pending_claim")
        return PendingClaimResponse.fromJson(JSONObject(data))
    }

    suspend fun cancelPendingClaim(pendingClaimId: Int) {
        requireUserId()
        delete("giveaways/pending_claims/$pendingClaimId")
    }

    suspend fun submitReaction(
        pendingClaimId: Int,
        videoFile: File,
        onProgress: (Double) -> Unit,
    ): RensarixClaim {
        requireUserId()
        val data = multipartUpload(
            path = "giveaways/pending_claims/$pendingClaimId/claim",
            file = videoFile,
            fieldName = "reaction",
            fileName = "reaction.mp4",
            mimeType = "video/mp4",
            onProgress = onProgress,
        )
        // Only the giveawayClaim from the parsed ClaimResponse is returned; the other fields are
        // not used.
        val response = ClaimResponse.fromJson(JSONObject(data))
        return response.giveawayClaim
    }

    suspend fun pushLocation(latitude: Double, longitude: Double) {
        // Every failure, including HTTP errors, is swallowed here; only cancellation is passed on.
        // Callers never learn whether the position was stored.
        try {
            requireUserId()
            val body = JSONObject().apply {
                put("latitude", latitude)
                put("longitude", longitude)
            }
            post("users/position", body)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Failures are ignored
        }
    }

    suspend fun claimCoinDrop(coinDropId: String): Int {
        requireUserId()
        val data = post("coin_drop_locations/$coinDropId/claim")
        val json = JSONObject(data)
        // A reply without "coin_balance" gives 0, which callers cannot tell apart from a real zero
        // balance.
        return json.optInt("coin_balance", 0)
    }

    suspend fun sendOTP(phoneNumber: String): SendOTPResponse {
        requireUserId()
        val body = JSONObject().apply { put("phone_number", phoneNumber) }
        val data = post("account/send_otp", body)
        return SendOTPResponse.fromJson(JSONObject(data))
    }

    suspend fun verifyOTP(phoneNumber: String, otpCode: String): AccountLinkResponse {
        requireUserId()
        val body = JSONObject().apply {
            put("phone_number", phoneNumber)
            put("otp_code", otpCode)
        }
        val data = post("account/verify", body)
        return AccountLinkResponse.fromJson(JSONObject(data))
    }

    suspend fun unlinkAccount() {
        requireUserId()
        delete("account/link")
    }

    suspend fun accountStatus(): AccountStatusResponse {
        requireUserId()
        val data = get("account/status")
        return AccountStatusResponse.fromJson(JSONObject(data))
    }

    // ── User validation ─────────────────────────────────────────────────────

    private fun requireUserId() {
        // This only logs a warning and never throws, so callers go on and send the request anyway.
        if (Rensarix.userId == null) {
            Log.w(
                TAG,
                "Warning: No user ID set. Call Rensarix.setUser(id) before claiming.",
            )
        }
    }

    // ── HTTP helpers ────────────────────────────────────────────────────────

    private suspend fun get(
        path: String,
        parameters: Map<String, String> = emptyMap(),
    ): String = withContext(Dispatchers.IO) {
        // Pairs are joined in map order, for example page=2 gives "?page=2". URLEncoder uses form
        // encoding, so a space becomes "+".
        val queryString = if (parameters.isNotEmpty()) {
            "?" + parameters.entries.joinToString("&") { (k, v) ->
                "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
            }
        } else {
            ""
        }

        // The URL is built by plain string joining, which relies on BASE_URL ending in "/" and on
        // paths having no leading slash.
        val url = URL("$BASE_URL$path$queryString")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }

        applyHeaders(conn)

        try {
            // Reading responseCode sends the request and waits for the status, so the error stream
            // is ready when readResponse needs it.
            val code = conn.responseCode
            val body = readResponse(conn)
            // url.path is passed only so the warning that parseHTTPError logs can name the
            // endpoint.
            if (code !in 200..299) throw parseHTTPError(code, body, url.path)
            body
        } finally {
            // Runs on success and on every thrown error, including the HTTP error thrown just
            // above.
            conn.disconnect()
        }
    }

    private suspend fun post(
        path: String,
        body: JSONObject? = null,
    ): String = withContext(Dispatchers.IO) {
        val url = URL("$BASE_URL$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json")
            // doOutput must be true before outputStream can be opened to write the JSON body.
            doOutput = true
        }

        applyHeaders(conn)

        try {
            if (body != null) {
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            } else {
                // With no body, an empty JSON object is sent so that the declared application/json
                // content is still valid JSON.
                conn.outputStream.use { it.write("{}".toByteArray()) }
            }

            val code = conn.responseCode
            val responseBody = readResponse(conn)
            if (code !in 200..299) throw parseHTTPError(code, responseBody, url.path)
            responseBody
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun delete(path: String): String = withContext(Dispatchers.IO) {
        val url = URL("$BASE_URL$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "DELETE"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }

        applyHeaders(conn)

        try {
            val code = conn.responseCode
            val body = readResponse(conn)
            if (code !in 200..299) throw parseHTTPError(code, body, url.path)
            body
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun multipartUpload(
        path: String,
        file: File,
        fieldName: String,
        fileName: String,
        mimeType: String,
        onProgress: (Double) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        val url = URL("$BASE_URL$path")
        // A random UUID in the boundary makes it very unlikely that the boundary string appears
        // inside the video bytes.
        val boundary = "Boundary-${UUID.randomUUID()}"

        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Uploads get 60-second connect and read timeouts in place of TIMEOUT_MS.
            connectTimeout = 60_000
            readTimeout = 60_000
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            doOutput = true
            // Passing 0 selects the default chunk length, so the body is streamed instead of being
            // buffered by the connection to work out a Content-Length.
            setChunkedStreamingMode(0)
        }

        applyHeaders(conn)

        try {
            // The whole file is read into memory first, and totalSize is its length in bytes.
            val fileBytes = file.readBytes()
            val totalSize = fileBytes.size.toLong()

            conn.outputStream.use { os ->
                // Write header
                val header = buildString {
                    append("--$boundary\r\n")
                    append("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"\r\n")
                    append("Content-Type: $mimeType\r\n")
                    append("\r\n")
                }
                os.write(header.toByteArray())

                // Write file data in chunks, reporting progress
                var written = 0L
                val chunkSize = 8192
                var offset = 0
                // For an empty file the loop never runs, so onProgress is never called and no
                // division by zero takes place.
                while (offset < fileBytes.size) {
                    // For example, a 20,000-byte file is written as chunks of 8192, 8192 and 3616
                    // bytes, reporting progress of about 0.41, 0.82 and then 1.0.
                    val len = minOf(chunkSize, fileBytes.size - offset)
                    os.write(fileBytes, offset, len)
                    offset += len
                    written += len
                    // onProgress is called on the IO dispatcher thread, not on the caller's
                    // thread.
                    onProgress(written.toDouble() / totalSize.toDouble())
                }

                // Write tail
                val tail = "\r\n--$boundary--\r\n"
                // The closing boundary ends with "--", which marks the end of the multipart body.
                os.write(tail.toByteArray())
                os.flush()
            }

            val code = conn.responseCode
            val body = readResponse(conn)
            if (code !in 200..299) throw parseHTTPError(code, body, url.path)
            body
        } finally {
            conn.disconnect()
        }
    }

    private fun applyHeaders(conn: HttpURLConnection) {
        // The key and user headers are left out when they are null, and the request is still sent.
        Rensarix.token?.let { conn.setRequestProperty("X-API-Key", it) }
        Rensarix.userId?.let { conn.setRequestProperty("X-User-Id", it) }
        conn.setRequestProperty("X-SDK-Build", Rensarix.BUILD.toString())
        conn.setRequestProperty("X-SDK-Platform", "android")
        conn.setRequestProperty("Accept", "application/json")
    }

    private fun readResponse(conn: HttpURLConnection): String {
        val stream = try {
            // For error statuses HttpURLConnection throws when inputStream is read, so the error
            // stream is used instead; if that is null too, the result is "".
            conn.inputStream
        } catch (e: Exception) {
            conn.errorStream
        } ?: return ""
        // The whole body is read as text, and the reader is closed afterwards.
        return stream.bufferedReader().use { it.readText() }
    }

    /**
     * Parses an error response body for a specific message, falling back to an empty message.
     * Accepts bodies shaped as { "error": "..." } or { "errors": [{ "message": "..." }] }.
     */
    internal fun parseHTTPError(statusCode: Int, data: String, path: String): RensarixError {
        var msg: String? = null
        try {
            val json = JSONObject(data)
            // The top-level "error" key is checked first; the "errors" array is looked at only if
            // no message was found there.
            msg = json.safeString("error")
            if (msg == null) {
                val errors = json.optJSONArray("errors")
                if (errors != null) {
                    val parts = mutableListOf<String>()
                    for (i in 0 until errors.length()) {
                        // String entries are used as they are and objects give their "message", so
                        // ["a", {"message":"b"}, 5] becomes "a. b".
                        val e = errors.get(i)
                        when (e) {
                            is String -> parts.add(e)
                            is JSONObject -> e.safeString("message")?.let { parts.add(it) }
                            else -> {}
                        }
                    }
                    if (parts.isNotEmpty()) msg = parts.joinToString(". ")
                }
            }
        } catch (_: Exception) {
            // ignore parse errors
        }

        // The error carries an empty message when nothing was found, while the log line shows "no
        // server message".
        val finalMsg = msg ?: ""
        Log.w(TAG, "HTTP $statusCode — ${msg ?: "no server message"} — $path")

        // Status 426 becomes SdkUpdateRequired, and every other status passed in becomes HttpError
        // with the same message.
        if (statusCode == 426) return RensarixError.SdkUpdateRequired(finalMsg)
        return RensarixError.HttpError(statusCode, finalMsg)
    }
}
