package com.renvazo.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The settings sheet: promo code, background work, support and privacy, and the version.
 * [onBackgroundHint] opens the main screen's background hint, [onAdFreeChanged] tells it that a
 * code was applied, [onDismiss] closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(onBackgroundHint: () -> Unit, onAdFreeChanged: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showPromo by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf<String?>(null) }
    val open = { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        SettingsItem(R.string.settings_promo) { showPromo = true }
        SettingsItem(R.string.settings_background, onBackgroundHint)
        SettingsItem(R.string.settings_support) { open("https://t.me/${BuildConfig.BOT_USERNAME}") }
        SettingsItem(R.string.settings_privacy) { open("${Api.baseUrl}/privacy") }
        Text(
            text = stringResource(R.string.settings_footer, BuildConfig.VERSION_NAME),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }

    if (showPromo) {
        AlertDialog(
            onDismissRequest = { showPromo = false },
            title = ComposableSingletonsSettingsSheetKt.promoTitle,
            text = {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = ComposableSingletonsSettingsSheetKt.promoHintLabel,
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPromo = false
                        scope.launch {
                            answer =
                                try {
                                    if (Access.applyPromo(code)) {
                                        onAdFreeChanged()
                                        context.getString(R.string.promo_ok)
                                    } else {
                                        context.getString(R.string.promo_bad)
                                    }
                                } catch (e: Exception) {
                                    e.describe(context)
                                }
                        }
                    },
                    content = ComposableSingletonsSettingsSheetKt.applyLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { showPromo = false }, content = ComposableSingletonsSettingsSheetKt.cancelLabel)
            },
        )
    }

    answer?.let {
        AlertDialog(
            onDismissRequest = { answer = null },
            text = { Text(it) },
            confirmButton = {
                TextButton(onClick = { answer = null }, content = ComposableSingletonsSettingsSheetKt.gotItLabel)
            },
        )
    }
}

@Composable
private fun SettingsItem(title: Int, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(stringResource(title)) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
