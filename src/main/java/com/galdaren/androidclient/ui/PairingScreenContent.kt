/*
 * Builds the pairing screen: a scrollable column with a title, then a centred area holding a
 * heading, instructions, a tinted surface with the pairing form and an error notice. The class
 * keeps the screen's states and collaborators and hands them to pairingActions. pairingActions
 * wraps PairingContent and supplies the callback that runs controller.pair on the given coroutine
 * scope. That callback raises busyState and clears errorState before pairing, then lowers
 * busyState afterwards. The notice below the form shows errorState first and falls back to the
 * error held in the client state.
 */
package com.galdaren.androidclient.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import com.galdaren.androidclient.model.ClientState
import com.galdaren.androidclient.repository.ClientController
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the shared mutable states rather than its own, so the caller owns the typed code, pairing
 * key, busy flag and error. The form and this screen read and write the same values.
 */
internal class PairingScreenContent(
    private val state: ClientState,
    private val launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val strings: ClientStrings,
    private val codeState: MutableState<String>,
    private val pairingKeyState: MutableState<String>,
    private val scope: CoroutineScope,
    private val controller: ClientController,
    private val preferences: ClientPreferences,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val handler: UriHandler
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Reserves 88dp of the box's height for the title row. For example, a maxHeight of 600dp
        // gives a minimum of 512dp. A maxHeight under 88dp gives 0dp rather than a negative
        // minimum.
        val minHeight = (boxScope.maxHeight - 88.dp).coerceAtLeast(0.dp)
        // Vertical scrolling lets the title plus the tall centred area exceed the screen on short
        // devices without clipping the form.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Galdaren",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 22.dp)
                    .testTag("pairing-title"),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
            // The minimum height together with Center alignment centres the card group vertically
            // in the remaining space whenever its content is shorter than that minimum.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = minHeight)
                    .padding(horizontal = 22.dp, vertical = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    Surface(
                        shape = RoundedCornerShape(22.dp),
                        color = MaterialTheme.colorScheme.surface,
                        shadowElevation = 8.dp
                    ) {
                    }

                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            text = tr("ios.pair_with_your_mac.0ee94c9156")
                        )
                        // Caps the instruction text at 340dp wide, so on wide screens it wraps
                        // into short centred lines instead of one long line.
                        Text(
                            fontSize = 15.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.widthIn(max = 340.dp),
                            text = tr("ios.scan_the_qr_code_from_galdaren_settings_or_enter_the_pairing_co.53287e97cc")
                        )
                    }

                    // In light theme the form sits on a fixed light grey tint. In dark theme it
                    // uses the scheme's surface colour. Either way it has no shadow.
                    Surface(
                        shape = RoundedCornerShape(18.dp),
                        color = if (isSystemInDarkTheme()) {
                            MaterialTheme.colorScheme.surface
                        } else {
                            Color(0xFFF5F5F9)
                        },
                        shadowElevation = 0.dp
                    ) {
                        pairingActions(
                            launcher = launcher,
                            strings = strings,
                            codeState = codeState,
                            pairingKeyState = pairingKeyState,
                            scope = scope,
                            controller = controller,
                            preferences = preferences,
                            busyState = busyState,
                            errorState = errorState,
                            handler = handler
                        )
                    }
                    // An error from a failed pairing attempt takes precedence. The client state's
                    // error appears only while errorState is null.
                    ErrorNotice(errorState.value ?: state.error)
                }
            }
        }
    }
}

/** The pairing form, pairing with the code and key as typed; a failure's message goes to [errorState]. */
@Composable
private fun pairingActions(
    launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    strings: ClientStrings,
    codeState: MutableState<String>,
    pairingKeyState: MutableState<String>,
    scope: CoroutineScope,
    controller: ClientController,
    preferences: ClientPreferences,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    handler: UriHandler
) = PairingContent(launcher, strings, codeState, pairingKeyState, preferences, busyState, handler) { code, key ->
    scope.launch {
        // Both values are set before the call starts, so the form sees the busy flag at once and
        // an earlier failure's message is cleared for this attempt.
        busyState.value = true; errorState.value = null
        // CancellationException is rethrown so that cancelling the scope stops the coroutine
        // instead of being shown as a pairing error. Any other exception's localizedMessage is
        // stored, which may itself be null. The finally block resets busyState in every outcome,
        // including cancellation.
        try { controller.pair(code, key) } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { errorState.value = exception.localizedMessage } finally { busyState.value = false }
    }
}
