/*
 * Holds one immutable snapshot of the client's pairing, connection, chat, project, streaming and
 * retry state, and copy() derives a changed snapshot from it. hostHasProAccess is nullable,
 * matching the nullable result of HostSubscription.proAccess.
 */
package com.galdaren.androidclient.model

/**
 * With all defaults it describes a fresh client: not paired, connection "inactive", every list,
 * set and map empty, and every nullable field null.
 */
data class ClientState(
    val paired: Boolean = false,
    val connection: String = "inactive",
    val messages: List<ChatMessage> = emptyList(),
    val projects: List<Project> = emptyList(),
    val hostCapabilities: Set<String> = emptySet(),
    val hostHasProAccess: Boolean? = null,
    val error: String? = null,
    val streamText: String = "",
    val deviceName: String = "",
    val selectedProjectId: String? = null,
    val canLoadOlder: Boolean = false,
    val loadingHistory: Boolean = false,
    val reasoningText: String = "",
    val toolActivities: List<String> = emptyList(),
    val followupSuggestions: List<String> = emptyList(),
    val projectStreams: Map<String, String> = emptyMap(),
    val mainSessionId: String? = null,
    val assignments: List<ProjectAssignment> = emptyList(),
    val isAssistantWorking: Boolean = false,
    val activityHidesWorkingIndicator: Boolean = false,
    val activeToolActionKey: String? = null,
    val providerRetry: ProviderRetryPresentation? = null,
    val projectProviderRetries: Map<String, ProviderRetryPresentation> = emptyMap()
)
