package com.galdaren.androidclient.platform

import android.content.Context
import com.galdaren.androidclient.ui.ClientStrings

/** The platform's side of ClientStrings: texts for notifications and platform dialogs in the app's language. */
object PlatformStrings {
    fun text(context: Context, key: String): String = ClientStrings(
        context,
        context.getSharedPreferences("client_appearance", Context.MODE_PRIVATE).getString("language", "system") ?: "system",
    )(key)
}
