package com.renvazo.app

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.amnezia.awg.config.Config
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONException

// Выдача и хранение конфига подключения. Приватный ключ генерится на устройстве
// и хранится только здесь: сервер получает лишь публичный ключ. Сохранённый
// конфиг используется, пока не протух по TTL, иначе запрашивается заново.
object Access {

    /**
     * init must run before any prefs access; otherwise lateinit throws.
     */
    private lateinit var app: Context
    fun init(context: Context) {
        app = context.applicationContext
    }

    private val prefs by lazy {
        app.getSharedPreferences("access", Context.MODE_PRIVATE)
    }

    private val mutex = Mutex()

    val token: String? get() = prefs.getString(PREF_TOKEN, null)

    private fun keyPair(): KeyPair {
        // The private key is created once and reused on every refetch, so the public key sent to
        // the server stays the same.
        prefs.getString(PREF_KEY, null)?.let { return KeyPair(Key.fromBase64(it)) }
        val kp = KeyPair()
        prefs.edit().putString(PREF_KEY, kp.privateKey.toBase64()).apply()
        return kp
    }

    // Рабочий конфиг: диск, если он ещё не протух, иначе рефетч.
    // fetch сам и сохраняет.
    suspend fun config(): Config = mutex.withLock {
        prefs.getString(PREF_CONFIG, null)
            ?.takeUnless { isStale() }
            ?.let { return@withLock build(it) }
        fetch()
    }

    // Конфиг заказа значим, только пока действует отключение рекламы.
    private fun orderConfig(): String? =
        prefs.getString(PREF_ORDER_CONFIG, null)
            ?.takeIf { isAdFree }

    // Безусловный рефетч, без оглядки на сохранённый конфиг.
    suspend fun refetch(): Config = mutex.withLock { fetch() }

    val hasConfig: Boolean get() = prefs.contains(PREF_CONFIG)

    // Если APK-код сборки отличается от кода, под которым выдан сохранённый
    // конфиг, перевыдаём конфиг под текущим кодом.
    suspend fun syncApkCode() {
        // Held under the mutex so it cannot interleave with config() or refetch() writes.
        mutex.withLock {
            val apk = ApkCode.read(app) ?: return
            // Refetch only when a config already exists and its stored APK code differs; a null
            // code from ApkCode.read returns above without fetching.
            if (!hasConfig || prefs.getString(PREF_APK_CODE, null) == apk) return
            fetch()
        }
    }

    // Сервер отдаёт срок в секундах эпохи, здесь он в мс.
    val adFreeUntilMs: Long get() = prefs.getLong(PREF_AD_FREE_UNTIL, 0L) * 1000L
    /**
     * Example: a stored 1,000 s becomes 1,000,000 ms.
     */
    val isAdFree: Boolean get() = adFreeUntilMs > System.currentTimeMillis()

    // Применяет промокод. false, если нет токена или сервер не принял код.
    @Throws(ApiException::class, JSONException::class)
    suspend fun applyPromo(code: String): Boolean {
        // config() may fetch, and that fetch stores a token.
        if (token == null) config()
        val t = token ?: return false
        val response = Api.applyPromo(t, code.trim()) ?: return false
        val editor = prefs.edit().putLong(PREF_AD_FREE_UNTIL, response.adFreeUntil)
        response.orderConfig?.let { editor.putString(PREF_ORDER_CONFIG, it) }
        editor.apply()
        Events.log("promo_applied", mapOf("code" to code.trim().lowercase()))
        return true
    }

    // Отметка подключения: продлевает жизнь сохранённого конфига в isStale.
    fun markConnected() {
        prefs.edit().putLong(PREF_LAST, System.currentTimeMillis()).apply()
    }

    // Конфиг протух, если с последнего подключения или последней выдачи
    // (что позже) прошло больше ttl_days.
    private fun isStale(): Boolean {
        val ttlMs = prefs.getInt(PREF_TTL, 7) * DAY_MS
        val lastActive = maxOf(
            prefs.getLong(PREF_LAST, 0L),
            prefs.getLong(PREF_FETCHED, 0L),
        )
        // With nothing stored both timestamps are 0, so the config counts as stale. Example:
        // ttl_days 7 gives 7 * 86,400,000 = 604,800,000 ms of allowed idle time.
        return System.currentTimeMillis() - lastActive > ttlMs
    }

    private suspend fun fetch(): Config {
        // Первая ли это выдача вообще. false = перевыдача.
        val first = !hasConfig
        Events.log(
            if (first) "config_request" else "config_refetch",
        )
        val apk = ApkCode.read(app)
        val resp = Api.requestConfig(DeviceId.get(app), keyPair().publicKey.toBase64(), apk)
        prefs.edit()
            .putString(PREF_APK_CODE, apk)
            .putString(PREF_CONFIG, resp.config)
            .putString(PREF_TOKEN, resp.token)
            .putInt(PREF_TTL, resp.peerTtlDays)
            .putLong(PREF_FETCHED, System.currentTimeMillis())
            // Срок отключения рекламы обновляем только вперёд.
            .putLong(PREF_AD_FREE_UNTIL, maxOf(prefs.getLong(PREF_AD_FREE_UNTIL, 0L), resp.adFreeUntil))
            .apply {
                // Конфиг заказа хранится, только если сервер его прислал.
                resp.orderConfig
                    ?.let { putString(PREF_ORDER_CONFIG, it) }
                    ?: remove(PREF_ORDER_CONFIG)
            }
            .apply()
        Events.flush()
        return build(resp.config)
    }

    // Приватный ключ кладём в [Interface] серверного конфига. Если действует
    // конфиг заказа, он парсится как есть, без ключа устройства.
    private fun build(serverConfig: String): Config {
        // While ad-free is active, an order config replaces the server config entirely.
        val orderConf = orderConfig()
        if (orderConf != null) {
            return Config.parse(orderConf.byteInputStream())
        }
        // replaceFirst touches only the first "[Interface]"; if the server config lacks that
        // header, no private key is inserted.
        val withKey = serverConfig.replaceFirst(
            "[Interface]",
            "[Interface]\nPrivateKey = ${keyPair().privateKey.toBase64()}",
        )
        return Config.parse(withKey.byteInputStream())
    }

    private const val PREF_KEY = "private_key"
    private const val PREF_CONFIG = "config"
    private const val PREF_TOKEN = "token"
    private const val PREF_TTL = "ttl_days"
    private const val PREF_LAST = "last_connected"
    private const val PREF_FETCHED = "fetched_at"
    private const val PREF_AD_FREE_UNTIL = "ad_free_until"
    // Конфиг заказа; учитывается, только пока isAdFree.
    private const val PREF_ORDER_CONFIG = "order_config"
    // APK-код, под которым выдан хранимый конфиг.
    private const val PREF_APK_CODE = "apk_code"

    private const val DAY_MS = 24L * 60 * 60 * 1000
}
