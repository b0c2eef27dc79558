/*
 * Classifies RPC method names by whether they may be retried, whether they are live-only, what
 * deadline they get and whether a call is ephemeral.
 */
package com.galdaren.androidclient.net

import org.json.JSONObject

internal object RpcPolicy {
  /**
   * Methods listed here make idempotent return true; any other name, including an unknown one,
   * gives false.
   */
  private val idempotent = setOf(
    "projects.capabilities.get", "projects.list", "projects.history", "projects.message.read",
    "projects.attachment.read", "projects.state", "projects.stop", "pairing.verify",
    "usage.summary.get", "app.version.get", "conversation.stop", "personal_assistant.get",
    "browser.get", "terminal.list", "terminal.read", "ai_model.get", "ai_accounts.get",
    "mac_settings.get", "mac_integrations.get", "settings.secret.get", "user_location.get",
    "health.sync", "files.summary", "files.list", "skills.list", "skills.detail",
    "skills.validate", "skills.candidate", "scheduled_tasks.list", "scheduled_task_runs.list",
    "assistant_database.list", "assistant_database.rows", "memory.list",
  )
  /**
   * Only top-level payload keys are checked against these names; nested objects are not inspected.
   */
  private val secretFields = setOf(
    "api_key", "password", "imap_password", "smtp_password", "gmail_oauth_client_secret",
    "google_oauth_client_secret", "token", "card_number", "card_expiry", "card_cvc",
  )

  fun idempotent(method: String): Boolean = method in idempotent

  fun liveOnly(method: String): Boolean =
    method in setOf("health.sync", "user_location.update")

  /**
   * Stop methods get 5 s even when ephemeral, so an ephemeral settings.secret.get gets 15 s and a
   * non-ephemeral projects.list gets 900 s.
   */
  fun deadlineMillis(method: String, ephemeral: Boolean): Long = when {
    method in setOf("conversation.stop", "projects.stop") -> 5_000L
    ephemeral -> 15_000L
    else -> 900_000L
  }

  /**
   * Live-only methods are always ephemeral.
   */
  fun ephemeral(method: String, payload: JSONObject): Boolean {
    if (liveOnly(method) || method in setOf(
        "settings.portal.login",
        "mac_integrations.mcp",
        "settings.secret.get",
      )
    ) {
      return true
    }
    if (method in setOf(
        "ai_accounts.update",
        "mac_settings.update",
        "mac_integrations.update",
        "mac_integrations.action",
      )
    ) {
      // An update is ephemeral only if it carries a secret field, for example a payload with an
      // api_key key.
      return payload.keys().asSequence().any { it in secretFields }
    }
    return false
  }
}
