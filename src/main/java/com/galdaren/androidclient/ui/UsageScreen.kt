/*
 * Renders a usage summary fetched through the "usage.summary.get" RPC as a Compose page. A plain
 * refresh runs once on entry, and the page action repeats it with both refresh flags set. Once the
 * response object has keys, it is split into groups: model and update time, optional ChatGPT
 * subscription limits, optional Galdaren AI credit usage, the latest context token breakdown with
 * a token-reuse estimate, and per-period, daily and per-model totals drawn by UsageTotals. Cent
 * amounts pass through usageCurrency for display.
 */
package com.galdaren.androidclient.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.galdaren.androidclient.repository.ClientController
import org.json.JSONObject
import java.util.Locale

@Composable
fun UsageScreen(controller: ClientController, back: () -> Unit) {
    // The LaunchedEffect key is Unit, so it fires once when the screen enters composition, not on
    // every recomposition. This first call sends both refresh flags as false.
    val rpc = rememberRpc(controller); LaunchedEffect(Unit) { rpc.refresh() }
    Page(tr("Usage"), back, onAction = { rpc.refresh(true) }) { pad ->
        Form(pad) {
            RpcStatus(rpc)
            // length() counts keys. An empty object, before the first response or after a failed
            // call, skips every group and leaves only RpcStatus.
            if (rpc.data.length() > 0) {
                Group { ValueRow(tr("Model"), rpc.data.text("configured_model")); ValueRow(tr("Updated"), rpc.data.text("updated_at")) }
                if (rpc.data.optBoolean("chatgpt_account_configured")) Group("ChatGPT") {
                    val limits = rpc.data.optJSONObject("subscription_usage")
                    if (limits == null) Text(tr("ios.no_subscription_limit_data_yet.40d7c6de05")) else {
                        ValueRow(tr("Plan"), limits.text("plan")); ErrorNotice(limits.text("error"))
                        // Limit status and its timestamp appear only when the error text is empty.
                        // ErrorNotice receives the error text either way.
                        if (limits.text("error").isEmpty()) {
                            ValueRow(tr("ios.limit_status.75dbf4b3bd"), tr(if (limits.optBoolean("limit_reached")) "ios.limit_reached.068bb7bc88" else "ios.available.7c62a14244"))
                            if (limits.text("updated_at").isNotEmpty()) ValueRow(tr("ios.limits_updated.18b26940b5"), limits.text("updated_at"))
                        }
                        limits.objects("windows").forEach { item ->
                            val percent = item.optDouble("used_percent", 0.0).coerceIn(0.0, 100.0).toFloat()
                            ValueRow(item.text("label"), "${percent.toInt()} %")
                            LinearProgressIndicator({ percent / 100f }, Modifier.fillMaxWidth())
                            ValueRow(tr("Resets"), item.text("reset_at"))
                        }
                    }
                }
                if (rpc.data.optBoolean("galdaren_managed_configured")) Group("Galdaren AI") {
                    val managed = rpc.data.optJSONObject("managed_ai_usage")
                    if (managed == null) Text(tr("ios.galdaren_account_usage_unavailable.a4a8c5c443")) else {
                        ValueRow(tr("Account"), managed.text("email")); ValueRow(tr("Plan"), managed.text("plan_code")); ValueRow(tr("Status"), managed.text("status"))
                        // A server-sent usage_percent wins. Otherwise the percentage comes from
                        // integer division: a cost of 250 against a credit of 1000 gives 25. The
                        // positive-credit check avoids dividing by zero, and the clamp turns 1500
                        // of 1000 (150) into 100.
                        val percent = managed.optInt("usage_percent", if (managed.optLong("effective_credit_cents") > 0) {
                            (managed.optLong("usage_cost_cents") * 100 / managed.optLong("effective_credit_cents")).toInt()
                        } else 0).coerceIn(0, 100)
                        LinearProgressIndicator({ percent / 100f }, Modifier.fillMaxWidth()); ValueRow(tr("Used"), "$percent %")
                        // The plan credit falls back to managed_credit_cents when
                        // monthly_credit_cents is absent. A missing cost reads as 0.
                        val plan = managed.optLong("monthly_credit_cents", managed.optLong("managed_credit_cents")); val cost = managed.optLong("usage_cost_cents")
                        ValueRow(tr("ios.plan_credit_total.fbdf7c6c6e"), usageCurrency(plan))
                        // When the server omits the split fields, the three fallbacks divide cost
                        // between plan and paid credit. With a plan of 1000 and a cost of 1300,
                        // plan used is 1000, plan left is 0 and paid used is 300.
                        ValueRow(tr("ios.plan_credit_used.48b0df4fdc"), usageCurrency(managed.optLong("monthly_spent_cents", cost.coerceAtMost(plan))))
                        ValueRow(tr("ios.plan_credit_left.0bf9f1c515"), usageCurrency(managed.optLong("monthly_remaining_cents", (plan - cost).coerceAtLeast(0))))
                        ValueRow(tr("ios.paid_credit_used.ea2eddd117"), usageCurrency(managed.optLong("topup_spent_current_cents", (cost - plan).coerceAtLeast(0))))
                        ValueRow(tr("ios.paid_credit_left.5083979de4"), usageCurrency(managed.optLong("topup_remaining_cents")))
                        if (managed.optBoolean("topup_auto_available")) ValueRow(tr("ios.use_paid_credit_automatically.38bdc493e1"), tr(if (managed.optBoolean("auto_use_topup_credit")) "Enabled" else "Off"))
                        ValueRow(tr("Requests"), managed.text("usage_request_count")); ValueRow(tr("Valid until"), managed.text("valid_until"))
                    }
                }
                rpc.data.optJSONObject("latest_context")?.let { context ->
                    Group(tr("Latest context")) {
                        // linkedMapOf keeps insertion order, so rows appear in this sequence.
                        // filterKeys drops keys missing from context instead of showing empty
                        // rows.
                        linkedMapOf("model_name" to "Model", "provider_name" to "Provider", "created_at" to "Created", "estimated_request_tokens" to "Request tokens", "total_context_tokens" to "ios.sent_to_ai.954eee4010", "max_usable_context_tokens" to "Context limit", "stable_tokens" to "Stable context", "context_tokens" to "Context", "volatile_tokens" to "Current information", "prompt_tokens" to "Prompt", "native_tool_schema_tokens" to "Tools", "recent_context_tokens" to "Recent chat").filterKeys { context.has(it) }.forEach { (key, label) -> ValueRow(tr(label), context.text(key)) }
                        ValueRow(tr("ios.recent_messages_used.b525477dd6"), "${context.optInt("recent_message_count")} / ${context.optInt("relevant_message_count")}")
                        // sent_input_tokens is used only when positive. Otherwise the three input
                        // counts are summed, so 800 input, 200 cached and 0 cache-write tokens
                        // give 1000.
                        val counted = context.optLong("sent_input_tokens").takeIf { it > 0 } ?: (context.optLong("input_tokens") + context.optLong("cached_input_tokens") + context.optLong("cache_write_input_tokens"))
                        if (counted > 0) ValueRow(tr("ios.counted_by_ai_account.16daba2c24"), "$counted")
                        (counted - context.optLong("estimated_request_tokens")).takeIf { it > 0 }?.let { ValueRow(tr("ios.extra_counted_by_ai_account.8299bdba9c"), "$it") }
                        context.objects("context_breakdown").forEach { item -> ValueRow(item.text("title"), item.text("tokens")) }
                        // The reusable portion is taken as stable plus context tokens. This sum is
                        // compared with the provider minimum below.
                        val cacheTokens = context.optLong("stable_tokens") + context.optLong("context_tokens")
                        val provider = context.text("provider_name").lowercase(); val model = context.text("model_name").lowercase()
                        // Smallest repeated prompt size the detected provider is expected to reuse
                        val minimum = when {
                            // Branches are checked in order, so the Claude and Qwen rule beats the
                            // GPT rule. With provider "openai" and model "gpt-4o" the minimum is
                            // 1024, and 2000 cacheTokens would count as likely active. Unknown
                            // providers get 4096.
                            provider.contains("anthropic") || model.contains("claude") || (provider.contains("openrouter") && model.contains("qwen")) -> 4096
                            provider.contains("openai") || model.startsWith("gpt-") || model.contains("/gpt-") -> 1024
                            else -> 4096
                        }
                        HorizontalDivider(); ValueRow(tr("ios.token_reuse.cfff56eec7"), tr(if (cacheTokens >= minimum) "ios.likely_active.222464d8f5" else "ios.not_enough_repeated_tokens_yet.2767182894"))
                        ValueRow(tr("ios.can_be_reused.43949b37e1"), "$cacheTokens"); ValueRow(tr("ios.reused_last_time.d885f8cdc1"), "${context.optLong("cached_input_tokens")}")
                        // The context's own cache status is preferred, and the top-level
                        // latest_cache_status is used only when it is empty.
                        val status = context.text("provider_cache_status").ifEmpty { rpc.data.text("latest_cache_status") }
                        // The status is trimmed and lowercased before matching. Unrecognised
                        // values are passed to tr as they arrive.
                        if (status.isNotEmpty()) ValueRow(tr("ios.reuse_status.b7dd33fa76"), tr(when (status.trim().lowercase()) { "hit" -> "ios.previous_tokens_were_reused.ca049925d1"; "miss" -> "ios.not_reused_this_time.ca117bc69b"; "write" -> "ios.prepared_for_future_reuse.3e67297476"; "stale" -> "ios.saved_tokens_were_too_old.05d7ea7605"; "bypass" -> "ios.reuse_was_skipped_by_the_ai_account.cd2196704f"; else -> status }))
                        // The first value is a fixed 1024. The second is the minimum chosen for
                        // the detected provider.
                        ValueRow(tr("ios.usual_minimum.485e6864e4"), "1024"); ValueRow(tr("ios.more_reliable_minimum.cddeb26df0"), "$minimum")
                    }
                }
                // The lists render in the order periods, daily, then models. Each item gets its
                // own group titled with the translated label and the item's title.
                listOf("periods" to "Periods", "daily" to "Daily", "models" to "Models").forEach { (key, label) ->
                    rpc.data.objects(key).forEach { item -> Group("${tr(label)} · ${item.text("title")}") { UsageTotals(item) } }
                }
            }
        }
    }
}

/**
 * One flag drives both refresh fields, so a forced refresh asks for subscription and managed data
 * together.
 */
private fun RpcScreenState.refresh(forceRefresh: Boolean = false) = call("usage.summary.get", obj("refresh_subscription" to forceRefresh, "refresh_managed" to forceRefresh))
/**
 * Negative cents display as zero. Locale.ROOT keeps a dot decimal separator, so 12345 becomes
 * "$123.45".
 */
private fun usageCurrency(cents: Long) = String.format(Locale.ROOT, "$%.2f", cents.coerceAtLeast(0) / 100.0)

@Composable
private fun UsageTotals(item: JSONObject) {
    if (item.text("detail").isNotEmpty()) Text(item.text("detail"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    ValueRow(tr("Requests"), item.text("request_count"))
    // Unlike the latest-context count, a present sent_input_tokens is used even when it is 0. The
    // summed fallback applies only when the key is missing.
    val input = item.optLong("sent_input_tokens", item.optLong("input_tokens") + item.optLong("cached_input_tokens") + item.optLong("cache_write_input_tokens"))
    ValueRow(tr("Input tokens"), "$input"); ValueRow(tr("Output tokens"), item.text("output_tokens"))
    ValueRow(tr("Cached input tokens"), item.text("cached_input_tokens")); ValueRow(tr("Cache write tokens"), item.text("cache_write_input_tokens"))
    // Cached and cache-write tokens are not added here because the input figure already includes
    // them.
    ValueRow(tr("Total tokens"), "${input + item.optLong("output_tokens")}")
}
