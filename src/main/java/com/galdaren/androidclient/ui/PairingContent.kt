/*
 * Builds the pairing screen body as one vertical column: a QR scan button that hands a configured
 * scan request to the caller's launcher, two text fields bound to the caller's state holders, a
 * manual pairing button, then a language picker and two legal links. All state belongs to the
 * caller and is read and written in place, so this function keeps none of its own. While busy is
 * true, the scan button, both fields and the manual pairing button are disabled, and a progress
 * bar with a waiting message appears. The scan result is not read here; it comes back through the
 * launcher's own callback.
 */
package com.galdaren.androidclient.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Button contents are kept as top-level lambdas, so each recomposition passes the same instances
 * to the buttons below.
 */
private val scanButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.QrCodeScanner, null, Modifier.size(20.dp))
    Spacer(Modifier.width(8.dp))
    Text(tr("ios.scan_mac_qr.6a8390f38e"), fontWeight = FontWeight.SemiBold)
}

private val pairManuallyButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("ios.pair_manually.b09561fd4d"), fontWeight = FontWeight.SemiBold)
}

private val privacyButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("ios.privacy.b41754b0b3"))
}

private val termsButtonContent: @Composable RowScope.() -> Unit = {
    Text(tr("ios.terms.68e56c1ed9"))
}

/**
 * Body of the pairing screen: QR scan, manual code/key entry, language choice and legal links.
 * [pair] starts pairing with the entered code and key.
 */
@Composable
internal fun PairingContent(
    scan: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    strings: ClientStrings,
    code: MutableState<String>,
    pairingKey: MutableState<String>,
    preferences: ClientPreferences,
    busy: MutableState<Boolean>,
    uri: UriHandler,
    pair: (String, String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The scan accepts QR codes only, with the beep off and orientation unlocked. Its prompt
        // comes from strings, while the other labels here use tr.
        Button(
            onClick = {
                scan.launch(
                    ScanOptions()
                        .setDesiredBarcodeFormats("QR_CODE")
                        .setPrompt(strings("Scan QR code"))
                        .setBeepEnabled(false)
                        .setOrientationLocked(false)
                )
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
            enabled = !busy.value,
            shape = RoundedCornerShape(12.dp),
            content = scanButtonContent,
        )
        // Each edit writes straight into the caller's state, so pair always receives the latest
        // text. The label adds " / URL" to the translated code label.
        PairingField(
            code.value,
            { code.value = it },
            tr("ios.pairing_code.309e30fcef") + " / URL",
            "pairing-code",
            !busy.value,
        )
        PairingField(
            pairingKey.value,
            { pairingKey.value = it },
            tr("ios.pairing_key.536b7cdf3d"),
            "pairing-key",
            !busy.value,
        )
        // The button is enabled only when code is non-blank and nothing is busy. The key is not
        // checked, so code "ABC" with an empty key still enables it and calls pair("ABC", "").
        // Both values are passed untrimmed.
        Button(
            onClick = { pair(code.value, pairingKey.value) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp).testTag("pair-manually"),
            enabled = code.value.isNotBlank() && !busy.value,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.primary,
                disabledContainerColor = MaterialTheme.colorScheme.background,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            ),
            content = pairManuallyButtonContent,
        )
        // These two elements are composed only while busy is true and leave the layout when it
        // turns false.
        if (busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text(
                tr("ios.waiting_for_mac_confirmation.6373960492"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        HorizontalDivider()
        // The choices are languages plus a "system" entry added at the end. The current value
        // comes from preferences.language, and a pick goes to preferences.updateLanguage.
        InlineChoiceRow(
            tr("ios.language.89b86ab0e6"),
            preferences.language,
            languages + ("system" to tr("ios.language.phone_language.d857e7d96d")),
            preferences::updateLanguage,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both links take their lang parameter from strings.code. They follow the strings
            // object passed in, not preferences.language directly.
            TextButton(
                onClick = { uri.openUri("https://www.client-app.example/privacy.php?lang=" + strings.code) },
                content = privacyButtonContent,
            )
            // A middle-dot separator sits between the two links in the muted onSurfaceVariant
            // colour.
            Text("\u00b7", color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(
                onClick = { uri.openUri("https://www.client-app.example/terms.php?lang=" + strings.code) },
                content = termsButtonContent,
            )
        }
    }
}
