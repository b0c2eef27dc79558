/*
 * Resolves texts outside Compose by building a ClientStrings for the language saved in
 * client_appearance, and inside Compose through tr.
 */
package com.galdaren.androidclient.platform

import android.content.Context
import androidx.compose.runtime.Composable
import com.galdaren.androidclient.ui.ClientStrings
import com.galdaren.androidclient.ui.tr

/** The platform's side of ClientStrings: texts for notifications and platform dialogs in the app's language. */
object PlatformStrings {
    /**
     * A missing language preference falls back to "system", and a new ClientStrings is built on
     * every call.
     */
    fun text(context: Context, key: String): String = ClientStrings(
        context,
        context.getSharedPreferences("client_appearance", Context.MODE_PRIVATE).getString("language", "system") ?: "system",
    )(key)
}

/** A platform screen's text in the app's language, from the ClientStrings that ClientTheme provides. */
@Composable
fun String.pt(): String = tr(this)
