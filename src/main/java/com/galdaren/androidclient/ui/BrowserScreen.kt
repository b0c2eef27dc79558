/*
 * Drives the browser screen through one RPC state. browser.get fills rpc.data with the tabs, and
 * browser.screenshot puts a tab's decoded image into a map keyed by tab id. The selected tab id
 * lives in a string state, where empty means none, and is read through selectedTab. Screenshots
 * are cached per tab, so choosing a tab again reuses its bytes unless a refresh fetches them anew.
 */
package com.galdaren.androidclient.ui

import android.util.Base64
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galdaren.androidclient.repository.ClientController

/** The host's browser: its tabs, a URL to open in the selected one, and that tab's page and screenshot. */
@Composable
fun BrowserScreen(controller: ClientController, back: () -> Unit) {
    val rpc = rememberRpc(controller)
    val addresses = remember { mutableStateMapOf<String, String>() }
    val images = remember { mutableStateMapOf<String, ByteArray>() }
    // Starts empty, so the first browser.get reply picks a tab for it.
    val tab = remember { mutableStateOf("") }
    // The first tab is selected when none is yet; the selected tab's screenshot is fetched after the tabs.
    fun refresh() = rpc.call("browser.get") { reply ->
        if (selectedTab(tab) == null) tab.value = objects(reply, "tabs").firstOrNull()?.let { text(it, "id") }.orEmpty()
        selectedTab(tab)?.let { browserScreenshot(rpc, images, it) }
    }
    // The Unit key makes the first load run once, when the screen enters composition, and not on
    // each recomposition.
    LaunchedEffect(Unit) { refresh() }
    val tabs = objects(rpc.data, "tabs")
    Page(tr("ios.browser.54a2cf5e63"), back, { refresh() }) { padding ->
        Form(padding) {
            if (tabs.isNotEmpty()) Group {
                // Each option is labelled by the tab's title, or by its URL when the title is
                // empty.
                ChoiceRow(tr("Tab"), tab.value, tabs.associate { text(it, "id") to text(it, "title").ifEmpty { text(it, "url") } }) {
                    tab.value = it
                    // Only a tab with no cached screenshot is fetched here, while refresh always
                    // fetches the selected tab's screenshot again.
                    if (images[it] == null) browserScreenshot(rpc, images, it)
                }
            }
            // Passes null as the tab when the selected id is not among the listed tabs. The
            // trailing call runs the content in this Form's ColumnScope.
            BrowserFormContent(rpc, addresses, tabs.firstOrNull { text(it, "id") == tab.value }, tab, images)(this)
        }
    }
}

/** The selected tab's id, or null while none is selected. */
internal fun selectedTab(tab: MutableState<String>): String? = tab.value.ifEmpty { null }

/** Fetches a tab's screenshot (base64 "image") into [images]; merged, so the tab list stays. */
internal fun browserScreenshot(rpc: RpcScreenState, images: SnapshotStateMap<String, ByteArray>, tab: String) =
    rpc.call("browser.screenshot", obj("tab" to tab), merge = true) { images[tab] = Base64.decode(text(it, "image"), Base64.DEFAULT) }
