/*
 * Shows a button row label, passing Approve when allow is true and Reject otherwise to tr.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ApprovalButtonLabel(allow: Boolean) {
    Text(tr(if (allow) "Approve" else "Reject"))
}
