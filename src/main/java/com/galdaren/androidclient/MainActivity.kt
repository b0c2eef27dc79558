package com.galdaren.androidclient

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdaren.androidclient.platform.GaldarenApplication
import com.galdaren.androidclient.ui.ClientPreferences
import com.galdaren.androidclient.ui.GaldarenClientApp

/** The app's one screen; galdaren://pair and galdaren://session links reach it as the intent's data. */
class MainActivity : ComponentActivity() {
    private var link by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps its intent, so its link, already consumed, is not taken again.
        if (savedInstanceState == null) link = intent?.dataString
        val preferences = ClientPreferences(this)
        setContent {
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
        link = intent.dataString
    }
}
