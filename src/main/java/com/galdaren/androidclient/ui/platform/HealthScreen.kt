package com.galdaren.androidclient.ui.platform

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import com.galdaren.androidclient.data.CredentialStore
import com.galdaren.androidclient.platform.HealthSync
import com.galdaren.androidclient.platform.PlatformState
import com.galdaren.androidclient.platform.PlatformWorker
import com.galdaren.androidclient.platform.pt
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.Form
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.Page
import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.tr
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Health sharing: the `platform_options` switches HealthSync, PlatformWorker and GaldarenApplication
 * read, Health Connect's permissions, a sync now, the last sync and the last error. [health] is the
 * app's HealthSync unless one (with its own Health Connect client) is given.
 */
@Composable
fun HealthScreen(
    controller: ClientController,
    back: () -> Unit,
    health: HealthSync? = null,
) {
    val context = LocalContext.current
    val sync = remember { health ?: HealthSync(context) }
    val options = sync.options
    val scope = rememberCoroutineScope()
    var enabled by remember { mutableStateOf(options.getBoolean("health_enabled", false)) }
    var background by remember { mutableStateOf(options.getBoolean("health_background", false)) }
    var granted by remember { mutableStateOf(emptySet<String>()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(options.getString("health_last_error", null)) }
    val available = sync.sdkStatus == HealthConnectClient.SDK_AVAILABLE
    fun lastSync() = runCatching {
        CredentialStore(context).load()?.let { PlatformState(context).read(it).optJSONObject("health")?.optLong("last_sync") }
    }.getOrNull()?.takeIf { it > 0 }?.let { DateFormat.getDateTimeInstance().format(Date(it)) }
    var synced by remember { mutableStateOf(lastSync()) }

    // Runs the block unless another one is in progress, tracking busy state and errors.
    fun work(block: suspend () -> Unit) {
        if (busy) return
        scope.launch {
            busy = true
            error = null
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.localizedMessage
            } finally {
                busy = false
            }
        }
    }

    // The granted set is read again after Health Connect's permission screen returns.
    fun reload() = scope.launch { granted = runCatching { sync.permissions() }.getOrDefault(emptySet()) }
    val permissions = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { reload() }
    LaunchedEffect(Unit) { reload() }
    fun request(wanted: Set<String>) {
        if (available && !granted.containsAll(wanted)) permissions.launch(wanted)
    }

    Page(tr("ios.health_activity_and_sleep.title"), back) { padding ->
        Form(padding) {
            Group {
                if (!available) Text("Install or update Health Connect".pt())
                SwitchRow(
                    title = "Share activity and sleep".pt(),
                    value = enabled,
                    enabled = !busy,
                    body = "Galdaren reads exercise sessions, daily steps and sleep from Health Connect and sends them to your paired Galdaren server.".pt(),
                ) { on ->
                    enabled = on
                    if (!on) background = false
                    options.edit().putBoolean("health_enabled", on).apply { if (!on) putBoolean("health_background", false) }.apply()
                    if (on) request(HealthSync.readPermissions)
                }
                Button(onClick = { permissions.launch(HealthSync.readPermissions + if (sync.supportsBackground()) setOf(HealthSync.backgroundPermission) else emptySet()) }, enabled = available && !busy) {
                    Text("Health Connect permissions".pt())
                }
                SwitchRow(
                    title = "Sync in the background".pt(),
                    value = background,
                    enabled = enabled && !busy && sync.supportsBackground(),
                    body = "Android decides when background syncs run.".pt(),
                ) { on ->
                    background = on
                    options.edit().putBoolean("health_background", on).apply()
                    if (on) {
                        PlatformWorker.schedule(context)
                        request(setOf(HealthSync.backgroundPermission))
                    }
                }
                // Left enabled so that HealthSync's own checks explain why a sync cannot run.
                Button(onClick = { work { sync.sync(controller); synced = lastSync() } }, enabled = !busy) {
                    Text("Sync now".pt())
                }
                synced?.let { ValueRow("Last sync".pt(), it) }
                if (busy) LinearProgressIndicator()
                error?.let { Text(it.pt()) }
            }
        }
    }
}
