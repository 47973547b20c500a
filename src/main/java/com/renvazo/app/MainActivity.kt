/*
 * Hosts the app's single Compose screen, which connects and disconnects the tunnel and shows a
 * timer for the ad-gated session. Screen collects Vpn.state and Vpn.sessionEnd as Compose state
 * and combines them with its local busy, error and preparing flags into one Phase. That Phase
 * drives the toggle's click handling, the headline and the hint line. Connect and disconnect both
 * run through launchAction, which sets busy, clears the old error and turns any exception into
 * text with describe. Connecting first goes through VpnService.prepare and, when needed, the
 * system consent screen.
 */
package com.renvazo.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.backend.BackendException
import org.amnezia.awg.backend.Tunnel

/** The only activity. All UI is Compose. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) Events.log("app_start") // first launch, not recreation

        // Edge-to-edge is switched on before the content is set, so the safeDrawingPadding in
        // Screen is what keeps the UI clear of the system bars.
        enableEdgeToEdge()

        setContent(content = ComposableSingletonsMainActivityKt.appContent)
    }

    /**
     * endSession is skipped on a configuration change and while the tunnel is still up, so a
     * running session outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The activity is finishing for good (not a configuration change) and
        // the tunnel is down: close the session.
        if (isFinishing && !isChangingConfigurations && !Vpn.up) Vpn.endSession()
    }
}

/**
 * Fixed light palette. The surfaceContainer roles reuse the background and surface colours, so
 * Material components drawn on containers match the screen.
 */
internal val LightColors: ColorScheme =
    lightColorScheme(
        primary = Color(0xFF1F7A5C),
        onPrimary = Color.White,
        background = Color(0xFFF4F4F1),
        onBackground = Color(0xFF1B1B1B),
        surface = Color.White,
        onSurface = Color(0xFF1B1B1B),
        surfaceVariant = Color(0xFFDCDCD5),
        onSurfaceVariant = Color(0xFF77776F),
        error = Color(0xFFC62F2F),
        outline = Color(0xFFE2E2DC),
        outlineVariant = Color(0xFFE2E2DC),
        surfaceContainer = Color(0xFFF4F4F1),
        surfaceContainerHigh = Color.White,
        surfaceContainerLow = Color.White,
    )

/**
 * Dark counterpart of LightColors, with the same mapping of container roles onto background and
 * surface.
 */
internal val DarkColors: ColorScheme =
    darkColorScheme(
        primary = Color(0xFF2FBF8C),
        onPrimary = Color(0xFF062519),
        background = Color(0xFF111211),
        onBackground = Color(0xFFF1F1EC),
        surface = Color(0xFF1C1D1B),
        onSurface = Color(0xFFF1F1EC),
        surfaceVariant = Color(0xFF2B2C2A),
        onSurfaceVariant = Color(0xFF9A9A92),
        error = Color(0xFFFF6B6B),
        outline = Color(0xFF2E2F2C),
        outlineVariant = Color(0xFF2E2F2C),
        surfaceContainer = Color(0xFF111211),
        surfaceContainerHigh = Color(0xFF1C1D1B),
        surfaceContainerLow = Color(0xFF1C1D1B),
    )

/**
 * Whole main screen. It is either the ad gate or the title, the toggle and the status block, all
 * recomposed from the Vpn flows and the local flags below.
 */
@Suppress("DEPRECATION")
@Composable
internal fun Screen() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // collectAsState makes each emission of Vpn.state or Vpn.sessionEnd recompose Screen.
    val state by Vpn.state.collectAsState()
    val sessionEndMs by Vpn.sessionEnd.collectAsState()

    // True only while no config is cached. It is cleared after the first Access.config attempt
    // whether that succeeds or fails.
    var preparing by remember { mutableStateOf(!Access.hasConfig) }
    // True while launchAction runs. Together with onTunnel it chooses between Connecting and
    // Disconnecting.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showHint by remember { mutableStateOf(false) }
    // Only this flag is rememberSaveable, so an open settings sheet survives rotation while the
    // other flags reset.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    // Remaining time is computed as sessionEndMs - nowMs, so both values must be on the
    // elapsedRealtime clock.
    var nowMs by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }

    // Only Tunnel.State.UP counts as on. Every other state leaves the toggle in Off or Error.
    val onTunnel = state == Tunnel.State.UP

    // Без сети при первой загрузке конфига показываем экран ошибки с возможностью повторить.
    LaunchedEffect(Unit) {
        // With a cached config, only the APK code is synced. Its failure is swallowed, so the
        // screen never shows an error for it.
        if (Access.hasConfig) {
            try {
                Access.syncApkCode()
            } catch (e: Exception) {
            }
        } else {
            try {
                Access.config()
            } catch (e: Exception) {
                // Because Phase checks error before preparing, a failed first load shows Error
                // even though preparing is cleared just after.
                error = e.describe(context)
            }
            preparing = false
        }
    }

    // Результат системного запроса разрешения VPN: при согласии подключаемся.
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Consent granted: connect with the same busy and error handling as a direct connect.
            connect(scope, context, { busy = it }, { error = it })
        } else {
            // Consent declined: the message alone moves the screen into Phase.Error.
            error = context.getString(R.string.error_permission)
        }
    }

    // Android 13+: запрашиваем разрешение на уведомления.
    val notificationsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* результат не используется */ }
    // Runs once per entry into composition and only on API 33+. The result is ignored, so refusing
    // notifications does not block connecting.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) notificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Однократно при первом подключении: запрос исключения из оптимизации батареи
    // и подсказка про фоновую работу.
    LaunchedEffect(onTunnel) {
        // The flag is written before the request, so the prompt and hint appear at most once even
        // if the request fails.
        if (onTunnel && !prefs.getBoolean("background_hint_shown", false)) {
            prefs.edit().putBoolean("background_hint_shown", true).apply()
            requestIgnoreBatteryOptimizations(context)
            showHint = true
        }
    }

    // Таймер сеанса обновляется раз в секунду, пока он активен.
    LaunchedEffect(sessionEndMs) {
        // Each tick updates nowMs and recomposes the timer text. A new sessionEndMs restarts the
        // effect, and null ends the loop.
        while (sessionEndMs != null) {
            nowMs = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }

    // Snapshot of the ad-free status. It is re-read only through the settings sheet's callback.
    var adFree by remember { mutableStateOf(Access.isAdFree) }
    val adsOn by Ads.enabled.collectAsState()

    // Если реклама отключена, обновляем её состояние.
    LaunchedEffect(Unit) {
        // Checked once on first composition. A refresh that enables ads flips adsOn and can bring
        // up the ad gate.
        if (!Ads.enabled.value) Ads.refresh()
    }

    // Без сеанса и без премиума сначала показываем рекламу; после показа начинается сеанс.
    if (sessionEndMs == null && !onTunnel && !adFree && adsOn) {
        // The return skips the rest of Screen. Once startSession makes sessionEndMs non-null, the
        // gate condition fails and the main UI is composed.
        AdScreen(onDone = { Vpn.startSession() })
        return
    }

    // Order sets priority. For example, busy with the tunnel up gives Disconnecting, and an error
    // while preparing is still true gives Error.
    val phase =
        when {
            busy -> if (onTunnel) Phase.Disconnecting else Phase.Connecting
            onTunnel -> Phase.On
            error != null -> Phase.Error
            preparing -> Phase.Preparing
            else -> Phase.Off
        }

    if (showHint) BackgroundHintDialog { showHint = false }

    if (showSettings) {
        // The callbacks, in order, reopen the background hint, re-read the ad-free status and
        // close the sheet.
        SettingsSheet(
            { showHint = true },
            { adFree = Access.isAdFree },
            { showSettings = false },
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Верхняя строка: кнопка настроек маленькая, без фона, в углу справа.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, end = 14.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            IconButton(onClick = { showSettings = true }, modifier = Modifier.size(48.dp)) {
                ComposableSingletonsMainActivityKt.settingsIcon()
            }
        }

        // Название и кнопка по центру свободного места.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(34.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.app_name),
                fontSize = 46.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = (-0.04).em,
            )
            // Clicks in Preparing, Connecting and Disconnecting do nothing, so an action cannot
            // start while another is in flight.
            Toggle(
                phase = phase,
                onClick = {
                    when (phase) {
                        // Disconnect goes through launchAction, so busy and error handling match
                        // connect.
                        Phase.On -> launchAction(scope, context, { busy = it }, { error = it }) { disconnectVpn() }
                        Phase.Off, Phase.Error -> {
                            // prepare returns null when consent is already held. The app then
                            // connects at once; otherwise the system screen opens and vpnLauncher
                            // handles the answer.
                            val intent = VpnService.prepare(context)
                            if (intent != null) vpnLauncher.launch(intent) else connect(scope, context, { busy = it }, { error = it })
                        }
                        Phase.Preparing, Phase.Connecting, Phase.Disconnecting -> Unit
                    }
                },
            )
        }

        // Нижний блок: статус и подсказка.
        val headline =
            stringResource(
                when (phase) {
                    // Each Phase maps to its own headline string. A new Phase value has to be
                    // added here as well.
                    Phase.On -> R.string.phase_on
                    Phase.Off -> R.string.phase_off
                    Phase.Error -> R.string.phase_error
                    Phase.Preparing -> R.string.phase_preparing
                    Phase.Connecting -> R.string.phase_connecting
                    Phase.Disconnecting -> R.string.phase_disconnecting
                },
            )
        // Оставшееся время сеанса — только без премиума.
        val session = sessionEndMs?.takeIf { !adFree }?.let { formatDuration(it - nowMs) }
        // Status block: the headline, plus one hint line chosen by priority.
        Column(
            modifier = Modifier.padding(start = 24.dp, end = 24.dp, bottom = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = headline,
                color = if (phase == Phase.Error) MaterialTheme.colorScheme.error else Color.Unspecified,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.01).em,
            )
            Spacer(Modifier.height(6.dp))
            val hint =
                when {
                    // Error comes first and shows the described message. The orEmpty is only there
                    // for a null error.
                    phase == Phase.Error -> error.orEmpty()
                    // Пока идёт подключение, вместо таймера показываем подсказку.
                    phase == Phase.Connecting -> stringResource(R.string.hint_connecting)
                    // session is non-null only with a running session and no ad-free status, so
                    // this line is the countdown.
                    session != null -> stringResource(R.string.time_left, session)
                    // Ad-free users with no countdown see the date their status lasts until.
                    adFree -> stringResource(R.string.ad_free_until, formatDate(Access.adFreeUntilMs))
                    else -> ""
                }
            // The tnum feature gives the digits equal widths, so the ticking timer does not shift
            // sideways.
            Text(
                text = hint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 14.sp, fontFeatureSettings = "tnum"),
            )
        }
    }
}

/**
 * Shared wrapper for tunnel actions. It marks busy, clears the previous error and runs the action.
 * Any Exception becomes described text, and busy is cleared after either outcome.
 */
private fun launchAction(
    scope: CoroutineScope,
    context: Context,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    action: suspend () -> Unit,
) {
    scope.launch {
        setBusy(true)
        setError(null)
        try {
            action()
        } catch (e: Exception) {
            setError(e.describe(context))
        }
        setBusy(false)
    }
}

/**
 * Connect through launchAction. Callers must have checked VPN consent first.
 */
private fun connect(
    scope: CoroutineScope,
    context: Context,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) = launchAction(scope, context, setBusy, setError) { Vpn.connect() }

/**
 * Подсказка про фоновую работу. Кнопка открывает системные настройки приложения;
 * на устройствах Xiaomi добавляется отдельный текст.
 */
@Composable
private fun BackgroundHintDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Manufacturer match ignores case, so both "Xiaomi" and "xiaomi" add the extra text.
    val miui = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
    val text =
        buildString {
            append(stringResource(R.string.background_text))
            if (miui) {
                append("\n\n")
                append(stringResource(R.string.background_text_miui))
            }
        }
    // The confirm button opens this app's system details page and then dismisses the dialog. The
    // dismiss button only closes it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsMainActivityKt.backgroundHintTitle,
        text = { Text(text) },
        confirmButton = {
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                    onDismiss()
                },
                content = ComposableSingletonsMainActivityKt.appSettingsLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsMainActivityKt.gotItLabel)
        },
    )
}

/**
 * Системный запрос исключения из оптимизации батареи, если приложение ещё не исключено.
 * Ошибка запуска интента игнорируется.
 */
private fun requestIgnoreBatteryOptimizations(context: Context) {
    val pm = context.getSystemService(PowerManager::class.java)
    // If the app is already exempt, nothing is shown.
    if (pm.isIgnoringBatteryOptimizations(context.packageName)) return
    try {
        context.startActivity(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}"),
            ),
        )
    } catch (e: Exception) {
    }
}

/**
 * Medium-length date in the device's default locale and time zone.
 */
private fun formatDate(epochMs: Long): String =
    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(epochMs))

/** Оставшееся время в виде ч:мм:сс или мм:сс; отрицательное значение считается нулём. */
internal fun formatDuration(millis: Long): String {
    // Negative input clamps to zero. For example, 3,725,400 ms gives 3725 s, shown as 1:02:05;
    // 125,000 ms gives 02:05.
    val total = maxOf(millis, 0L) / 1_000
    return if (total >= 3_600) {
        "%d:%02d:%02d".format(total / 3_600, (total / 60) % 60, total % 60)
    } else {
        "%02d:%02d".format(total / 60, total % 60)
    }
}

/** Понятный текст ошибки. */
fun Throwable.describe(context: Context): String =
    when (this) {
        is ApiException -> context.getString(R.string.error_server)
        is IOException -> context.getString(R.string.error_network)
        is NoHandshakeException -> context.getString(R.string.error_no_handshake)
        is BackendException ->
            if (reason == BackendException.Reason.VPN_NOT_AUTHORIZED) {
                // A backend refusal for lack of authorization gets the same text as declined
                // consent.
                context.getString(R.string.error_permission)
            } else {
                // Other backend failures show the reason's enum name inside the generic VPN error.
                context.getString(R.string.error_vpn, reason.name)
            }
        else -> context.getString(R.string.error_vpn, message ?: javaClass.simpleName)
    }
