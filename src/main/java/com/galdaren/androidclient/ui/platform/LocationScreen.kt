/*
 * Compose screen for sharing an approximate city and country with the server. On first composition
 * it loads the stored status through the controller's "user_location.get" RPC. Edits and switch
 * changes go back through LocationSharing.save. Every asynchronous action runs through the local
 * work helper, which uses the busy flag to disable controls and shows any failure in the error
 * text. The automatic and background switches are stored in LocationSharing's options and stay
 * disabled until sharing is on.
 */
package com.galdaren.androidclient.ui.platform

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.galdaren.androidclient.platform.LocationSharing
import com.galdaren.androidclient.platform.PlatformWorker
import com.galdaren.androidclient.platform.pt
import com.galdaren.androidclient.repository.ClientController
import com.galdaren.androidclient.ui.Form
import com.galdaren.androidclient.ui.Group
import com.galdaren.androidclient.ui.Page
import com.galdaren.androidclient.ui.SwitchRow
import com.galdaren.androidclient.ui.ValueRow
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun LocationScreen(
    controller: ClientController,
    back: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so that recompositions reuse one instance, whose stored options seed the auto and
    // background switches below.
    val sharing = remember { LocationSharing(context) }
    val scope = rememberCoroutineScope()
    var shared by remember { mutableStateOf(false) }
    var location by remember { mutableStateOf("") }
    var updated by remember { mutableStateOf("") }
    // Stored options are read only on first composition; later changes are written back through
    // setAutomatic and setBackground.
    var auto by remember {
        mutableStateOf(sharing.options.getBoolean("location_auto", false))
    }
    var background by remember {
        mutableStateOf(sharing.options.getBoolean("location_background", false))
    }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs the block unless another one is in progress, tracking busy state and errors.
    fun work(block: suspend () -> Unit) {
        // A tap that arrives while an earlier block is still marked busy is dropped rather than
        // queued.
        if (busy) return
        scope.launch {
            busy = true
            error = null
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen cancels the scope without
                // showing the cancellation as an error message.
                throw e
            } catch (e: Exception) {
                error = e.localizedMessage
            } finally {
                // Runs after success, failure or cancellation, so the controls are re-enabled in
                // every case.
                busy = false
            }
        }
    }

    // Replaces whatever is in the text field with the result of sharing.current(); callers check
    // or request the location permission first.
    fun current() {
        work {
            location = sharing.current()
        }
    }

    // Granting the permission continues straight into current(); denying it shows a hint and
    // leaves the field unchanged.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) current()
        else error = "Allow approximate location or enter your city manually."
    }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        work {
            val status = controller.rpc("user_location.get")
            shared = status.optBoolean("shared")
            location = text(status, "location")
            // optString returns the text "null" for a JSON null; it is mapped to empty (as text()
            // does above), so the field stays empty and the Updated row stays hidden.
            updated = status.optString("updated_at")
                .takeIf { it != "null" }
                .orEmpty()
        }
    }
    fun save() {
        work {
            val status = sharing.save(controller, shared, location)
            updated = status.optString("updated_at")
            // The error field doubles as a status line, so the confirmation appears in the same
            // Text as failures.
            error = "Location saved"
        }
    }

    Page(tr("ios.user_location.d44ee385d6"), back) { padding ->
        Form(padding) {
            Group {
                SwitchRow(
                    title = "Share approximate location".pt(),
                    value = shared,
                    enabled = !busy,
                    body = "Galdaren receives the city and country you choose.".pt(),
                ) { enabled ->
                    if (!enabled) {
                        // Switching sharing off also clears both dependent switches in the UI and
                        // stops automatic updates before the save request is sent.
                        auto = false
                        background = false
                        sharing.setAutomatic(false)
                    }
                    work {
                        sharing.save(controller, enabled, location)
                        // Set only after the save succeeds, so a failed request leaves the switch
                        // in its old position with the error shown.
                        shared = enabled
                    }
                }
                OutlinedTextField(
                    value = location,
                    onValueChange = { location = it.take(300) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("City and country".pt()) }
                )
                // Enabled only while sharing is on. Without the permission it launches the
                // request, and its callback then runs current().
                Button(
                    onClick = {
                        if (sharing.permitted()) current()
                        else permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    },
                    enabled = shared && !busy
                ) { Text("Use current coarse location".pt()) }
                Button(onClick = ::save, enabled = !busy) {
                    Text("Save location".pt())
                }
                // Hidden while updated is blank, for example when the loaded status had no
                // updated_at.
                if (updated.isNotBlank()) {
                    ValueRow("Updated".pt(), updated)
                }
                SwitchRow(
                    title = "Update automatically".pt(),
                    value = auto,
                    enabled = shared && !busy,
                    body = "Refresh your city while the app is connected.".pt(),
                ) { enabled ->
                    auto = enabled
                    // The preference is stored before the permission is asked. A denial leaves
                    // auto on and only shows the hint message.
                    sharing.setAutomatic(enabled)
                    if (enabled && !sharing.permitted()) {
                        permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    }
                }
                SwitchRow(
                    title = "Allow background updates".pt(),
                    value = background,
                    enabled = shared && auto,
                    body = "Optional. In Android settings choose Allow all the time for Location. Android controls when updates run.".pt(),
                ) { enabled ->
                    background = enabled
                    sharing.setBackground(enabled)
                    if (enabled) {
                        // Scheduling happens whether or not the background permission is already
                        // held.
                        PlatformWorker.schedule(context)
                        // When permitted(true) is false, this opens the app's system details page,
                        // where the body text tells the user to choose Allow all the time.
                        if (!sharing.permitted(true)) context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                    }
                }
                // Checked again on every recomposition, so the warning disappears once the
                // permission is granted and the screen redraws.
                if (background && !sharing.permitted(true)) Text("Background location permission is missing. Foreground and manual updates remain available.".pt())
                if (busy) LinearProgressIndicator()
                // Shows either the last failure message or the save confirmation.
                error?.let { Text(it.pt()) }
            }
        }
    }
}
