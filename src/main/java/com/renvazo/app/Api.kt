/*
 * Wraps the panel's HTTP JSON API in suspend calls that build a JSON body, send it through the
 * shared request helper on the IO dispatcher, and parse the reply into small data classes. Every
 * path is appended to the mutable baseUrl, so changing it redirects all later calls, including
 * relative downloads. Any status outside 200..299 becomes an ApiException carrying that code.
 * applyPromo and ad turn only 404 into null and rethrow every other error, while calls given a
 * token send it as a Bearer header.
 */
package com.renvazo.app

import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент API панели: короткие HTTPS-запросы за конфигом, промо, отчётом
 * событий и рекламой. Honest-failure: любая ошибка поднимается как
 * исключение, а не как "успех".
 */
object Api {

    /** The panel's address; the launcher and the tests point it at a panel on this machine. */
    var baseUrl: String = BuildConfig.API_URL

    data class ConfigResponse(
        val token: String,
        val config: String,
        val peerTtlDays: Int,
        val adFreeUntil: Long,
        val orderConfig: String?,
    )

    data class PromoResponse(val adFreeUntil: Long, val orderConfig: String?)

    data class AdInfo(val id: String, val url: String, val closeAfter: Int)

    suspend fun requestConfig(installId: String, publicKey: String, apkCode: String?): ConfigResponse {
        /**
         * A null apkCode is sent as an explicit JSON null rather than being left out. The
         * manufacturer and model string is cut to 100 characters.
         */
        val body = JSONObject()
            .put("install_id", installId)
            .put("public_key", publicKey)
            .put("apk_code", apkCode ?: JSONObject.NULL)
            .put(
                "device",
                JSONObject()
                    .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(100))
                    .put("android", Build.VERSION.RELEASE)
                    .put("app_version", BuildConfig.VERSION_NAME)
                    .put("lang", Locale.getDefault().toLanguageTag()),
            )
        val json = JSONObject(post("/api/v1/config", body, null))
        /**
         * token, config and peer_ttl_days are required, and a missing one throws JSONException.
         * ad_free_until defaults to 0, and an absent or empty order_config becomes null because
         * optString yields "" in both cases.
         */
        return ConfigResponse(
            token = json.getString("token"),
            config = json.getString("config"),
            peerTtlDays = json.getInt("peer_ttl_days"),
            adFreeUntil = json.optLong("ad_free_until", 0),
            orderConfig = json.optString("order_config").takeIf { it.isNotEmpty() },
        )
    }

    /** null — код не найден (404); ошибки сервера/сети бросают исключение. */
    suspend fun applyPromo(token: String, code: String): PromoResponse? {
        return try {
            val json = JSONObject(
                post("/api/v1/promo", JSONObject().put("code", code), token),
            )
            PromoResponse(json.getLong("ad_free_until"), json.optString("order_config").takeIf { it.isNotEmpty() })
        } catch (e: ApiException) {
            // Only 404 maps to null. Other statuses are rethrown, and a JSONException from a
            // malformed 2xx reply is not caught here.
            if (e.code == 404) null else throw e
        }
    }

    suspend fun sendEvents(token: String, events: JSONArray) {
        post("/api/v1/events", JSONObject().put("events", events), token)
    }

    /** null — рекламы нет (404). */
    suspend fun ad(): AdInfo? {
        return try {
            // This is a GET with no body and no token, so neither the Authorization nor the
            // Content-Type header is set.
            val json = JSONObject(request("GET", "/api/v1/ad", null, null))
            AdInfo(json.getString("id"), json.getString("url"), json.getInt("close_after"))
        } catch (e: ApiException) {
            if (e.code == 404) null else throw e
        }
    }

    /** Скачивает файл по url (относительный — от базового адреса) в target, возвращает число байт. */
    suspend fun download(url: String, target: File): Long = withContext(Dispatchers.IO) {
        // A url starting with "http" is used as is. Otherwise it is appended to baseUrl, so
        // "/files/a.bin" becomes baseUrl followed by "/files/a.bin".
        val full = if (url.startsWith("http")) url else "$baseUrl$url"
        val connection = URL(full).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // The status is checked before target is opened, so an error status never creates or
            // overwrites the file.
            if (connection.responseCode !in 200..299) throw ApiException(connection.responseCode)
            // copyTo returns the number of bytes copied, and that value becomes the result of the
            // try block and therefore of download.
            connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun post(path: String, body: JSONObject, token: String?) =
        request("POST", path, body, token)

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
    ): String = withContext(Dispatchers.IO) {
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // doOutput must be set before outputStream is requested. The body is encoded as
                // UTF-8, which is Kotlin's default for toByteArray.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // Reading responseCode sends the request. A failing status throws here, before
            // inputStream is read, because HttpURLConnection's inputStream would itself throw on
            // error codes.
            if (code !in 200..299) throw ApiException(code)
            connection.inputStream.use { it.readBytes().decodeToString() }
        } finally {
            // disconnect runs after success and after every exception, so the connection is
            // released either way.
            connection.disconnect()
        }
    }
}
