/*
 * Saves a notes IMAP account's mailbox with an update request, then sends an ensure or confirm
 * action for the same account and mailbox.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.runtime.MutableState

import com.galdaren.androidclient.ui.obj

internal suspend fun SettingsState.notesImapUpdate(id: String, ensure: Boolean, mailboxState: MutableState<String>, roleState: MutableState<String>) {
    request("mac_integrations.update", obj("operation" to "notes.imap.update", "account_id" to id, "mailbox" to mailboxState.value))
    // Only the confirm action, chosen when ensure is false, also carries the role from roleState;
    // the ensure action is sent without a role.
    request("mac_integrations.action", obj("action" to if (ensure) "notes.imap.ensure" else "notes.imap.confirm", "account_id" to id, "mailbox" to mailboxState.value, "confirmed" to true).also { if (!ensure) it.put("role", roleState.value) })
}
