/*
 * Hosts the Compose UI over the application's shared repository and hands it any deep link as
 * observable state, which the UI clears through consumeLink once it has acted on it. onStart and
 * onStop report visibility to the application. On a fresh start on Android 13 or later, a
 * coroutine waits for pairing and then asks for notification permission.
 */
package com.galdaren.androidclient

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.galdaren.androidclient.platform.GaldarenApplication
import com.galdaren.androidclient.ui.ClientPreferences
import com.galdaren.androidclient.ui.GaldarenClientApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The app's one screen; galdaren://pair and galdaren://session links reach it as the intent's data. */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a link set by onNewIntent recomposes GaldarenClientApp with the new
     * initialLink; consumeLink resets it to null.
     */
    private var link by mutableStateOf<String?>(null)
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its intent, so its link, already consumed, is not taken again.
        if (savedInstanceState == null) link = intent?.dataString
        // Alerts need POST_NOTIFICATIONS from Android 13 on: asked once a start, as soon as the app is paired.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) lifecycleScope.launch {
            (application as GaldarenApplication).repository.state.first { it.paired }
            // first suspends until a state with paired true arrives. The dialog is shown only when
            // the permission is not already granted, and the result callback ignores the answer.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val preferences = ClientPreferences(this)
        setContent {
            // The controller is the same repository instance the application holds, so the UI and
            // the lifecycle calls below act on one connection.
            GaldarenClientApp(controller = (application as GaldarenApplication).repository, preferences = preferences, initialLink = link, consumeLink = { link = null })
        }
    }

    override fun onStart() {
        super.onStart()
        (application as GaldarenApplication).setForeground(true)
    }

    override fun onStop() {
        (application as GaldarenApplication).setForeground(false)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A link opened while the activity is alive arrives here rather than through onCreate;
        // setIntent keeps intent pointing at the newest one.
        link = intent.dataString
    }
}
