/*
 * Wraps each server endpoint as a short call into one private request function, which builds the
 * URL, adds an optional bearer token and body, and folds every outcome into a Response. Nothing is
 * thrown to callers: HTTP errors keep their status and the server's error text, and connection
 * failures become status -1. Most wrappers keep only the Response; the two download calls also
 * return the raw bytes, which are present only on a 2xx answer. The base URL is read on every
 * request.
 */
package com.example.andrewselectricalplanner.mobile

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Blocking client for the company workspace server; callers run it on Dispatchers.IO. The server
 * address is the system property "workspace.server.url", by default this machine's port 8765.
 */
object WorkspaceSync {
    /**
     * ok means a 2xx status; body holds the response text either way, and error is empty on
     * success.
     */
    class Response(val ok: Boolean, val statusCode: Int, val body: String, val error: String)

    /**
     * A getter rather than a stored value, so setting the property between calls repoints the
     * client; trimming the trailing slash stops paths beginning with "/" from doubling it.
     */
    val baseUrl: String
        get() = System.getProperty("workspace.server.url", "http://localhost:8765").trimEnd('/')

    fun ping(): Response = request("GET", "/api/ping").first

    /**
     * The credentials go in a JSON body, not the query; the reply is returned unparsed, and the
     * tests read its "token" field.
     */
    fun companyLogin(company: String, email: String, password: String): Response =
        request(
            "POST", "/api/login",
            body = JSONObject().put("company", company).put("email", email).put("password", password)
                .toString().toByteArray()
        ).first

    fun listProjects(company: String, token: String): Response =
        request("GET", "/api/projects", mapOf("company" to company), token).first

    fun listPlanSets(company: String, token: String): Response =
        request("GET", "/api/plan_sets", mapOf("company" to company), token).first

    /**
     * The id sits in the path, so it is encoded here; query values are encoded inside request.
     */
    fun downloadPlanSetZip(planSetId: String, company: String, token: String): Pair<Response, ByteArray?> =
        request("GET", "/api/plan_sets/${encode(planSetId)}/zip", mapOf("company" to company), token)

    fun listWorkspaceAssets(company: String, jobKey: String, folder: String, token: String): Response =
        request("GET", "/api/workspace/files", mapOf("company" to company, "job" to jobKey, "folder" to folder), token).first

    /**
     * The bytes come back next to the Response so callers can decode the file; they are null
     * whenever ok is false.
     */
    fun downloadWorkspaceAsset(
        company: String,
        jobKey: String,
        assetFolder: String,
        fileName: String,
        authToken: String
    ): Pair<Response, ByteArray?> = request(
        "GET", "/api/workspace/file",
        mapOf("company" to company, "job" to jobKey, "folder" to assetFolder, "name" to fileName), authToken
    )

    /**
     * The zip bytes are the body, sent as application/zip instead of JSON.
     */
    fun uploadWorkspaceAssetZip(
        company: String,
        jobKey: String,
        assetFolder: String,
        fileBytes: ByteArray,
        authToken: String
    ): Response = request(
        "POST", "/api/workspace/upload",
        mapOf("company" to company, "job" to jobKey, "folder" to assetFolder), authToken, fileBytes, "application/zip"
    ).first

    /**
     * Only ok is kept, so a caller cannot tell a refused event from an unreachable server.
     */
    fun sendFieldKnowledgeEvent(
        company: String,
        email: String,
        authToken: String,
        event: String,
        payload: JSONObject
    ): Boolean = request(
        "POST", "/api/field_knowledge/events", token = authToken,
        body = JSONObject().put("company", company).put("email", email).put("event", event).put("payload", payload)
            .toString().toByteArray()
    ).first.ok

    /**
     * URLEncoder uses form encoding, which turns spaces into "+"; swapping in %20 keeps spaces
     * correct in paths and queries, e.g. "a b" becomes "a%20b".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    // Returns the response and, on success, the raw body bytes. A connection failure is status -1.
    private fun request(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        token: String = "",
        body: ByteArray? = null,
        contentType: String = "application/json"
    ): Pair<Response, ByteArray?> {
        // Only values are encoded, not keys; an empty map adds no "?".
        val queryText = query.entries.joinToString("&") { "${it.key}=${encode(it.value)}" }
        return try {
            val connection = URL(baseUrl + path + if (queryText.isEmpty()) "" else "?$queryText")
                .openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Both timeouts are in milliseconds: 10 s to connect and 30 s to read.
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            // A blank token sends no Authorization header, as ping and login do.
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                // The body has to be written before responseCode is read, because reading
                // responseCode completes the request.
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val ok = code in 200..299
            // errorStream can be null, and a missing stream gives an empty body.
            val bytes = (if (ok) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            connection.disconnect()
            val text = String(bytes, Charsets.UTF_8)
            // For a JSON error body its "error" field is used; if that field is missing or the
            // body is not JSON, the whole text is used instead, e.g. {"error":"Bad token"} gives
            // "Bad token".
            val error = if (ok) "" else runCatching { JSONObject(text).optString("error", text) }.getOrDefault(text)
            Response(ok, code, text, error) to (if (ok) bytes else null)
        } catch (e: Exception) {
            // Any exception, such as a refused connection or a timeout, becomes status -1 with its
            // message or, when there is none, the exception's class name.
            Response(false, -1, "", e.message ?: e.javaClass.simpleName) to null
        }
    }
}
