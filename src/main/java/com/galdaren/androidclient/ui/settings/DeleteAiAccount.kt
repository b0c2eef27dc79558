/*
 * Deletes an AI account with confirmed set to true, then navigates to the empty route.
 */
package com.galdaren.androidclient.ui.settings

import com.galdaren.androidclient.ui.obj

internal suspend fun SettingsState.deleteAiAccount(id: String, navigate: (String) -> Unit) {
    request("ai_accounts.update", obj("operation" to "delete", "profile_id" to id, "confirmed" to true)); navigate("")
}
