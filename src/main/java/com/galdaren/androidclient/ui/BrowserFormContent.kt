/*
 * Renders the browser screen as a composable lambda over a ColumnScope. It shows the RPC status
 * and then, for the selected tab, an address field with an Open button, that tab's screenshot and
 * the current page's title, status and URL. Draft addresses and screenshot bytes live in shared
 * snapshot maps keyed by tab, so each tab keeps its own text and image. Open sends "browser.open",
 * and on completion a new screenshot is fetched only if the same tab is still selected.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.json.JSONObject

internal class BrowserFormContent(
    private val rpc: RpcScreenState,
    private val addresses: SnapshotStateMap<String, String>,
    private val current: JSONObject?,
    private val tabState: MutableState<String>,
    private val images: SnapshotStateMap<String, ByteArray>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        RpcStatus(rpc)
        selectedTab(tabState)?.also { tab ->
            val address = addresses[tab].orEmpty()
            Group(tr("ios.browser.54a2cf5e63")) {
                OutlinedTextField(
                    value = address,
                    onValueChange = remember(tab) { { addresses[tab] = it } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr("URL")) },
                    singleLine = true,
                )
                Button(
                    onClick = remember(rpc, address, tab) {
                        {
                            rpc.call(
                                "browser.open",
                                obj("url" to address.trim(), "tab" to tab),
                            ) {
                                // Only refresh the screenshot if the user is still on the same tab
                                if (selectedTab(tabState) == tab) {
                                    browserScreenshot(rpc, images, tab)
                                }
                            }
                        }
                    },
                    enabled = !rpc.busy && address.isNotBlank(),
                ) { Text(tr("Open")) }
            }
            Group(tr("ios.screenshots.597b6356e6")) {
                images[tab]?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = tr("Screenshot"),
                        modifier = Modifier.fillMaxWidth().heightIn(max = 700.dp),
                    )
                }
                // The hint appears only when there is no image and nothing is loading, so during a
                // fetch neither the image nor the hint is shown.
                if (images[tab] == null && !rpc.busy) {
                    Text(
                        tr("ios.not_checked.22705e738a"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            current?.let { screen ->
                Group(tr("Status")) {
                    ValueRow(tr("Title"), text(screen, key = "title"))
                    ValueRow(tr("Status"), text(screen, key = "status"))
                    SelectionContainer {
                        Text(
                            text(screen, key = "url"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        } ?: run {
            // While a call is running, only the RPC status is shown and the placeholder is hidden.
            if (!rpc.busy) Group {
                Text(tr("No tab selected"))
            }
        }
    }
}
