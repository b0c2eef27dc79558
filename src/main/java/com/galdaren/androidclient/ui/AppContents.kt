/*
 * Holds the composable pieces that the pairing and app settings screens put into their image,
 * icon, button and row slots, each kept as a lambda value so a caller can pass it straight in.
 * Button contents take a RowScope receiver, and the version rows take a ColumnScope receiver, to
 * match the layout each one is placed in. No state is kept; every piece reads only drawables,
 * icons, theme colors and catalog text when it is composed.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdaren.androidclient.R

/**
 * Icon, button and row contents of the pairing and app settings screens.
 */
object AppContents {
    /**
     * The size is applied before the clip, so the 22 dp corners round the full 86 dp box. The test
     * tag lets UI tests find the image, which has no content description.
     */
    internal val pairingIcon: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.galdaren_icon),
            contentDescription = null,
            modifier = Modifier
                .size(86.dp)
                .clip(RoundedCornerShape(22.dp))
                .testTag("pairing-icon"),
        )
    }

    /**
     * The 19 dp icon and 8 dp gap match pairManuallyButtonContent, so the two buttons line up.
     */
    internal val scanQrCodeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QrCodeScanner, null, Modifier.size(19.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            tr("ios.scan_qr_code.e7d8c30678"),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Runs in the button's RowScope, so the icon, the 8 dp spacer and the label sit in one row. A
     * change to the 19 dp size, the gap or the 17 sp semibold text here needs the same change in
     * scanQrCodeButtonContent.
     */
    internal val pairManuallyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Link, null, Modifier.size(19.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            tr("ios.pair_manually.046c5f5c16"),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Plain text with no icon, so this button and the terms button keep the button's default text
     * style rather than the pairing buttons' 17 sp semibold.
     */
    internal val privacyButtonContent: @Composable RowScope.() -> Unit = {
        Text(tr("Privacy"))
    }

    /**
     * Uses the plain word as its key, as privacyButtonContent does, rather than a dotted catalog
     * key.
     */
    internal val termsButtonContent: @Composable RowScope.() -> Unit = {
        Text(tr("Terms"))
    }

    /**
     * This icon has no text beside it, so it carries its own description, unlike the button icons.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Settings, tr("ios.app_settings.d69225a7d4"))
    }

    /**
     * Shows the app name before the version number, while versionValueRow shows the number alone.
     * The ColumnScope receiver lets it drop straight into a Group or Form column.
     */
    internal val versionRowValue: @Composable ColumnScope.() -> Unit = {
        ValueRow(tr("Version"), "Galdaren 2.0.34 (3877)")
    }

    /**
     * Uses the theme's error color to mark disconnecting as destructive, the same color
     * SettingsLink gives ButtonRole.Destructive.
     */
    internal val disconnectButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            tr("ios.server.ui.disconnect_device"),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The version is hard-coded here and in versionRowValue, so both must change together.
     */
    internal val versionValueRow: @Composable ColumnScope.() -> Unit = {
        ValueRow(tr("Version"), "2.0.34 (3877)")
    }
}
