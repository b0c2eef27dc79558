/*
 * Renders the tool permissions section for one MCP profile: a mode picker, a detail line for the
 * current mode, one entry per tool with its title, description and a safety warning, per-tool
 * choices in custom mode, and a save button. Edits live only in the caller's permissionMode and
 * permissions states until the save button sends both in one permissions operation and then
 * reloads. Choosing allowAll only raises allowAllConfirmation and leaves the mode as it was.
 * Saving is disabled while the profile itself has unsaved edits.
 */
package com.galdaren.androidclient.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galdaren.androidclient.ui.ChoiceRow
import com.galdaren.androidclient.ui.objects
import com.galdaren.androidclient.ui.text
import com.galdaren.androidclient.ui.tr
import org.json.JSONObject

internal class McpToolPermissionsContent(
    private val state: McpState,
    private val permissionMode: MutableState<String>,
    private val profile: JSONObject,
    private val permissions: MutableState<Map<String, String>>,
    private val profileChanged: Boolean,
    private val allowAllConfirmation: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(group: ColumnScope) {
        // The map keys are the stored mode values and its values are the translated labels; the
        // selected key comes from permissionMode.
        ChoiceRow(
            tr(
                "ios.mcp.mode"
            ),
            permissionMode.value,
            mapOf(
                "approveChanges" to tr(
                    "ios.mcp.approve_changes"
                ),
                "allowAll" to tr(
                    "ios.mcp.allow_all"
                ),
                "custom" to tr(
                    "ios.mcp.custom"
                )
            )
        ) {
            // Choices made before loading finishes or while busy are ignored.
            if (state.loaded && !state.busy) {
                // Switching to allowAll asks for confirmation first
                if (it == "allowAll" && permissionMode.value != "allowAll") {
                    // Only the confirmation flag is set here. The mode stays unchanged, so
                    // allowAll is never applied directly from this row.
                    allowAllConfirmation.value = true
                } else {
                    // Any other pick is written straight to the mode, and so is picking allowAll
                    // while allowAll is already the mode.
                    permissionMode.value = it
                }
            }
        }
        // Any mode other than allowAll or custom shows the approve-changes detail.
        Text(
            tr(
                when (permissionMode.value) {
                    "allowAll" -> "settings.mcp.permission.allow_all.detail"
                    "custom" -> "settings.mcp.permission.custom.detail"
                    else -> "settings.mcp.permission.approve_changes.detail"
                }
            ),
            style = MaterialTheme.typography.bodySmall
        )
        // Each entry from the profile's tools is a JSON object whose name also keys the
        // permissions map.
        for (tool in objects(
            profile,
            "tools"
        )) {
            val name = text(
                tool,
                "name"
            )
            // A blank title falls back to the name, so a tool named search with no title shows
            // search.
            Text(
                text(tool, "title").ifBlank { name },
                style = MaterialTheme.typography.titleSmall
            )
            if (text(
                    tool,
                    "description"
                ).isNotBlank()
            ) {
                Text(
                    text(
                        tool,
                        "description"
                    ), style = MaterialTheme.typography.bodySmall
                )
            }
            // The checks run in order. destructive=true wins first. Next, an absent or null
            // readOnly or destructive gives the missing-annotations warning. For example,
            // {"readOnly":true} with no destructive lands here. Then readOnly=false gives
            // "writes", and only the remaining case is read-only.
            Text(
                tr(
                    if (tool.optBoolean("destructive")) "settings.mcp.tool.warning.destructive" else if (tool.isNull(
                            "readOnly"
                        ) || tool.isNull(
                            "destructive"
                        )
                    ) "settings.mcp.tool.warning.missing_annotations" else if (!tool.optBoolean("readOnly")) "settings.mcp.tool.warning.writes" else "ios.server.settings.read_only"
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // Per-tool choices appear only in custom mode. A tool with no saved entry shows as
            // "ask".
            if (permissionMode.value == "custom") {
                // Unlike the mode row, this row checks only busy, not loaded.
                ChoiceRow(
                    name,
                    permissions.value[name] ?: "ask",
                    mapOf(
                        "allow" to tr(
                            "ios.mcp.allow"
                        ),
                        "ask" to tr(
                            "ios.mcp.ask"
                        ),
                        "block" to tr(
                            "ios.mcp.block"
                        )
                    )
                ) { value ->
                    if (!state.busy) {
                        // A new map is assigned rather than changed in place, so the state holder
                        // sees a new value. Picking again for the same name overwrites its entry.
                        permissions.value = permissions.value + (name to value)
                    }
                }
            }
        }
        // Disabled while profileChanged is true, so permissions cannot be saved while profile
        // edits are pending.
        Button(
            {
                // JSONObject(permissions.value) turns the map into an object, so a map of search
                // to allow is sent as {"search":"allow"}.
                state.run {
                    // Both mode and toolPermissions are sent whatever the mode, including entries
                    // set while custom was selected. reload follows the request within the same
                    // run block.
                    request(
                        operation(
                            "permissions",
                            profile
                        ).put(
                            "permissionMode",
                            permissionMode.value
                        ).put(
                            "toolPermissions", JSONObject(permissions.value)
                        )
                    )
                    reload()
                }
            },
            enabled = state.loaded && !state.busy && !profileChanged,
            content = McpButtonLabels.savePermissionsLabel
        )
    }
}
